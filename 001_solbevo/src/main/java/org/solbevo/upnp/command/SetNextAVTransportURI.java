package org.solbevo.upnp.command;

import java.rmi.RemoteException;
import java.util.logging.Level;

import net.sbbi.upnp.devices.UPNPRootDevice;
import net.sbbi.upnp.messages.ActionMessage;
import net.sbbi.upnp.services.ServiceTypeName;

import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.classes.IUPnPItem;
import org.solbevo.upnp.classes.IUPnPResource;
import org.solbevo.upnp.profile.upnp.service.ServiceFunctionalityType;

/**
 * SOAP Action SetNextAVTransportURI from UPnP AVTransport service.
 */
public class SetNextAVTransportURI extends AbstractCommand {

    public SetNextAVTransportURI(UPNPRootDevice device) throws InstantiationException {
        super(UPnPUtil.findService(device, ServiceTypeName.AVTRANSPORT), "SetNextAVTransportURI"); //$NON-NLS-1$
    }

    /**
     * Process Setup next transport uri and sends it over network. Only
     * <code>item</code> with a first resource having a URI source that
     * doesn't need activation is usable.
     * @param serviceID
     *            the instance ID
     * @param item
     *            the upnp item
     * @return resource where the uri belongs to. <code>null</code> if resource
     *         doesn't belong to item or command wasn't successfully.
     * @throws RemoteException
     *             XXX Doesn't send reason
     */
    public IUPnPResource process(final String serviceID, final IUPnPItem item) throws RemoteException {
        // Create command message
        IUPnPResource resource = null;
        String uriString = null;
        // The request is created before the item is checked, so a null or resourceless item still
        // builds a message that is never sent.
        final ActionMessage msg = createRequest(8000);
        msg.setInputParameter("InstanceID", serviceID); //$NON-NLS-1$
        // Only the first resource is considered; later resources are ignored even when the first
        // one is unusable.
        if ( item != null && item.getResources().length > 0 ) {
            resource = item.getResources()[0];
        } else {
            return null;
        }
        if (resource.getURISource() == null) {
            return null;
        }
        // A resource that needs activation is rejected with null rather than activated.
        if (resource.getURISource().needsActivation()) {
            // TODO activate URI!
            return null;
        }
        uriString = resource.getURISource().getURI().toString();
        // metaData
        String xmlItem = item.toXML();
        // A null XML form becomes an empty string, so encodeXML never receives null.
        if ( xmlItem == null ) {
            xmlItem = ""; //$NON-NLS-1$
        }
        final boolean sendMetaData = getProfile().isFunctionalityEnabled(getService(), ServiceFunctionalityType.SEND_TRACK_METADATA);
        final String currentURIMetaData = sendMetaData ? UPnPUtil.encodeXML(xmlItem) : ""; //$NON-NLS-1$
        msg.setInputParameter("NextURI", uriString); //$NON-NLS-1$
        msg.setInputParameter("NextURIMetaData", currentURIMetaData); //$NON-NLS-1$
        // Send message
        try {
            // The resource is returned only after service() completes. Any exception gives null,
            // the same result as an unusable item.
            msg.service();
        } catch (final Exception e) {
            LOG.log(Level.WARNING, "Problem processing next transport uri: "+uriString, e);
            return null;
        }
        // return handling resource
        return resource;
    }
}
