/*
 * Polls a media server's system update ID every 30 seconds on a low-priority daemon thread. When
 * the value differs from the last one seen, it passes the new value to the UPnP mediator through
 * processSystemUpdateId. The loop runs until shutdown sets the volatile stop flag, or until a
 * remote failure caused by a socket error or an access-denied response ends it. Other failures are
 * logged and polling goes on.
 */
package org.solbevo.upnp.ui.server;

import java.net.SocketException;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.messages.UPNPResponseException;

import org.solbevo.upnp.command.AbstractCommand;
import org.solbevo.upnp.command.GetSystemUpdateID;

class ServerUpdateStateSlowThread extends Thread {

	private static final Logger LOG = Logger.getLogger(ServerUpdateStateSlowThread.class.getName());

	private final GetSystemUpdateID commandGetSystemUpdateID;
	private final UIServerConnectionUPnPMediator connector;

	private volatile boolean stop = false;

	public ServerUpdateStateSlowThread(UIServerConnectionUPnPMediator connector, UPNPDevice device) throws InstantiationException {
		super("Slow update states of server " + device.getFriendlyName());
		setDaemon(true);
		setPriority(Thread.MIN_PRIORITY);

		commandGetSystemUpdateID = new GetSystemUpdateID(device);
		this.connector = connector;
	}

	@Override
	public void run() {
		String systemUpdateId = null;

		String newSystemUpdateId;
		while (!stop) {
			try {
				newSystemUpdateId = commandGetSystemUpdateID.process();
				// The first successful poll only records a baseline, because systemUpdateId starts
				// as null; for polls returning 5, 5, 7, one notification is sent, on the third
				// poll.
				if (systemUpdateId != null && !systemUpdateId.equals(newSystemUpdateId)) {
					connector.processSystemUpdateId(newSystemUpdateId);
				}

				systemUpdateId = newSystemUpdateId;
			} catch (RemoteException ex) {
				// A RemoteException with any other cause, or a different UPnP error code, is
				// ignored and polling continues.
				if (ex.getCause() instanceof SocketException) {
					stop = true;
					LOG.log(Level.WARNING, "Stop updating server state for {0}, because server is not longer reachable", connector.getDevice().getFriendlyName());
				} else if (ex.getCause() instanceof UPNPResponseException) {
					if (((UPNPResponseException) ex.getCause()).getDetailErrorCode() == AbstractCommand.ERROR_CODE_ACCESS_DENIED) {
						stop = true;
						LOG.log(Level.WARNING, "Stop updating server state for {0}, because access denied", connector.getDevice().getFriendlyName());
					}
				}
			} catch (Exception ex) {
				LOG.log(Level.WARNING, "Problem while updating server state for " + connector.getDevice().getFriendlyName(), ex);
			}

			try {
				// The stop flag is checked only after this sleep, so shutdown can take up to 30
				// seconds to end the loop.
				Thread.sleep(30000);		// wait 30 seconds
			} catch (InterruptedException ex) {
			}
		}
	}

	public void shutdown() {
		stop = true;
	}

}
