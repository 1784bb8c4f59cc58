/*
 * Renderer event carrying only its event type, passed to the base constructor.
 */
package org.solbevo.upnp.renderer;

public class TypeRendererEvent extends AbstractRendererEvent {

    public TypeRendererEvent(IRendererEvent.EventType type) throws IllegalArgumentException {
        super(type);
    }
}
