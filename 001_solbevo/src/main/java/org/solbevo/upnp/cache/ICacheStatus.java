package org.solbevo.upnp.cache;

/**
 * Interface for the cache status (statically representation, no auto-update).
 * 
 */
public interface ICacheStatus {

    /**
     * Internal name (for verification) for the {@link ICacheStatus} (cache state
     * of the device).
     * 
     * 
     */
    public enum StatusId {
        /**
         * Cache is OK.
         */
        ACTIVE,
        /**
         * Reference to
         * {@link org.solbevo.upnp.cache.ICacheManager#deactivateCache(org.solbevo.upnp.misc.Identifier.DeviceIdentifier)}
         * .
         */
        COMPLETE_DISABLED,
        /**
         * The cache is disabled temporarily. A refresh by should be scheduled.
         */
        CURRENTLY_DISABLED;
    }

    /**
     * 
     * @return the current state name id.
     */
    public StatusId getStatusName();

    /**
     * Since when is the cache of the device in the current state?
     * 
     * @return the timestamp (ms since Jan 01 1970) when entering this cache
     *         state
     */
    public long statusSince();
}
