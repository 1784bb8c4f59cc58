package org.solbevo.upnp.command;

import java.rmi.RemoteException;
import java.util.logging.Level;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.messages.ActionMessage;
import net.sbbi.upnp.messages.UPNPResponseException;
import net.sbbi.upnp.services.ServiceTypeName;

import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.profile.upnp.service.IAVTransportServiceProfile;
import org.solbevo.upnp.states.TransportState;

/**
 * Implementation of UPnP Stop Action.
 */
public class Stop extends AbstractCommand {
    
    public Stop(UPNPDevice device) throws InstantiationException {
        super(UPnPUtil.findService(device, ServiceTypeName.AVTRANSPORT), "Stop"); //$NON-NLS-1$
    }

    /**
     * Creates the request to stop remote media
     * @param serviceID
     *            The Instance ID
     * @return <code>true</code> if stopped successfully.<br>
     *     <code>false</code> without logging for
     *     UPNPResponseException 701, FINE logging for other UPNPResponseExceptions,
     *     and SEVERE for other exception types.
     * @throws RemoteException
     *             XXX Doesn't send reason
     */
    public boolean process(final String serviceID) throws RemoteException {
        final ActionMessage msg = createRequest(5000);
        msg.setInputParameter("InstanceID", serviceID); //$NON-NLS-1$
        try {
            // The tracker switches to STOPPED only after service() returns, so a failed stop
            // leaves the tracked state unchanged. The cast requires the profile to implement
            // IAVTransportServiceProfile.
            msg.service();
            ((IAVTransportServiceProfile) this.getProfile()).getTransportStateTracker().
                switchToTransportState(TransportState.STOPPED);
            return true;
        } catch (final UPNPResponseException e) {
            // Error 701 returns false with no log entry at all.
            if (e.getDetailErrorCode() == ERROR_CODE_TRANSISTION_NOT_AVAILABLE) {
                // Error 701 is not logged
                return false;
            }
            // Other response errors log at FINE only.
            LOG.log(Level.FINE, "Problem processing response for command "+ getCommand(), e);
            return false;
        } catch (final Exception e) {
            // Anything other than a response error logs at SEVERE, including exceptions from the
            // state tracker.
            LOG.log(Level.SEVERE, "Problem processing "+getCommand()+" command", e);
            return false;
        }
    }
}
