package org.solbevo.upnp.cache;

import org.solbevo.upnp.cache.internal.UPnPIdentifier;

/**
 * Represents the Property of an object stored in the cache
 * (container/resource).
 * 
 * 
 */
public interface ICacheProperty {

    /**
     * 
     * @return the Identifier holding this the property
     */
    public UPnPIdentifier getIdentifier();

    /**
     * 
     * @return the name of the property
     */
    public String getPropertyName();

    /**
     * 
     * @return the value of the property
     */
    public String getPropertyValue();
}
