/*
 * Recording storage medium values: not implemented, none or unknown.
 */
package org.solbevo.upnp.states;

public enum RecordStorageMedium {
	
	NOT_IMPLEMENTED, NONE, UNKNOWN;

}
