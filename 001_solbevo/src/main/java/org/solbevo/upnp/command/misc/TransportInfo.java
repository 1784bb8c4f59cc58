/*
 * Holds transport info as public mutable fields, starting as ERROR_OCCURRED status, TRANSITIONING
 * state and null speed until assigned.
 */
package org.solbevo.upnp.command.misc;

import org.solbevo.upnp.states.TransportState;
import org.solbevo.upnp.states.TransportStatus;

/** Encapsulates the Transport Information response */
public class TransportInfo {
	public TransportStatus CurrentTransportStatus = TransportStatus.ERROR_OCCURRED;
	public String CurrentSpeed = null;
	public TransportState CurrentTransportState = TransportState.TRANSITIONING;
}
