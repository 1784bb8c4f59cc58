package org.solbevo.upnp.misc;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;

/**
 * Builds the Eclipse Job that delivers events returned by ILayerCommand.execute to the layer
 * listeners. Delivery happens only when the job runs.
 */
public interface ILayerCommunicationEventDeliveryJobFactory<Context, EventType> {
    /** Creates a job which delivers the given events to the given listeners.
     * 
     * @param layerCommandContext The context of the layer command
     * @param eventBroadcaster the listeners to notify
     * @param events the events to deliver
     * @return the created job
     */
    Job createJob(Context layerCommandContext,
        List<ILayerEventListener<Context, EventType>> eventBroadcaster,
        Collection<? extends EventType> events);
}
