/*
 * Fetches the sort capabilities of a device's content directory service as a string array. process
 * sends the request, logs the reply and maps the "SortCaps" value: null or empty gives an empty
 * array, "*" gives a one-element wildcard array, and anything else goes through parseList.
 * Exceptions while sending or reading the reply are logged as warnings with the device's model
 * name, and they also yield an empty array.
 */
package org.solbevo.upnp.command;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.messages.ActionMessage;
import net.sbbi.upnp.messages.ActionResponse;
import net.sbbi.upnp.services.ServiceTypeName;

import org.solbevo.upnp.UPnPUtil;

public class GetSortCapabilities extends AbstractCommand {

	public GetSortCapabilities(UPNPDevice device) throws InstantiationException {
		super(UPnPUtil.findService(device, ServiceTypeName.CONTENT_DIRECTORY), "GetSortCapabilities");
	}

	/**
	 * @return the sort capabilities, empty if none or on failure
	 */
	public String[] process() throws RemoteException {

		ActionMessage  request = createRequest(5000);

		try {

			ActionResponse  response = request.service();
			logResponse(response);

			String csv = response.getOutActionArgumentValue("SortCaps");

			// Null is checked before length() is called, so a missing argument is not sent through
			// the catch block and logged as a warning.
			if (csv == null) {
				return new String[0];
			}
			
			if (csv.length() == 0) {
				return new String[0];
			} else if (csv.equals("*")) {
				return new String[]{"*"};
			} else {
				return parseList(csv);
			}

		} catch (Exception err) {
			LOG.log(Level.WARNING, "Couldn't determine sort capabilities for " + getService().getServiceOwnerDevice().getModelName(), err);
			
			return new String[0];
		}
	}

	private String[] parseList(String listCSV) {
		if (listCSV == null) {
			return new String[0];
		}

		ArrayList<String> listTokens = new ArrayList<String>();

		StringTokenizer tokenizer = new StringTokenizer(listCSV, ",");

		while (tokenizer.hasMoreElements()) {
			// Trimming turns "dc:title, dc:date" into {"dc:title", "dc:date"}; consecutive commas
			// produce no empty entries.
			listTokens.add(tokenizer.nextToken().trim());
		}

		return listTokens.toArray(new String[listTokens.size()]);
	}
}
