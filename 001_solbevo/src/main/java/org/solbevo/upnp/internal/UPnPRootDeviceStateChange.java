package org.solbevo.upnp.internal;

/**
	Enum that represents the possible state changes of a {@link UPnPRootDevice}. 
*/
public enum UPnPRootDeviceStateChange
{
	/** Root device was created and published. */
	CREATE,
	/** Root device is about to be removed. */
	REMOVE,
	/** Root device should be announced for expiration. */
	EXPIRATION_BEGIN,
	/** Root device has expired. */
	EXPIRATION_END
}
