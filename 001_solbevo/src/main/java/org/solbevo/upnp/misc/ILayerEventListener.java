/*
 * Receives one event together with the context of the layer command that produced it.
 */
package org.solbevo.upnp.misc;

public interface ILayerEventListener<Context, EventType> {


    void notifyLayerEvent(Context layerCommandContext, EventType eventObject);
}
