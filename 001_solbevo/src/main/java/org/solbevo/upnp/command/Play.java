/*
 * Starts playback on an AV transport instance at the given speed. On success, it records PLAYING
 * in the profile's transport state tracker, which requires the profile to be an
 * IAVTransportServiceProfile. Failures are logged at FINE and reported as false.
 */
package org.solbevo.upnp.command;

import java.rmi.RemoteException;
import java.util.logging.Level;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.messages.ActionMessage;
import net.sbbi.upnp.services.ServiceTypeName;

import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.profile.upnp.service.IAVTransportServiceProfile;
import org.solbevo.upnp.states.TransportState;

public class Play extends AbstractCommand {

	public Play(UPNPDevice device) throws InstantiationException {
		super(UPnPUtil.findService(device, ServiceTypeName.AVTRANSPORT), "Play");
	}

	/**
	 * @param instanceid
	 * @param speed
	 * @return <i>true</i> if the command succeeded
	 * @throws RemoteException
	 */
	public boolean process(String instanceid, String speed) throws RemoteException {

		ActionMessage  request = createRequest(15000);
		request.setInputParameter("InstanceID", instanceid);
		// The speed string is passed to the device unchanged.
		request.setInputParameter("Speed", speed);

		try {

			// The tracker switches to PLAYING only after this call returns, so a failed Play never
			// marks the instance as playing.
			request.service();

			((IAVTransportServiceProfile)getProfile()).getTransportStateTracker().switchToTransportState(TransportState.PLAYING);
			
			return true;
		} catch (Exception err) {

			LOG.log(Level.FINE, "Problem processing Play command", err);

			return false;
		}
	}
}
