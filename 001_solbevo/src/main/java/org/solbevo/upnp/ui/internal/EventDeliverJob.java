package org.solbevo.upnp.ui.internal;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.solbevo.upnp.misc.ILayerEventListener;
import org.solbevo.upnp.ui.UIJob;

/**
 * Hands every event to every listener on the UI thread, listener by listener: the first listener
 * gets all events before the second gets any.
 */
class EventDeliverJob<Context, EventType> extends UIJob {
	private final List<ILayerEventListener<Context, EventType>> listenerList;
	private final Collection<? extends EventType> events;
	private final Context context;

	public EventDeliverJob(Display display, Context context,
			List<ILayerEventListener<Context, EventType>> listenerList, Collection<? extends EventType> events) {
		super(display, "Deliver command event");
		this.context = context;
		this.listenerList = listenerList;
		this.events = events;
	}

	@Override
	public IStatus runInUIThread(IProgressMonitor monitor) {
		for (ILayerEventListener<Context, EventType> listener : listenerList) {
			for (EventType event : events) {
				try {
					// Checked before each single delivery, so once the display is disposed (the
					// program is closing), the remaining deliveries are dropped and the job reports
					// cancel. Events are delivered whether or not a shell of the program is active.
					if (getDisplay().isDisposed())
						return Status.CANCEL_STATUS;
					listener.notifyLayerEvent(context, event);
				} catch (Exception ex) {
					// A throwing listener loses only that one event; delivery goes on.
					ex.printStackTrace();
				}

			}
		}
		return Status.OK_STATUS;
	}

}
