package org.solbevo.upnp.misc;

import java.rmi.RemoteException;

import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.internal.ParseContentResult;

/** A content source can deliver UPnP objects, i.e. a upnp:object. It must know its
 * identifier and must be able to supply all directly child objects of a given container.
 * In fact it have to deliver a {@link ParseContentResult}.
 */
public interface IContentSource {

    /**
     * Identifies the device this content comes from.
     */
    Identifier.DeviceIdentifier getSourceIdentifier();
    
    /** @return true if the given string is a valid external sorting criterion
     */
    boolean isSupportedSortingCriterion(String sortingCriterion);
    
    /**
     * requestedChildCount and offset select a window of the direct children. sortCriteria is meant
     * to pass isSupportedSortingCriterion.
     */
    ParseContentResult browseDirectChildren(
        IUPnPContainer parent,
        int requestedChildCount,
        int offset,
        String sortCriteria) throws RemoteException;

}
