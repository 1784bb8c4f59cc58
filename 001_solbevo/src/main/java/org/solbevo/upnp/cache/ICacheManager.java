package org.solbevo.upnp.cache;

import java.util.Collection;

import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.misc.Identifier.ContainerIdentifier;
import org.solbevo.upnp.misc.Identifier.DeviceIdentifier;

/**
 * Cache interface every caching mechanism has to implement.
 * 
 */
public interface ICacheManager {

    /**
     * Checks if the cache is enabled.
     * 
     * @return true if the cache is enabled
     */
    public boolean isCacheEnabled();

    /**
     * Deactivates the cache for the given Device ID. The Device is invalidated
     * (e.g. not submitting event message) and the cache invalidated in terms of
     * changed updateIDs.
     * 
     * @param deviceId
     *            the Device ID
     */
    public void deactivateCache(DeviceIdentifier deviceId);

    /**
     * Caches the given root container so all data inside will be available
     * offline.
     * 
     * 
     * @param deviceId
     *            the device ID
     * @param rootContainer
     *            the root container to cache data for
     * @throws IllegalStateException
     *             if the cache wasn't initialized correctly
     */
    public void cacheContainer(DeviceIdentifier deviceId,
            IUPnPContainer rootContainer) throws IllegalStateException;

    /**
     * Loads the entries for the given parent identifier. This is neither
     * synchronized to the device nor auto-refreshing so executing after
     * "caching" or a "getCacheStatus ==
     * {@link org.solbevo.upnp.cache.ICacheStatus.StatusId#ACTIVE}".
     * 
     * @param deviceId
     *            the device ID
     * @param parentId
     *            the parent container ID to retrieve the entries for
     * @return then list of entries (containers and items)
     * @throws IllegalArgumentException
     *             if an argument is missing invalid
     * @throws IllegalStateException
     *             if the cache wasn't initialized correctly
     */
    public Collection<IUPnPObject> loadCachedEntries(DeviceIdentifier deviceId,
            ContainerIdentifier parentId) throws IllegalArgumentException,
            IllegalStateException;

    /**
     * Validates the cache contained in this device using the updateID.
     * 
     * @param deviceId
     *            the device ID
     * @param updateId
     *            the updateID of the current state of the device
     * @return the updated cache status
     */
    public ICacheStatus validateCache(DeviceIdentifier deviceId, String updateId);

    /**
     * Retrieves the {@link ICacheStatus} the cache of the device is currently
     * in.
     * 
     * @param deviceId
     *            the device ID
     * @return a representation of the current cache status
     */
    public ICacheStatus getCacheStatus(DeviceIdentifier deviceId);

    /**
     * Clears the cache from all entries. Caution - devices currently in
     * "monitoring" are not affected.
     */
    public void clearCache();
}
