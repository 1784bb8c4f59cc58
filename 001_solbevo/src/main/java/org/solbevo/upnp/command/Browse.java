/*
 * Issues ContentDirectory Browse requests to one UPnP device and turns the DIDL replies into
 * container and item objects. browseRootContent fetches object 0 with BrowseMetadata and keeps the
 * container behind a soft reference, while browseDirectChildren pages through a container's
 * children and fills a ParseContentResult with the items and the server's total. Sort and search
 * capabilities are fetched lazily, once, through the helper commands, and decide whether the
 * default title sort is sent. Both browse paths record the server's UpdateID, and a change seen
 * during a child browse makes the cache manager revalidate this device's cache.
 */
package org.solbevo.upnp.command;

import java.lang.ref.SoftReference;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sbbi.upnp.devices.UPNPRootDevice;
import net.sbbi.upnp.messages.ActionMessage;
import net.sbbi.upnp.messages.ActionResponse;
import net.sbbi.upnp.messages.UPNPResponseException;
import net.sbbi.upnp.services.ServiceTypeName;

import org.eclipse.core.runtime.Status;
import org.solbevo.upnp.Activator;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.cache.ICacheManager;
import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.classes.impl.AbstractBaseUPnPElement;
import org.solbevo.upnp.command.misc.CommandUtil;
import org.solbevo.upnp.internal.ParseContentResult;
import org.solbevo.upnp.misc.IContentSource;
import org.solbevo.upnp.misc.IContentSourceAccessor;
import org.solbevo.upnp.misc.Identifier;
import org.solbevo.upnp.profile.upnp.service.ServiceFunctionalityType;

public class Browse extends AbstractCommand implements
        IContentSourceAccessor, IContentSource {
    private static final Logger LOG = Logger.getLogger(Browse.class.getName());

    /**
     * Default sort criterion of the service.
     */
    public static final String SORT_CRITERION_DEFAULT = "dc:title";

    private static final String BROWSE_FLAG_ROOT = "BrowseMetadata";
    private static final String BROWSE_FLAG_CHILDREN = "BrowseDirectChildren";
    /**
     * Single monitor for the lazy capability lookups, the root reference reset and the building
     * and sending of both Browse requests, so one instance sends at most one request at a time.
     */
    private final Object lock = new Object();

    /**
     * Null until first resolved; volatile so the unsynchronised null check in the resolve methods
     * sees a list only after it was fully filled and assigned under the lock.
     */
    private volatile ArrayList<String> listSortCapabilties = null;
    private volatile ArrayList<String> listSearchCapabilties = null;

    private final GetSortCapabilities commandSortCapabilities;
    private final GetSearchCapabilities commandSearchCapabilities;

    /**
     * Identifies this device as a content source to the cache manager.
     */
    private final Identifier.DeviceIdentifier deviceId;
    /**
     * Cached root container, held softly so the garbage collector may drop it under memory
     * pressure, after which browseRootContent requests it again.
     */
    private SoftReference<IUPnPContainer> referenceRootContent = null;
    /**
     * UpdateID from the latest Browse reply; null until the first reply, so the first child browse
     * never triggers cache validation.
     */
    private String systemUpdateId = null;

    public Browse(UPNPRootDevice device) throws InstantiationException {
        super(UPnPUtil.findService(device, ServiceTypeName.CONTENT_DIRECTORY),
                "Browse");

        commandSortCapabilities = new GetSortCapabilities(device);
        commandSearchCapabilities = new GetSearchCapabilities(device);

        if (device.getFriendlyName() != null) {
            // With a friendly name the second argument is built as UDN#name, e.g. UDN uuid:1234
            // and name Living Room give uuid:1234#Living Room; without a name the bare UDN is
            // used.
            deviceId = new Identifier.DeviceIdentifier(device
                    .getFriendlyName(), device.getUDN().concat("#").concat(
                    device.getFriendlyName()));
        } else {
            deviceId = new Identifier.DeviceIdentifier(device.getUDN());
        }

        ICacheManager indexManager = Activator.getCacheManager();
        // Runs after deviceId is assigned because deactivateCache needs it; when the device
        // profile disables caching, the user gets an INFO status naming the device and this
        // identifier's cache is turned off.
        if (!getProfile().isFunctionalityEnabled(getService(),
                ServiceFunctionalityType.CACHING)) {
            // some interesting information for the user
            Activator.showStatus(new Status(
                    org.eclipse.core.runtime.IStatus.INFO, "org.solbevo.upnp",
                    MessageFormat.format(
                            Messages.Browse_CachingDisabledByProfile, device
                                    .getFriendlyName())));
            indexManager.deactivateCache(deviceId);
        }
    }

    @Override
    public org.solbevo.upnp.misc.Identifier.DeviceIdentifier getSourceIdentifier() {
        return deviceId;
    }

    public String[] getSortCriterions() {
        resolveSortCapabilities();
        // Returns a new array from the resolved list, empty when the capability query failed.
        return listSortCapabilties.toArray(new String[listSortCapabilties.size()]);
    }

    @Override
    public boolean isSupportedSearchCriterion(String suggestedCriterion) {
        resolveSearchCapabilities();
        // A lone "*" entry means every criterion is accepted, e.g. ["*"] accepts "upnp:artist"
        // while ["dc:title"] accepts only "dc:title"; "*" alongside other entries gets no special
        // meaning.
        if (listSearchCapabilties.size() == 1 && listSearchCapabilties.get(0).equals("*"))
            return true;
        return listSearchCapabilties.contains(suggestedCriterion);
    }

    @Override
    public boolean isSearchingSupported() {
        resolveSearchCapabilities();
        return !listSearchCapabilties.isEmpty();
    }

    /**
     * The list is assigned even when the query fails, so a failed query leaves it empty and is
     * never retried. Searching then counts as unsupported.
     */
    private void resolveSearchCapabilities() {
        if (listSearchCapabilties != null)
            return;

        // The second null check inside the lock stops two threads that both saw null from querying
        // the device twice.
        synchronized (lock) {
            if (listSearchCapabilties != null)
                return;
            ArrayList<String> list = new ArrayList<String>();
            try {
                String[] arrValues = commandSearchCapabilities.process();
                for (int i = 0; i < arrValues.length; i++) {
                    list.add(arrValues[i]);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            listSearchCapabilties = list;
        }
    }

    /**
     * As resolveSearchCapabilities: assigned even on failure, so a failure leaves an empty list
     * for good and only logs at INFO.
     */
    private void resolveSortCapabilities() {
        if (listSortCapabilties != null)
            return;

        synchronized (lock) {
            if (listSortCapabilties != null)
                return;
            ArrayList<String> list = new ArrayList<String>();
            try {
                String[] arrValues = commandSortCapabilities.process();
                for (int i = 0; i < arrValues.length; i++) {
                    list.add(arrValues[i]);
                }
            } catch (RemoteException e) {
                LOG.log(Level.INFO,
                        "GetSortCapabilities does not work than expected", e);
            }
            listSortCapabilties = list;
        }
    }

    @Override
    public boolean isSupportedSortingCriterion(String suggestedCriterion) {
        resolveSortCapabilities();
        // Same wildcard rule as for search: only a single "*" entry accepts every criterion.
        if (listSortCapabilties.size() == 1 && listSortCapabilties.get(0).equals("*"))
            return true;
        return listSortCapabilties.contains(suggestedCriterion);
    }

    /**
     * Performs a "BrowseMetadata".
     * 
     * @param forceReload
     *            True to force reloading rootcontainer even parts are cached.
     *            Otherwise never cache referenced parts of rootcontainer are
     *            used instead of request them.
     */
    @Override
    public IUPnPContainer browseRootContent(boolean forceReload)
            throws RemoteException {
        synchronized (lock) {
            // Clearing under the lock makes the cache check below miss, so a fresh BrowseMetadata
            // request is sent.
            if (forceReload) {
                referenceRootContent = null;
            }
        }

        if (referenceRootContent != null) {
            IUPnPContainer rootContent = referenceRootContent
                    .get();
            // get() returns null once the collector has cleared the referent; the request below
            // then runs.
            if (rootContent != null)
                return rootContent;
        }

        resolveSortCapabilities();

        synchronized (lock) {
            // Build and execute a UPnP Browse Request
            ActionMessage request = createRequest(10000);
            // Object id 0 is the ContentDirectory root; with BrowseMetadata the reply describes
            // that object itself rather than its children.
            request.setInputParameter("ObjectID", 0);
            request.setInputParameter("BrowseFlag", BROWSE_FLAG_ROOT);
            request.setInputParameter("Filter", "*");
            request.setInputParameter("StartingIndex", 0);
            request.setInputParameter("RequestedCount", 0);

            // Sends "+dc:title" (ascending title) when the server lists that capability or a lone
            // "*", otherwise an empty string, which asks for no particular order.
            request.setInputParameter("SortCriteria",
                    isSupportedSortingCriterion(SORT_CRITERION_DEFAULT) ? "+"
                            + SORT_CRITERION_DEFAULT : "");
            try {
                ActionResponse response = request.service();
                logResponse(response);

                // Stored as the baseline that browseDirectChildren compares each later UpdateID
                // against.
                systemUpdateId = response.getOutActionArgumentValue("UpdateID");

                /*
                 * Convert the DIDL String to objects. Since the
                 * request was "BrowseMetdata", there should only be one
                 * returned object.
                 */
                ParseContentResult result = new ParseContentResult();
                Collection<IUPnPObject> items = CommandUtil
                        .parseDIDL(response
                                .getOutActionArgumentValue("Result"));
                // No object in the DIDL means no root; the caller gets null, as for the failures
                // caught below.
                if (items.isEmpty()) {
                    return null;
                }

                if (items.size() > 1) {
                    LOG
                            .log(Level.WARNING,
                                    "ContentDirectory consist of more than one container! Take only the first...");
                }
                result.addItems(items);

                // Only the first parsed object is taken as the root.
                IUPnPObject first = items.iterator().next();
                if (!(first instanceof IUPnPContainer)) {
                    LOG
                            .log(Level.SEVERE, new StringBuilder(
                                    "Root content was not a container: ")
                                    .append(first.getUPnPCLass()).toString());
                    return null;
                }
                // prepareHierarchy links the root to this source with no parent; the cast requires
                // the parsed object to extend AbstractBaseUPnPElement.
                IUPnPContainer referent = (IUPnPContainer) first;
                ((AbstractBaseUPnPElement) referent).prepareHierarchy(this,
                        null);
                // Only a container that was parsed and linked is cached.
                referenceRootContent = new SoftReference<IUPnPContainer>(
                        referent);
                return referent;
            } catch (UPNPResponseException ex) {
                // 801: Access denied
                if (ex.getDetailErrorCode() == ERROR_CODE_ACCESS_DENIED) {
                    // Only the access-denied error code raises a user-visible error status; other
                    // UPnP error codes return null with no status.
                    Activator.showStatus(new Status(
                            org.eclipse.core.runtime.IStatus.ERROR,
                            "org.solbevo.upnp", MessageFormat.format(
                                    Messages.Browse_AccessDenied,
                                    getService().getServiceOwnerDevice()
                                            .getFriendlyName()), ex));
                }
                return null;
            } catch (Exception ex) {
                // Any other exception is logged at WARNING with the device's friendly name as
                // message, and null is returned.
                LOG.log(Level.WARNING, getService().getServiceOwnerDevice()
                        .getFriendlyName(), ex);
                return null;
            }
        }
    }

    /**
     * Performs a {@link #browseDirectChildren(IUPnPContainer,int,int,String)}
     * call with the default sort criterion if the service supports it.
     */
    @Deprecated
    protected ParseContentResult browseDirectChildren(IUPnPContainer parentContainer, int indexStart,
            int count) throws RemoteException {
        return browseDirectChildren(parentContainer, indexStart, count,
                isSupportedSortingCriterion(SORT_CRITERION_DEFAULT) ? "+" + SORT_CRITERION_DEFAULT : "");
    }

    /**
     * Performs a "BrowseDirectChildren".
     */
    @Override
    public synchronized ParseContentResult browseDirectChildren(IUPnPContainer parentContainer, int indexStart, int count,
            String sortCriteriaExpression) throws RemoteException {
        resolveSortCapabilities();

        // Build and execute a UPnP Browse Request
        ParseContentResult result;
        // Taken inside the method's own monitor on this object, so child browses also exclude root
        // browses and capability lookups.
        synchronized (lock) {
            // A null expression is sent as an empty SortCriteria, meaning no requested order.
            if (sortCriteriaExpression == null)
                sortCriteriaExpression = "";
            ActionMessage request = createRequest(30000);
            // StartingIndex and RequestedCount come straight from the caller, e.g. 0 and 50 ask
            // for the first fifty children.
            request.setInputParameter("ObjectID", parentContainer.getId()
                    .getValue());
            request.setInputParameter("BrowseFlag", BROWSE_FLAG_CHILDREN);
            request.setInputParameter("Filter", "*");
            request.setInputParameter("StartingIndex", indexStart);
            request.setInputParameter("RequestedCount", count);
            request.setInputParameter("SortCriteria", sortCriteriaExpression);

            String latestDidl = null;

            try {
                ActionResponse response = request.service();
                logResponse(response);

                String currentSystemUpdateId = response
                        .getOutActionArgumentValue("UpdateID");
                // An earlier UpdateID that differs from the new one means the server's content
                // changed, so the cache is validated against the new id; e.g. stored 41 and reply
                // 42 triggers it, reply 41 does not.
                if (systemUpdateId != null
                        && !systemUpdateId.equals(currentSystemUpdateId)) {
                    ICacheManager indexManager = Activator.getCacheManager();
                    indexManager
                            .validateCache(getSourceIdentifier(), currentSystemUpdateId);
                }
                systemUpdateId = currentSystemUpdateId;

                latestDidl = response.getOutActionArgumentValue("Result");

                /*
                 * Convert the DIDL String to objects.
                 */
                result = new ParseContentResult();
                Collection<IUPnPObject> items = CommandUtil
                        .parseDIDL(latestDidl);

                // Each child is linked to this source and to the browsed container as its parent.
                for (Iterator<IUPnPObject> itor = items.iterator(); itor
                        .hasNext();) {
                    ((AbstractBaseUPnPElement) itor.next()).prepareHierarchy(
                            this, parentContainer);
                }
                result.addItems(items);

                // A missing or non-numeric NumberReturned makes parseInt throw, which the catch
                // below wraps like any other failure.
                int countResult = Integer.parseInt(response
                        .getOutActionArgumentValue("NumberReturned"));

                // A mismatch, e.g. NumberReturned 10 but 9 parsed items, is thrown here and turned
                // into a RemoteException by the catch below.
                if (countResult != result.getItems().size()) {
                    throw new RuntimeException(new StringBuilder(
                            "result from server offers ").append(countResult)
                            .append(" items, but parsing gives only ").append(
                                    result.getItems().size()).append(" entries.")
                            .toString());
                }

                // TotalMatches is the server's count of all children, so callers can page beyond
                // this slice.
                result.setTotal(Integer.parseInt(response
                        .getOutActionArgumentValue("TotalMatches")));
            } catch (Exception ex) {
                // Every failure becomes a RemoteException whose message names the container and
                // carries the raw DIDL, or null if the reply never got that far.
                throw new RemoteException(new StringBuilder(
                        "Couldn't determine content for container ").append(
                        parentContainer.getTitle()).append(":\n").append(
                        latestDidl).toString(), ex);
            }
        }
        return result;
    }
}
