package org.solbevo.upnp.command;

import java.rmi.RemoteException;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.messages.ActionMessage;
import net.sbbi.upnp.messages.ActionResponse;
import net.sbbi.upnp.services.ServiceTypeName;

import org.solbevo.upnp.UPnPUtil;

/**
 * Asks the ConnectionManager to prepare a connection with a peer ConnectionManager.
 */
public class PrepareForConnection extends AbstractCommand {

	/**
	 * Settings
	 */
	public class ConnectionSettings {
		/**
		 * The ID of the prepared connection.
		 */
		public String ConnectionID 	= null;
		
		/**
		 * The ID for the AVTransport established between the source device and the sink device.
		 */
		public String AVTransportID	= null;
		
		/**
		 * The ID for the RcsInstance related to the ConnectionID.
		 */
		public String ResID			= null;
	}
	
	/**
	 * Binds to the ConnectionManager service of the device.
	 */
	public PrepareForConnection(UPNPDevice device) throws InstantiationException {
		super(UPnPUtil.findService(device, ServiceTypeName.CONNECTION_MANAGER), "PrepareForConnection");
	}
	
	
	/**
	 * Execute PrepareForConnection command
	 * 
	 * @param remoteProtocolInfo
	 * @param peerConnectionManager
	 * @param peerConnectionId
	 * @param direction
	 * @return the connection settings, or <i>null</i> if the command failed
	 * @throws RemoteException
	 */
	public ConnectionSettings setup(String remoteProtocolInfo, String peerConnectionManager, String peerConnectionId, String direction) throws RemoteException {

		// Uses a 5 second timeout. All four inputs are passed through unchanged.
		ActionMessage  messagePrepareForConnection = createRequest(5000);

		// protocol-related info string of the remote side
		messagePrepareForConnection.setInputParameter("RemoteProtocolInfo", remoteProtocolInfo);

		// the peer ConnectionManager
		messagePrepareForConnection.setInputParameter("PeerConnectionManager", peerConnectionManager);

		// connection ID on the peer
		messagePrepareForConnection.setInputParameter("PeerConnectionID", peerConnectionId);

		// Input or Output, depending on whether the local device is meant to be a data sink or a data source
		messagePrepareForConnection.setInputParameter("Direction", direction);

		try {
			
			ActionResponse  arPrepareForConnection = messagePrepareForConnection.service();
			logResponse(arPrepareForConnection);

			// ConnectionSettings is a non-static inner class, so it can only be created through an
			// instance of this command.
			ConnectionSettings info = new ConnectionSettings();
			info.AVTransportID = arPrepareForConnection.getOutActionArgumentValue("AVTransportID");
			info.ConnectionID = arPrepareForConnection.getOutActionArgumentValue("ConnectionID");
			// The three IDs are copied as returned, without validation.
			info.ResID = arPrepareForConnection.getOutActionArgumentValue("ResID");

			return info;

		} catch (Exception err) {
			
			// Every failure is printed and yields null rather than a RemoteException.
			err.printStackTrace();
			return null;
		}
	}
	
}
