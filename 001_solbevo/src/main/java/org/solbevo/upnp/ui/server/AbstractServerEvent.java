/*
 * Base for server events that holds a trigger which is required, fixed at construction and
 * returned by a final getter.
 */
package org.solbevo.upnp.ui.server;

public abstract class AbstractServerEvent implements IServerEvent {

    private final Trigger trigger;

    public AbstractServerEvent(final Trigger trigger) throws IllegalArgumentException {
        super();
        // Rejecting null here means getTrigger never returns null.
        if (trigger == null) {
            throw new IllegalArgumentException("Trigger required");
        }
        this.trigger = trigger;
    }

    @Override
    public final Trigger getTrigger() {
        return this.trigger;
    }
}
