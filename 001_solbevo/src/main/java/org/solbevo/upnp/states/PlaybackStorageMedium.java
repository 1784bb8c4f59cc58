/*
 * Playback storage medium values: not implemented, none or unknown.
 */
package org.solbevo.upnp.states;

public enum PlaybackStorageMedium {
	
	NOT_IMPLEMENTED, NONE, UNKNOWN;

}
