package org.solbevo.upnp;

/**
 * Callback to be informed about a changed state variable of a UPnP service.
 */
public interface IUPnPServiceEventHandler {
    /**
     * Receives the changed variable and its new value as a string.
     */
    void handleStateVariableEvent(StateVariable variable, String newValue);
}
