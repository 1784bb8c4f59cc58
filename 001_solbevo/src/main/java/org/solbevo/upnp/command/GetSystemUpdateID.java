/*
 * Reads the system update id from a device's content directory service. Unlike the capability
 * queries in this package, it does not swallow failures. Any exception during the call is wrapped
 * in a RemoteException, so callers must handle it.
 */
package org.solbevo.upnp.command;

import java.rmi.RemoteException;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.messages.ActionMessage;
import net.sbbi.upnp.messages.ActionResponse;
import net.sbbi.upnp.services.ServiceTypeName;

import org.solbevo.upnp.UPnPUtil;

public class GetSystemUpdateID extends AbstractCommand {

	public GetSystemUpdateID(UPNPDevice device) throws InstantiationException {
		super(UPnPUtil.findService(device, ServiceTypeName.CONTENT_DIRECTORY), "GetSystemUpdateID");
	}

	/**
	 * @return the system update id reported by the content directory
	 */
	public String process() throws RemoteException {

		ActionMessage  request = createRequest(30000);

		try {

			ActionResponse  response = request.service();
			logResponse(response);

			// The id is returned as the raw reply string, without parsing.
			String zUpdateID = response.getOutActionArgumentValue("Id");

			return zUpdateID;

		} catch (Exception e) {

			throw new RemoteException("Couldn't determine system update id", e);
		}
	}
}
