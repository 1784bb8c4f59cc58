/*
 * Sends STOP to one renderer. configure takes the UDN, and execute waits up to the command timeout
 * for TargetLocator to find it. It then issues Stop on the instance id from determineInstanceId
 * and logs any failure instead of throwing.
 */
package org.solbevo.upnp.standalone.cli;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.logging.Level;

import net.sbbi.upnp.devices.UPNPRootDevice;

import org.solbevo.upnp.UPnPDiscoveryManager;
import org.solbevo.upnp.command.Stop;

public class CLICommandStop extends AbstractCLICommand {

	private String udn = null;

	@Override
	protected void configure(final Map<String, String> commandOptions) throws InstantiationException {
		// Taken from the positional value that CommandlineCommand stored under <UDN>.
		udn = commandOptions.get(PARAMNAME_UDN);
	}

	@Override
	public void execute() {
		LOG.log(Level.INFO, new StringBuilder().append("Wait for device with UDN ").append(udn).append("...").toString());
		// The monitor is held while the listener is registered, so a notifyAll from the locator
		// cannot run before wait releases this monitor.
		synchronized (this) {
			final TargetLocator locator = new TargetLocator(this, udn);
			UPnPDiscoveryManager.addDeviceListener(locator);
			try {
				wait(getCommandTimeout());
			} catch (final InterruptedException e) {
				LOG.log(Level.SEVERE, "Device not seen!");
				return;
			}
			final UPNPRootDevice device = locator.getDevice();
			// Reached when the timeout elapses without a matching renderer; nothing more is logged
			// here.
			if (device == null) {
				return;
			}

			try {
				final String instanceAVTransportIdListening = determineInstanceId(device);
				final Stop commandStop = new Stop(device);
				LOG.log(Level.INFO, new StringBuilder().append("Try to send STOP command to ").append(device.getFriendlyName()).append("...").toString());
				final boolean isStopped = commandStop.process(instanceAVTransportIdListening);
				if (!isStopped) {
					LOG.log(Level.SEVERE, new StringBuilder().append("Couldn't stop playing on '").append(device.getFriendlyName()).append("'").toString());
				}
			} catch (InstantiationException | RemoteException e) {
				LOG.log(Level.SEVERE, new StringBuilder().append("Problem stopping '").append(device.getFriendlyName()).append("': ").append(e.getMessage()).toString());
			}
		}
	}
}
