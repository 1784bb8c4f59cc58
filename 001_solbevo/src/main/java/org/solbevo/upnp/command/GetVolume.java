/*
 * Reads the master-channel volume of a rendering control instance together with its allowed range.
 * process returns three ints, {current, min, max}, and -1 marks any value it could not determine.
 * The range comes from the state variable related to the "CurrentVolume" output argument. It is
 * read in its own try block, so a missing range does not lose the current volume.
 */
package org.solbevo.upnp.command;

import java.rmi.RemoteException;
import java.util.logging.Level;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.messages.ActionMessage;
import net.sbbi.upnp.messages.ActionResponse;
import net.sbbi.upnp.services.ServiceActionArgument;
import net.sbbi.upnp.services.ServiceTypeName;

import org.solbevo.upnp.UPnPUtil;

public class GetVolume extends AbstractCommand {

	public GetVolume(UPNPDevice device) throws InstantiationException {
		super(UPnPUtil.findService(device, ServiceTypeName.RENDERING_CONTROL), "GetVolume");
	}

	/**
	 * @param instanceId
	 * @return current, minimum and maximum volume; -1 where unknown
	 * @throws RemoteException
	 */
	public int[] process(String instanceId) throws RemoteException {

		ActionMessage  request = createRequest(3000);

		request.setInputParameter("InstanceID", instanceId);
		request.setInputParameter("Channel", "Master");

		try {
			ActionResponse  response = request.service();

			int min = -1;
			int max = -1;

			// Max is parsed before min, so if the maximum is "100" but the minimum cannot be read,
			// the result keeps max = 100 and min stays -1.
			try {
				ServiceActionArgument saarg = response.getOutActionArgument("CurrentVolume");
				String valueMax = saarg.getRelatedStateVariable().getMaximumRangeValue();
				max = Integer.parseInt(valueMax);

				String valueMin = saarg.getRelatedStateVariable().getMinimumRangeValue();
				min = Integer.parseInt(valueMin);
			} catch (Exception err) {
				// range not available, keep what was determined so far
			}

			String value = response.getOutActionArgumentValue("CurrentVolume");

			// With no current value, the range found above is still returned, e.g. {-1, 0, 100}.
			if (value == null || value.length() == 0) {
				LOG.log(Level.FINE, "Volume not available");
				return new int[] { -1, min, max };
			} else {
				int current = Integer.parseInt(value);
				return new int[] { current, min, max };
			}

		} catch (Exception err) {
			LOG.log(Level.FINE, "Problem processing " + getCommand() + " command", err);
			// A failed call, or a current value that Integer.parseInt rejects, gives {-1, -1, -1},
			// logged only at FINE.
			return new int[] { -1, -1, -1 };
		}
	}
}
