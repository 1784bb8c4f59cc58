/*
 * Builds, for a set of listeners and events, a UI job that delivers every event to every listener
 * on the display given at construction.
 */
package org.solbevo.upnp.ui.internal;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.solbevo.upnp.misc.ILayerCommunicationEventDeliveryJobFactory;
import org.solbevo.upnp.misc.ILayerEventListener;

public class UILayerCommunicationEventDeliveryJobFactory<Context, EventType> implements
		ILayerCommunicationEventDeliveryJobFactory<Context, EventType> {

	private final Display display;

	public UILayerCommunicationEventDeliveryJobFactory(Display display) {
		this.display = display;
	}

	/**
	 * The job is only created here; the caller must schedule it.
	 */
	public Job createJob(Context context, List<ILayerEventListener<Context, EventType>> listenerList,
			Collection<? extends EventType> events) {
		return new EventDeliverJob<Context, EventType>(display, context, listenerList, events);
	}
}
