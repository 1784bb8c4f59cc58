package org.solbevo.upnp;

/**
 * Each value maps to exactly one listener callback in fireDeviceStateChangeNotification.
 */
enum UPnPRootDeviceStateChange {

	CREATE, REMOVE, /**
	 * Start of the device's expiration.
	 */
	EXPIRATION_BEGIN, /**
	 * Cancellation of the device's expiration.
	 */
	EXPIRATION_END
}
