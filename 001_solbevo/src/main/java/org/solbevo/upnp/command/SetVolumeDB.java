package org.solbevo.upnp.command;

import java.rmi.RemoteException;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.messages.ActionMessage;
import net.sbbi.upnp.services.ServiceTypeName;

import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.profile.upnp.service.ServiceFunctionalityType;

/**
 * Service action setting volume db on RenderingControl service.
 */
public class SetVolumeDB extends AbstractCommand {

    public SetVolumeDB(UPNPDevice device) throws InstantiationException {
        super(UPnPUtil.findService(device, ServiceTypeName.RENDERING_CONTROL), "SetVolumeDB");
    }
    
    /**
     * The profile check comes first, so a profile with volume dB disabled reports the command
     * unavailable without consulting the superclass.
     */
    @Override
    public boolean isCommandAvailable() {
        if (! getProfile().isFunctionalityEnabled(getService(), ServiceFunctionalityType.ACTIONS_VOLUMEDB)) {
            return false;
        }
        return super.isCommandAvailable();
    }

    /**
     * Sends the command to change the volume (in dB) of the associated services.
     * @param instanceID
     *            A valid ServiceId.
     * @param volumeDB
     *            The volume in dB; ranges and step size are described
     *            by the RenderingControl service.
     * @return <code>true</code> if volume was set, <code>false</code> on
     *         problems
     * @throws RemoteException
     *             XXX Doesn't send reason
     */
    public boolean process(final String instanceID, final int volumeDB) throws RemoteException {
        final ActionMessage msg = createRequest(3000);
        msg.setInputParameter("InstanceID", instanceID); //$NON-NLS-1$
        msg.setInputParameter("Channel", "Master"); //$NON-NLS-1$ //$NON-NLS-2$
        // The dB value is sent as a plain decimal string with no unit conversion; for example -10
        // becomes "-10".
        msg.setInputParameter("DesiredVolume", Integer.toString(volumeDB)); //$NON-NLS-1$
        try {
            msg.service();
            return true;
        } catch (final Exception e) {
            // Failures are only printed to standard error and reported as false.
            e.printStackTrace();
            return false;
        }
    }
}
