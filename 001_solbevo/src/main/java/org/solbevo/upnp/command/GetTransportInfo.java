/*
 * Queries an AV transport service for one instance's current speed, transport state and transport
 * status, and packs them into a TransportInfo. process sets the InstanceID input, sends the
 * request, and maps the two text values onto enum constants through determineTransportState and
 * determineTransportStatus. A missing or unrecognized value falls back to a default constant
 * rather than failing. A failed call is rethrown as a RemoteException that names the command.
 */
package org.solbevo.upnp.command;

import java.rmi.RemoteException;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.messages.ActionMessage;
import net.sbbi.upnp.messages.ActionResponse;
import net.sbbi.upnp.services.ServiceTypeName;

import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.command.misc.TransportInfo;
import org.solbevo.upnp.states.TransportState;
import org.solbevo.upnp.states.TransportStatus;

public class GetTransportInfo extends AbstractCommand {

	public GetTransportInfo(UPNPDevice device) throws InstantiationException {
		super(UPnPUtil.findService(device, ServiceTypeName.AVTRANSPORT), "GetTransportInfo");
	}

	/**
	 * @param instanceId
	 * @return the current speed, transport state and transport status
	 * @throws RemoteException
	 */
	public TransportInfo process(String instanceId) throws RemoteException {

		TransportInfo info;

		ActionMessage  messageGetTransportInfo = createRequest(5000);
		messageGetTransportInfo.setInputParameter("InstanceID", instanceId);

		try {

			ActionResponse  ar = messageGetTransportInfo.service();

			info = new TransportInfo();

			// The speed is stored exactly as received; only the state and status are converted to
			// enums.
			info.CurrentSpeed = ar.getOutActionArgumentValue("CurrentSpeed");

			info.CurrentTransportState = determineTransportState(ar.getOutActionArgumentValue("CurrentTransportState"));
			info.CurrentTransportStatus = determineTransportStatus(ar.getOutActionArgumentValue("CurrentTransportStatus"));

		} catch (Exception e) {

			throw new RemoteException("Problem processing " + getCommand() + " command", e);
		}

		return info;
	}

	/**
	 * @param value
	 * @return the matching status, {@link TransportStatus#ERROR_OCCURRED} if unknown
	 */
	private TransportStatus determineTransportStatus(String value) {

		if (value == null) {
			return TransportStatus.ERROR_OCCURRED;
		}

		TransportStatus[] arrValues = TransportStatus.values();

		// Each constant's toString is compared exactly with the reply, case included, so text that
		// matches no constant falls through to ERROR_OCCURRED.
		for (int i = 0; i < arrValues.length; i++) {
			if (arrValues[i].toString().equals(value)) {
				return arrValues[i];
			}
		}

		return TransportStatus.ERROR_OCCURRED;
	}

	/**
	 * @param value
	 * @return the matching state, {@link TransportState#TRANSITIONING} if unknown
	 */
	private TransportState determineTransportState(String value) {
		if (value == null) {
			return TransportState.TRANSITIONING;
		}

		TransportState[] arrValues = TransportState.values();

		// The same exact comparison is used here; a null or unmatched reply becomes TRANSITIONING,
		// so an unknown state reads as a state in change and not as an error.
		for (int i = 0; i < arrValues.length; i++) {
			if (arrValues[i].toString().equals(value)) {
				return arrValues[i];
			}
		}

		return TransportState.TRANSITIONING;
	}
}
