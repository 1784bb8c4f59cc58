package org.solbevo.upnp.command;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Level;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.messages.ActionMessage;
import net.sbbi.upnp.messages.UPNPResponseException;
import net.sbbi.upnp.services.ServiceStateVariable;
import net.sbbi.upnp.services.ServiceTypeName;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.solbevo.upnp.Activator;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.profile.upnp.service.ServiceFunctionalityType;

/**
 * Seek command from AVTransport service.
 */
public class Seek extends AbstractCommand {

    /**
     * Constant represents supported seek mode "REL_TIME".
     */
    public static String MODE_REL_TIME             = "REL_TIME"; //$NON-NLS-1$
    
    /**
     * Flag indicates if the seek command is available in service.
     */
    private final boolean isSeekAvailable;

    /**
     * The availability flag is read once here, so profile changes made after construction never
     * reach isSupportedSeekMode.
     */
    public Seek(UPNPDevice device) throws InstantiationException {
        super(UPnPUtil.findService(device, ServiceTypeName.AVTRANSPORT), "Seek"); //$NON-NLS-1$
        isSeekAvailable = getProfile().isFunctionalityEnabled(getService(), ServiceFunctionalityType.ACTION_SEEK);
    }

    /**
     * A list of supported seek modes. Attention: Initialized lazy, but
     * currently Synchronizing are the own problem!
     * @see #resolveSeekCapabilities()
     */
    private ArrayList<String>               listSupportedSeekModes = null;

    /**
     * Query service for supported seek modes and fill list of allowed modes.
     */
    private void resolveSeekCapabilities () {
        // The list is resolved only once; an empty list stays cached, so the service is not
        // queried again for this object.
        if (listSupportedSeekModes != null) {
        	return;
        }
        // The list is assigned before any lookup, so every early return below leaves a non-null,
        // possibly empty list, which isSupportedSeekMode relies on.
        listSupportedSeekModes = new ArrayList<String>();
        final ServiceStateVariable modus = getService()
            .getUPNPServiceStateVariable("A_ARG_TYPE_SeekMode"); //$NON-NLS-1$
        if (modus == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        final Set<String> setValues = modus.getAllowedvalues();
        if (setValues == null) {
            return;
        }
        for(final String value : setValues) {
            listSupportedSeekModes.add(value);
        }
    }

    /**
     * @return if given <code>seekMode</code> is valid.
     * @param seekMode entry from method parameters
     */
    public synchronized boolean isSupportedSeekMode(final String seekMode) {
        // Returning here first means a profile with seek disabled never queries the service's seek
        // modes.
        if (! isSeekAvailable) {
            return false;
        }
        resolveSeekCapabilities();
        // List with entry "*" ?
        if (listSupportedSeekModes.size() == 1 && listSupportedSeekModes.get(0).equals("*")) {
            return true;
        }
        // An empty list (no state variable or no allowed values) rejects every mode, while a
        // single "*" entry accepts any mode.
        return listSupportedSeekModes.contains(seekMode);
    }
    
    /**
     * Creates the request to seek within the remote media.
     * @param instanceID
     *            The instance ID
     * @param seekmodus
     *            A valid and supported Seek Mode, e.g. {@link #MODE_REL_TIME}
     * @param value
     *            A String which is valid for given seekmodus.
     * @return <code>true</code> if seek in progress.
     * @throws RemoteException
     *             XXX Doesn't send reason
     */
    public boolean process (final String instanceID, final String seekmodus, final String value) throws RemoteException {
        // Ask service profile if supported
        if (! isSupportedSeekMode(seekmodus)) {
            // An unsupported mode returns false without sending anything, just like a failed
            // request.
            return false;
        }

        final ActionMessage msg = createRequest(3000);
        msg.setInputParameter("InstanceID", instanceID); //$NON-NLS-1$
        msg.setInputParameter("Unit", seekmodus); //$NON-NLS-1$
        msg.setInputParameter("Target", value); //$NON-NLS-1$
        try {
            msg.service();
            return true;
        } catch (final Exception e) {
            // Error 710 drops the mode from the cached list, so later calls reject it without
            // contacting the device; when the list holds only "*", nothing is removed and the mode
            // stays accepted.
            if ((e instanceof UPNPResponseException) && (((UPNPResponseException)e).getDetailErrorCode() == ERROR_CODE_SEEK_MODE_NOT_SUPPORTED)) {
                // Seek mode not supported
                listSupportedSeekModes.remove(seekmodus);
                Activator.showStatus(new Status(IStatus.WARNING, "org.solbevo.upnp", 
                		MessageFormat.format(Messages.Seek_NotSupportedMessage, determineDeviceName())));
                LOG.log(Level.FINER, "Remove seek mode "+seekmodus+" from list of supported ones, because doesn't work", e);
            } else {
                LOG.log(Level.FINE, "Seek failed for "+value, e);
            }
            return false;
        }
    }
}
