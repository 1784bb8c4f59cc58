/*
 * Asks a device's ConnectionManager service for the details of one connection id and copies the
 * seven output arguments of the reply, unconverted, into a ConnectionInfo. Failures are logged at
 * FINE and reported as a null result instead of an exception.
 */
package org.solbevo.upnp.command;

import java.rmi.RemoteException;
import java.util.logging.Level;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.messages.ActionMessage;
import net.sbbi.upnp.messages.ActionResponse;
import net.sbbi.upnp.services.ServiceTypeName;

import org.solbevo.upnp.UPnPUtil;

public class GetCurrentConnectionInfo extends AbstractCommand {
    /**
     * Plain holder whose public fields carry the reply's output argument strings exactly as
     * returned, with no parsing or checking.
     */
    public static class ConnectionInfo {
        public String RcsID = null;
        public String Status = null;
        public String PeerConnectionManager = null;
        public String PeerConnectionID = null;
        public String ProtocolInfo = null;
        public String Direction = null;
        public String AVTransportID = null;
    }

    
    /**
     * Creates a new command instance for catching information about a
     * connection active on the device.
     * 
     * @param device
     *            The UPnP device as command target.
     */
    public GetCurrentConnectionInfo(UPNPDevice device) throws InstantiationException {
        super(UPnPUtil.findService(device, ServiceTypeName.CONNECTION_MANAGER),
                "GetCurrentConnectionInfo");
    }

    /**
     * @return Information about the connection id. Maybe <code>null</code>.
     */
    public ConnectionInfo process(String connectionId) throws RemoteException {
        ActionMessage request = createRequest(5000);
        request.setInputParameter("ConnectionID", connectionId);

        try {
            ActionResponse response = request.service();
            logResponse(response);

            ConnectionInfo info = new ConnectionInfo();
            info.Status = response.getOutActionArgumentValue("Status");
            info.PeerConnectionManager =
                    response.getOutActionArgumentValue("PeerConnectionManager");
            info.PeerConnectionID =
                    response.getOutActionArgumentValue("PeerConnectionID");
            info.ProtocolInfo = response.getOutActionArgumentValue("ProtocolInfo");
            info.Direction = response.getOutActionArgumentValue("Direction");
            info.AVTransportID = response.getOutActionArgumentValue("AVTransportID");
            info.RcsID = response.getOutActionArgumentValue("RcsID");
            return info;
        } catch (Exception e) {
            // Any failure, including a UPnP error reply, ends here and is logged only at FINE;
            // null is returned, so callers must check for null rather than rely on
            // RemoteException.
            LOG.log(Level.FINE, "Problem processing ConnectionInfo command", e);
        }
        return null;
    }
}
