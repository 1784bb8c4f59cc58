package org.solbevo.upnp.command;

import java.net.URI;
import java.rmi.RemoteException;
import java.util.logging.Level;

import net.sbbi.upnp.devices.UPNPRootDevice;
import net.sbbi.upnp.messages.ActionMessage;
import net.sbbi.upnp.services.ServiceTypeName;

import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.profile.upnp.service.ServiceFunctionalityType;

/**
 * SOAP Action SetAVTransportURI from AVTransport Service.
 */
public class SetAVTransportURI extends AbstractCommand {

    public SetAVTransportURI(UPNPRootDevice device) throws InstantiationException {
        super(UPnPUtil.findService(device, ServiceTypeName.AVTRANSPORT), "SetAVTransportURI"); //$NON-NLS-1$
    }

    /**
     * Process SetAVTransportURI and sends it over network.
     * @param serviceID
     * @param resourceUri
     * @param metaData
     * @return <code>true</code> if the Action Message SetAVTransportURI
     *    was sent successfully.
     * @throws RemoteException Unknown when throwing this exception
     *         (related to UPnP library).
     */
    public boolean process(final String serviceID, final URI resourceUri,final String metaData) throws RemoteException {
        // Both checks run before any request is built. A null metaData is not rejected here.
        if (resourceUri == null || serviceID == null) {
            // No (or invalid) resource/service to play
            return false;
        }
        // currentURI
        final String uri = resourceUri.toString();
        // currentURIMetaData
        final boolean sendMetaData = getProfile().isFunctionalityEnabled(getService(), ServiceFunctionalityType.SEND_TRACK_METADATA);
        // When the profile disables metadata, an empty string is still sent, so the request always
        // carries all three arguments.
        final String currentURIMetaData = sendMetaData ? UPnPUtil.encodeXML(metaData) : ""; //$NON-NLS-1$
        // In the log pattern, the doubled quotes print as single quotes around the URI.
        LOG.log(Level.INFO, "Send ''{0}'' as uri to play...", new Object[]{uri}); //$NON-NLS-1$
        return tryWith(serviceID, uri, currentURIMetaData);
    }

    /**
     * Any exception, including one from createRequest, is logged and turned into false, so callers
     * only see the boolean.
     */
    private boolean tryWith(final String serviceID, final String uri, final String currentURIMetaData) {
        try {
            final ActionMessage msg = createRequest(5000);
            msg.setInputParameter("InstanceID", serviceID); //$NON-NLS-1$
            msg.setInputParameter("CurrentURI", uri); //$NON-NLS-1$
            msg.setInputParameter("CurrentURIMetaData", currentURIMetaData); //$NON-NLS-1$
            msg.service();
            return true;
        } catch (final Exception e) {
            LOG.log(Level.WARNING, "Couldn't process uri "+uri, e);
            return false;
        }
    }
}
