package org.solbevo.upnp.command;

import java.rmi.RemoteException;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.messages.ActionMessage;
import net.sbbi.upnp.services.ServiceTypeName;

import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.profile.upnp.service.ServiceFunctionalityType;

/**
 * Handles silent mode from RenderingControl service of UPnP.
 */
public class SetMute extends AbstractCommand {

    public SetMute(UPNPDevice device) throws InstantiationException {
        super(UPnPUtil.findService(device, ServiceTypeName.RENDERING_CONTROL), "SetMute"); //$NON-NLS-1$
    }
    
    /**
     * The profile check comes first, so a profile with muting disabled reports the command
     * unavailable without consulting the superclass.
     */
    @Override
    public boolean isCommandAvailable() {
        if (! getProfile().isFunctionalityEnabled(getService(), ServiceFunctionalityType.ACTIONS_MUTING)) {
            return false;
        }
        return super.isCommandAvailable();
    }

    /**
     * Requests remote media renderer to change mute mode.
     * @param instanceID
     *            A valid ServiceId.
     * @param muteIt
     *            true to mute, false to enable again.
     * @return true if command was processed successfully over network.
     * @throws RemoteException
     *             XXX Doesn't send reason
     */
    public boolean process(final String instanceID, final boolean muteIt) throws RemoteException {
        final ActionMessage msg = createRequest(3000);
        msg.setInputParameter("InstanceID", instanceID); //$NON-NLS-1$
        msg.setInputParameter("Channel", "Master"); //$NON-NLS-1$ //$NON-NLS-2$
        // The boolean is sent as "1" for mute and "0" for unmute.
        msg.setInputParameter("DesiredMute", muteIt == true ? "1" : "0"); //$NON-NLS-1$ //$NON-NLS-2$
        try {
            msg.service();
            return true;
        } catch (final Exception e) {
            // Failures are only printed to standard error, not to LOG, and reported as false.
            e.printStackTrace();
            return false;
        }
    }
}
