package org.solbevo.upnp.command;

import java.rmi.RemoteException;
import java.util.Collection;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.messages.ActionMessage;
import net.sbbi.upnp.messages.ActionResponse;
import net.sbbi.upnp.services.ServiceTypeName;

import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.command.misc.CommandUtil;
import org.solbevo.upnp.internal.ParseContentResult;
import org.solbevo.upnp.misc.Identifier;

/**
 * Searches the Content Directory service for entries matching the specified search criteria, and returns the
 * metadata of found entries.
 */
public class Search extends AbstractCommand {

	public Search(UPNPDevice device) throws InstantiationException {
		super(UPnPUtil.findService(device, ServiceTypeName.CONTENT_DIRECTORY), "Search");
	}

	/**
	 * @param parentContainer
	 * @param nIndexStart
	 * @param nCount
	 * @param searchExpression
	 * @return the found entries and the total number of matches
	 */
	public synchronized ParseContentResult search(Identifier.ContainerIdentifier parentContainer, int nIndexStart, int nCount, String searchExpression) throws RemoteException {

		// The method is synchronized, so searches on one instance run one at a time.
		ActionMessage  request = createRequest(30000);

		request.setInputParameter("ContainerID", parentContainer.getValue());    // Required : The container ID in which the search should be started
		// Only the criteria are XML-escaped here. Callers pass the raw expression, since a
		// pre-escaped one would be escaped twice.
		request.setInputParameter("SearchCriteria", UPnPUtil.encodeXML(searchExpression)); // Required : Search criteria
		request.setInputParameter("Filter", "*");                                // Required : Allows the Control Point to specify what items should be returned.
		request.setInputParameter("StartingIndex", nIndexStart);                 // Required : The number of entries from which the Search should start
		request.setInputParameter("RequestedCount", nCount);                     // Required : The number of entries the requestor wants to receive
		// An empty string sends no sort criteria.
		request.setInputParameter("SortCriteria", "");                           // Required : Sort criteria

		try {

			ActionResponse  response = request.service();
			logResponse(response);

			String xml = response.getOutActionArgumentValue("Result");

			Collection<IUPnPObject> result = CommandUtil.parseDIDL(xml);

			// A mismatch aborts the whole search instead of returning partial results. For
			// example, 10 reported but 9 parsed ends in a RemoteException.
			int nNumberReturned = Integer.parseInt(response.getOutActionArgumentValue("NumberReturned")); // # entries returned in this result

			if (nNumberReturned != result.size()){
				throw new RuntimeException("result from server offers " + nNumberReturned + " items, "
						+ "but parsing gives only " + result.size() + " entries.");
			}

			ParseContentResult parsedResult = new ParseContentResult();
			parsedResult.addItems(result);
			// The total can exceed the entries returned. For example, start 0, count 20 and total
			// 57 means more pages follow.
			parsedResult.setTotal(Integer.parseInt(response.getOutActionArgumentValue("TotalMatches"))); // total number of matching entries

			return parsedResult;

		} catch (Exception ex) {
			// All failures, including parse and count errors, surface as one RemoteException.
			throw new RemoteException("Couldn't search", ex);
		}
	}
}
