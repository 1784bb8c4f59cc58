package org.solbevo.upnp.command;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.messages.ActionMessage;
import net.sbbi.upnp.messages.ActionResponse;
import net.sbbi.upnp.services.ServiceTypeName;

import org.solbevo.upnp.ProtocolDefinition;
import org.solbevo.upnp.UPnPUtil;

/**
 * Queries the source and sink protocols supported by the ConnectionManager service.
 */
public class GetProtocolInfo extends AbstractCommand {

	/**
	 * The name of this command
	 */
	public static final String ACTION_NAME = "GetProtocolInfo";

	/**
	 * Holds parsed results.
	 */
	public static class ProtocolInfo {
		/**
		 * List of {@link ProtocolDefinition}
		 */
		public List<ProtocolDefinition> arrSource = Collections.emptyList();
		/**
		 * List of {@link ProtocolDefinition}
		 */
		public List<ProtocolDefinition> arrSink = Collections.emptyList();
	}

	/**
	 * Looks up the ConnectionManager service of the device; the action name passed is the same
	 * string as ACTION_NAME.
	 */
	public GetProtocolInfo(UPNPDevice device) throws InstantiationException {
		super(UPnPUtil.findService(device, ServiceTypeName.CONNECTION_MANAGER), "GetProtocolInfo");
	}

	/**
	 * @return the commands response, or <i>null</i> if the command failed
	 */
	public ProtocolInfo process() throws RemoteException {

		ActionMessage  messageGetProtocolInfo = createRequest(5000);

		ProtocolInfo arrProtocols;

		try {
			
			ActionResponse ar = messageGetProtocolInfo.service();
			
			logResponse(ar);
			
			String sourceList = ar.getOutActionArgumentValue("Source");
			String sinkList = ar.getOutActionArgumentValue("Sink");
			
			arrProtocols = new ProtocolInfo();
			
			// Neither list is ever null: parseList turns a missing argument into an empty list.
			arrProtocols.arrSink = parseList(sinkList);
			arrProtocols.arrSource = parseList(sourceList);
			
			
		} catch (Exception err) {
			// Every failure, including one raised while parsing, is logged and turns into a null
			// result rather than an exception.
			LOG.log(Level.WARNING, "Problem processing GetProtocolInfo command for " + getService().getServiceOwnerDevice().getFriendlyName(), err);
			
			arrProtocols = null;
		}

		return arrProtocols;
	}

	/**
	 * Parses a comma separated list of protocol definitions, skipping entries that can't be parsed.
	 */
	private List<ProtocolDefinition> parseList(String listCSV) {
		
		if (listCSV == null) {
			return Collections.emptyList();
		}
		
		LinkedList<ProtocolDefinition> listProtocols = new LinkedList<ProtocolDefinition>();
		
		// StringTokenizer skips empty tokens, so "a,,b" yields two candidates; candidates that
		// ProtocolDefinition.parse returns null for are dropped.
		StringTokenizer tokenizer = new StringTokenizer(listCSV, ",");

		while (tokenizer.hasMoreElements()) {
			ProtocolDefinition protocol = ProtocolDefinition.parse(tokenizer.nextToken());
			
			if (protocol != null) {
				listProtocols.add(protocol);				
			}
		}
		
		return listProtocols;
	}

}
