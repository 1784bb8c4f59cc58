package org.solbevo.upnp.command;

import java.rmi.RemoteException;
import java.util.logging.Level;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.messages.ActionMessage;
import net.sbbi.upnp.services.ServiceTypeName;

import org.solbevo.upnp.UPnPUtil;

public class ConnectionComplete extends AbstractCommand {

    /**
     * Creates a new command instance for completing a connection on the
     * device.
     * 
     * @param device
     *            The UPnP device as command target.
     */
    public ConnectionComplete(UPNPDevice device) throws InstantiationException {
        super(UPnPUtil.findService(device, ServiceTypeName.CONNECTION_MANAGER),
                "ConnectionComplete");
    }

    /**
     * Any failure, including a rejected ID, is logged at FINE and swallowed, so callers get no
     * signal.
     */
    public void process(String connectionId) throws RemoteException {
        ActionMessage request = createRequest(5000);
        request.setInputParameter("ConnectionID", connectionId);
        try {
            request.service();
        } catch (Exception e) {
            LOG.log(Level.FINE, "Problem processing ConnectionComplete command", e);
        }
    }
}
