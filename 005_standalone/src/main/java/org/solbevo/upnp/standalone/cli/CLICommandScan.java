/*
 * Lists the devices seen during discovery. execute registers a DeviceDetector and then sleeps for
 * the command timeout. Meanwhile the detector logs the name, model, UDN and type of each
 * announcement it receives.
 */
package org.solbevo.upnp.standalone.cli;

import java.util.Map;
import java.util.logging.Level;

import net.sbbi.upnp.devices.UPNPRootDevice;

import org.solbevo.upnp.UPnPDiscoveryManager;
import org.solbevo.upnp.UPnPUtil;

public class CLICommandScan extends AbstractCLICommand {

	static class DeviceDetector extends AbstractDeviceListener {

		@Override
		public void notifyUPnPDeviceAdded(final UPNPRootDevice device) {
			String type;
			// Server is tested first, so a device that is both server and renderer is reported as
			// a server; anything else shows its raw device type.
			if (UPnPUtil.isMediaServer(device)) {
				type = "Server (Source)";
			} else if (UPnPUtil.isMediaRenderer(device)) {
				type = "Player (Target)";
			} else {
				type = new StringBuilder().append("Unsupported (").append(device.getDeviceType()).append(")").toString();
			}
			final StringBuilder buffer = new StringBuilder();
			buffer.append("- ").append(device.getFriendlyName()).append(" (").append(device.getModelName()).append(")");
			buffer.append(":" + "\n");
			buffer.append("\t").append("UDN: ").append(device.getUDN()).append("\n");
			buffer.append("\t").append("Type: ").append(type).append("\n");
			LOG.log(Level.INFO, buffer.toString());
		}
	}

	@Override
	protected void configure(final Map<String, String> commandOptions) {
		// no configuration
	}

	@Override
	public void execute() {
		LOG.log(Level.INFO, "Scan for devices...");
		UPnPDiscoveryManager.addDeviceListener(new DeviceDetector());
		try {
			// Output arrives only through the listener callbacks, so the sleep length is the whole
			// scan window.
			Thread.sleep(getCommandTimeout());
			LOG.log(Level.INFO, "Scan finished!");
		} catch (final InterruptedException e) {
			LOG.log(Level.WARNING, "Command interrupted, cancel scan now");
		}
	}
}
