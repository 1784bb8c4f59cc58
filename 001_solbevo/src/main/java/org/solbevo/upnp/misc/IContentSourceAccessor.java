package org.solbevo.upnp.misc;

import java.rmi.RemoteException;

import org.solbevo.upnp.classes.IUPnPContainer;

/**
 * Adds root access and search capability queries to a content source.
 */
public interface IContentSourceAccessor extends IContentSource {

    /** Browses the root content and syncs if sync param is true.
     * 
     * @return the container with no errors before (i.e. with the smae object id),
     *          can also be null
     */
    IUPnPContainer browseRootContent(boolean sync) throws RemoteException;


    boolean isSearchingSupported();

    /**
     * Counterpart of isSupportedSortingCriterion for search strings.
     */
    boolean isSupportedSearchCriterion(String searchCriterion);





}
