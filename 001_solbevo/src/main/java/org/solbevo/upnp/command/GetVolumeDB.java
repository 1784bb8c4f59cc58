/*
 * Reads the master-channel volume through the rendering control's GetVolumeDB action as a single
 * int. isCommandAvailable checks the profile first and reports the command as unavailable whenever
 * the ACTIONS_VOLUMEDB functionality is disabled, whatever the base class would say. process
 * returns -1 for a missing, empty or unparseable value, and for any failure of the call.
 */
package org.solbevo.upnp.command;

import java.rmi.RemoteException;
import java.util.logging.Level;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.messages.ActionMessage;
import net.sbbi.upnp.messages.ActionResponse;
import net.sbbi.upnp.services.ServiceTypeName;

import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.profile.upnp.service.ServiceFunctionalityType;

public class GetVolumeDB extends AbstractCommand {

	public GetVolumeDB(UPNPDevice device) throws InstantiationException {
		super(UPnPUtil.findService(device, ServiceTypeName.RENDERING_CONTROL), "GetVolumeDB");
	}

	@Override
	public boolean isCommandAvailable() {
		// The profile check runs first, so the base class's availability only matters once the
		// functionality is enabled.
		if (!getProfile().isFunctionalityEnabled(getService(), ServiceFunctionalityType.ACTIONS_VOLUMEDB)) {
			return false;
		}
		return super.isCommandAvailable();
	}

	/**
	 * @param instanceId
	 * @return volume in db, -1 if not available.
	 * @throws RemoteException
	 */
	public int process(String instanceId) throws RemoteException {

		ActionMessage  request = createRequest(3000);

		request.setInputParameter("InstanceID", instanceId);
		request.setInputParameter("Channel", "Master");

		try {			
			ActionResponse  response = request.service();

			String value = response.getOutActionArgumentValue("CurrentVolume");

			if (value == null || value.length() == 0) {
				LOG.log(Level.FINE, "Volume (DB) not available");
				return -1;
			} else {
				// A non-numeric value throws NumberFormatException, which the catch below turns
				// into -1.
				return Integer.parseInt(value);
			}
		} catch (Exception err) {

			err.printStackTrace();
			return -1;
		}
	}
}
