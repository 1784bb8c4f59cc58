package org.solbevo.upnp.profile;

/**
 * Devices may request to support extended functionality usually not needed during
 * regular use.
 */
public enum DeviceFunctionalityType {
	/**
	 * No constants are declared, so the only value a caller can pass is null.
	 */
	;
}
