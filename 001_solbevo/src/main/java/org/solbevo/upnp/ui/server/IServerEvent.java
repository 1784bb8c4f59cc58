/*
 * Event sent from the server layer, tagged with the trigger that caused it.
 */
package org.solbevo.upnp.ui.server;

public interface IServerEvent {

    enum Trigger {
        UNDEFINED, UI, SERVER;
    }

    Trigger getTrigger();
}
