/*
 * Sends the AV transport Next action for one instance and reports the outcome as a boolean. Any
 * exception from the call is swallowed without logging and returned as false, so callers cannot
 * learn its cause.
 */
package org.solbevo.upnp.command;

import java.rmi.RemoteException;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.messages.ActionMessage;
import net.sbbi.upnp.services.ServiceTypeName;

import org.solbevo.upnp.UPnPUtil;

public class Next extends AbstractCommand {

	public Next(UPNPDevice device) throws InstantiationException {
		super(UPnPUtil.findService(device, ServiceTypeName.AVTRANSPORT), "Next");
	}

	/**
	 * @param instanceId
	 * @return <i>true</i> if the command succeeded
	 * @throws RemoteException
	 */
	public boolean process(String instanceId) throws RemoteException {

		ActionMessage  request = createRequest(7000);
		request.setInputParameter("InstanceID", instanceId);

		try {

			// The response content is ignored; finishing the call without an exception counts as
			// success.
			request.service();

			return true;

		} catch (Exception err) {
			
			return false;
		}
	}
}
