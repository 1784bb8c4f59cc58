/*
 * Base for the CLI commands: build stores a millisecond timeout, then calls configure, and the
 * application then calls execute. TargetLocator wakes a command waiting on the owner monitor when
 * a renderer with the wanted UDN is discovered. determineInstanceId supplies the AVTransport
 * instance id for the stop and stream commands.
 */
package org.solbevo.upnp.standalone.cli;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sbbi.upnp.devices.UPNPRootDevice;

import org.eclipse.equinox.app.IApplication;
import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.command.GetCurrentConnectionIDs;
import org.solbevo.upnp.command.GetCurrentConnectionInfo;

abstract class AbstractCLICommand {

	/**
	 * Keeps only the first matching device. UDNs are compared without regard to case. A match that
	 * is not a media renderer is logged and skipped, so a later announcement can still be
	 * accepted.
	 */
	protected static class TargetLocator extends AbstractDeviceListener {

		private final String udn;

		private final Object owner;

		private UPNPRootDevice device = null;

		public TargetLocator(final Object owner, final String udn) {
			this.owner = owner;
			this.udn = udn;
		}

		@Override
		public void notifyUPnPDeviceAdded(final UPNPRootDevice device) {
			if (this.device != null) {
				return;
			}
			if (udn.equalsIgnoreCase(device.getUDN())) {
				if (!UPnPUtil.isMediaRenderer(device)) {
					LOG.log(Level.SEVERE, new StringBuilder().append("'").append(device.getFriendlyName()).append("' isn't a Player!").toString());
					return;
				}
				this.device = device;
				// Wakes the owner's wait before its timeout runs out; notifyAll requires holding
				// the owner's monitor.
				synchronized (owner) {
					owner.notifyAll();
				}
			}
		}

		public UPNPRootDevice getDevice() {
			return device;
		}
	}

	public static final String PARAMNAME_URL = "<URL>";

	public static final String PARAMNAME_UDN = "<UDN>";

	protected static final Logger LOG = Logger.getLogger(IApplication.class.getName());
	/**
	 * Starts at -1, so getCommandTimeout throws until setCommandTimout stores at least 1;
	 * --timeout=0 yields 0 and therefore throws.
	 */
	private long timeoutMilliseconds = -1;

	protected final void setCommandTimout(final long timeoutMilliseconds) {
		this.timeoutMilliseconds = timeoutMilliseconds;
	}

	protected final long getCommandTimeout() {
		if (timeoutMilliseconds < 1) {
			throw new IllegalStateException("timeout must be set");
		}
		return timeoutMilliseconds;
	}

	protected abstract void configure(final Map<String, String> commandOptions) throws InstantiationException;

	public abstract void execute();

	/**
	 * Falls back to "0" and queries only the first connection id. Its AVTransportID replaces the
	 * default when the status is OK and the id is non-empty and not "-1". Failures in the info
	 * query are swallowed, but exceptions from the constructors and from the ID query propagate.
	 */
	protected final String determineInstanceId(final UPNPRootDevice device) throws InstantiationException, RemoteException {
		String instanceAVTransportIdListening = "0"; //$NON-NLS-1$
		// determine INSTANCE_ID but don't care too much
		final GetCurrentConnectionIDs commandGetCurrentConnectionIDs = new GetCurrentConnectionIDs(device);
		final GetCurrentConnectionInfo commandGetCurrentConnectionInfo = new GetCurrentConnectionInfo(device);
		final String[] arrConnectionIds = commandGetCurrentConnectionIDs.process();
		if (arrConnectionIds != null && arrConnectionIds.length > 0) {
			try {
				final GetCurrentConnectionInfo.ConnectionInfo infoObject = commandGetCurrentConnectionInfo.process(arrConnectionIds[0]);
				if ("OK".equalsIgnoreCase(infoObject.Status) && infoObject.AVTransportID != null && infoObject.AVTransportID.length() > 0 && !infoObject.AVTransportID.equals("-1")) { //$NON-NLS-1$
					instanceAVTransportIdListening = infoObject.AVTransportID;
				}
			} catch (final Exception e) {
				// frankly don't care that much
			}
		}
		return instanceAVTransportIdListening;
	}
}
