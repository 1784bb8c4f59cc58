/*
 * Pauses an AV transport instance. The command is reported unavailable when the profile's
 * ACTION_PAUSE functionality is disabled. After a successful call, it asks the profile's transport
 * state tracker to switch to a null state, which requires the profile to be an
 * IAVTransportServiceProfile.
 */
package org.solbevo.upnp.command;

import java.rmi.RemoteException;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.messages.ActionMessage;
import net.sbbi.upnp.services.ServiceTypeName;

import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.profile.upnp.service.IAVTransportServiceProfile;
import org.solbevo.upnp.profile.upnp.service.ServiceFunctionalityType;

public class Pause extends AbstractCommand {

	public Pause(UPNPDevice device) throws InstantiationException {
		super(UPnPUtil.findService(device, ServiceTypeName.AVTRANSPORT), "Pause");
	}

	@Override
	public boolean isCommandAvailable() {
		// The profile switch is checked before the base class's availability, so a disabled pause
		// overrides whatever the base class reports.
		if (!getProfile().isFunctionalityEnabled(getService(), ServiceFunctionalityType.ACTION_PAUSE)) {
			return false;
		}
		return super.isCommandAvailable();
	}

	/**
	 * @param instanceid
	 * @return <i>true</i> if the command succeeded
	 * @throws RemoteException
	 */
	public boolean process(String instanceid) throws RemoteException {

		ActionMessage  request = createRequest(5000);
		request.setInputParameter("InstanceID", instanceid);

		try {

			// The tracker is only updated after service() returns, so a Pause that throws leaves
			// the tracked state untouched.
			request.service();

			((IAVTransportServiceProfile)getProfile()).getTransportStateTracker().switchToTransportState(null);
			
			return true;
		} catch (Exception err) {

			err.printStackTrace();
			return false;
		}
	}
}
