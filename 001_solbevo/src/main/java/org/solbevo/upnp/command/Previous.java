/*
 * Sends the AV transport Previous action for one instance. It returns true when the call completes
 * without an exception, and false for any exception, which is dropped without logging.
 */
package org.solbevo.upnp.command;

import java.rmi.RemoteException;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.messages.ActionMessage;
import net.sbbi.upnp.services.ServiceTypeName;

import org.solbevo.upnp.UPnPUtil;

public class Previous extends AbstractCommand {

	public Previous(UPNPDevice device) throws InstantiationException {
		super(UPnPUtil.findService(device, ServiceTypeName.AVTRANSPORT), "Previous");
	}

	/**
	 * @param instanceId
	 * @return <i>true</i> if the command succeeded
	 * @throws RemoteException
	 */
	public boolean process(String instanceId) throws RemoteException {

		ActionMessage  request = createRequest(5000);
		request.setInputParameter("InstanceID", instanceId);

		try {

			request.service();

		} catch (Exception err) {
			return false;
		}

		// Reached only when service() did not throw; the response content is never inspected.
		return true;
	}
}
