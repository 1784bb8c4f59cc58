/*
 * Transport status: either OK or an error has occurred.
 */
package org.solbevo.upnp.states;

public enum TransportStatus {

	OK, ERROR_OCCURRED;

}
