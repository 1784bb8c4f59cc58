/*
 * Fetches the minimum and maximum master-channel volume through the GetVolumeDBRange action. It is
 * gated by the same ACTIONS_VOLUMEDB profile switch as GetVolumeDB. The reply's MinValue and
 * MaxValue are only useful together: if either is missing, or either fails to parse, both come
 * back as -1.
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

public class GetVolumeDBRange extends AbstractCommand {

	public GetVolumeDBRange(UPNPDevice device) throws InstantiationException {
		super(UPnPUtil.findService(device, ServiceTypeName.RENDERING_CONTROL), "GetVolumeDBRange");
	}

	@Override
	public boolean isCommandAvailable() {
		if (!getProfile().isFunctionalityEnabled(getService(), ServiceFunctionalityType.ACTIONS_VOLUMEDB)) {
			return false;
		}
		return super.isCommandAvailable();
	}

	/**
	 * @param instanceId
	 * @return minimum and maximum volume in db, -1 each if unknown
	 * @throws RemoteException
	 */
	public int[] process(String instanceId) throws RemoteException {

		ActionMessage  request = createRequest(3000);
		request.setInputParameter("InstanceID", instanceId);
		request.setInputParameter("Channel", "Master");

		try {

			ActionResponse  response = request.service();
			logResponse(response);
			
			String valueMin = response.getOutActionArgumentValue("MinValue");
			String valueMax = response.getOutActionArgumentValue("MaxValue");

			// Both bounds are needed, so MinValue present with MaxValue missing still gives {-1,
			// -1}.
			if (valueMin == null || valueMax == null) {
				return new int[] { -1, -1 };
			} else {
				
				// If either bound fails to parse, the catch block logs a warning and returns {-1,
				// -1}; a half-parsed pair is never returned.
				int min = Integer.parseInt(valueMin);
				int max = Integer.parseInt(valueMax);
				
				return new int[] { min, max };
			}
		} catch (Exception err) {

			LOG.log(Level.WARNING, "Problem processing GetVolumeDBRange command", err);
			
			return new int[] { -1, -1 };
		}
	}
}
