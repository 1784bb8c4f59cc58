package org.solbevo.upnp.command;

import java.rmi.RemoteException;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.messages.ActionMessage;
import net.sbbi.upnp.services.ServiceStateVariable;
import net.sbbi.upnp.services.ServiceTypeName;
import net.sbbi.upnp.services.UPNPService;

import org.solbevo.upnp.UPnPUtil;

/**
 * Simple implementation of the UPnP Setting Volume action from RenderingControl service.
 */
public class SetVolume extends AbstractCommand {

    /**
     * Name of state variable describing the volume range.
     */
    private static final String STATE_VARIABLE_VOLUME = "Volume";
    
    /**
     * Minimum volume value (defaults to 0).
     */
    private Integer minValue = null;
    
    /**
     * Maximum volume value (defaults to --minValue--).
     */
    private Integer maxValue = null;

    public SetVolume(UPNPDevice device) throws InstantiationException {
        super(UPnPUtil.findService(device, ServiceTypeName.RENDERING_CONTROL), "SetVolume");
    }
    
    /**
     * Sends the command to change the volume of the associated services.
     * @param instanceID
     *            A valid ServiceId.
     * @param volume
     *            The volume, usually an integer value from <tt>{@link #getMinValue()}</tt>
     *            to <tt>{@link #getMaxValue()}</tt>.
     * @return <code>true</code> if volume was set, <code>false</code> on
     *         problems
     * @throws RemoteException
     *             XXX Doesn't send reason
     */
    public boolean process(final String instanceID, final int volume) throws RemoteException {
        final ActionMessage msg = createRequest(3000);
        msg.setInputParameter("InstanceID", instanceID); //$NON-NLS-1$
        msg.setInputParameter("Channel", "Master"); //$NON-NLS-1$ //$NON-NLS-2$
        // The volume is sent unchecked; nothing here clamps it to getMinValue()..getMaxValue().
        msg.setInputParameter("DesiredVolume", Integer.toString(volume)); //$NON-NLS-1$
        try {
            msg.service();
            return true;
        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Retrieve minimum value for the volume.
     * The method investigates the service from library to get the information, but defaults to <tt>0</tt>.
     * @return the minValue (or <tt>0</tt> if no information is available).
     */
    public int getMinValue() {
        // The value is cached only once a range string was found. A missing variable or minimum
        // returns 0 uncached, so the service is asked again on the next call.
        if (minValue != null) {
            return minValue;
        }
        // Try to find valid client volume
        final UPNPService service = getService();
        final ServiceStateVariable volume = service
            .getUPNPServiceStateVariable(STATE_VARIABLE_VOLUME);
        if (volume == null) {
            return 0;
        }
        final String mS = volume.getMinimumRangeValue();
        if (mS == null) {
            return 0;
        }
        try {
            // For example "5" caches 5, while "abc" fails to parse and caches 0 for good.
            minValue = Integer.valueOf(mS);
        } catch (final Exception e) {
            minValue = 0;
        }
        return minValue;
    }
    
    /**
     * Retrieve maximum value for the volume.
     * The method investigates the service from library to get the information, but defaults to {@link #getMinValue()}.
     * @return the maxValue (or {@link #getMinValue()} if no information is available).
     */
    public int getMaxValue() {
        // Missing range data falls back to the minimum, so for example a minimum of "0" with no
        // maximum yields the range 0..0.
        if (maxValue != null) {
            return maxValue;
        }
        // Try to find valid client volume
        final UPNPService service = getService();
        final ServiceStateVariable volume = service
            .getUPNPServiceStateVariable(STATE_VARIABLE_VOLUME);
        if (volume == null) {
            return getMinValue();
        }
        final String mS = volume.getMaximumRangeValue();
        if (mS == null) {
            return getMinValue();
        }
        try {
            maxValue = Integer.valueOf(mS);
        } catch (final Exception e) {
            // A maximum that fails to parse caches the minimum, so that range is fixed from then
            // on.
            maxValue = getMinValue();
        }
        return maxValue;
    }
}
