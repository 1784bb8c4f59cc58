/*
 * Plays a URL on one renderer. configure parses the <URL> value and keeps the <UDN>, and execute
 * waits up to the command timeout for TargetLocator to report that renderer. It then sends
 * SetAVTransportURI followed by Play on the same instance id. Errors during these calls are logged
 * rather than thrown.
 */
package org.solbevo.upnp.standalone.cli;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.logging.Level;

import net.sbbi.upnp.devices.UPNPRootDevice;

import org.solbevo.upnp.UPnPDiscoveryManager;
import org.solbevo.upnp.command.Play;
import org.solbevo.upnp.command.SetAVTransportURI;

public class CLICommandStreamUrl extends AbstractCLICommand {

	private URL url = null;
	private String udn = null;

	@Override
	protected void configure(final Map<String, String> commandOptions) throws InstantiationException {
		final String sUrl = commandOptions.get(PARAMNAME_URL);
		try {
			// A malformed value becomes InstantiationException, which build passes up, so a bad
			// URL is rejected before any discovery starts.
			url = new URL(sUrl);
		} catch (final MalformedURLException e) {
			throw new InstantiationException(new StringBuilder().append("Invalid ").append(PARAMNAME_URL).append(": ").append(e.getMessage()).toString());
		}
		udn = commandOptions.get(PARAMNAME_UDN);
	}

	@Override
	public void execute() {
		LOG.log(Level.INFO, new StringBuilder().append("Wait for device with UDN ").append(udn).append("...").toString());
		// Holding this monitor across registration and wait keeps the locator's notifyAll from
		// being missed.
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
			if (device == null) {
				return;
			}

			try {
				final String instanceAVTransportIdListening = determineInstanceId(device);
				final SetAVTransportURI commandSetAVTransportURI = new SetAVTransportURI(device);
				// Converting a URL to a URI can fail with URISyntaxException for strings that
				// java.net.URL accepts, hence that catch below.
				final URI uri = url.toURI();
				LOG.log(Level.INFO, new StringBuilder().append("Send url ").append(url.toExternalForm()).append(" to ").append(device.getFriendlyName()).append("...").toString());
				final boolean isSet = commandSetAVTransportURI.process(instanceAVTransportIdListening, uri, null);
				// When the URI is not accepted, Play is skipped and nothing further is logged
				// here.
				if (!isSet) {
					return;
				}

				final Play commandPlay = new Play(device);
				LOG.log(Level.INFO, "Start playing...");
				// Uses the same instance id as the URI call, so both act on one transport
				// instance.
				final boolean isPlaying = commandPlay.process(instanceAVTransportIdListening, "1");
				if (!isPlaying) {
					LOG.log(Level.SEVERE, new StringBuilder().append("Couldn't start playing of ").append(url).append(" on '").append(device.getFriendlyName()).append("'").toString());
				}
			} catch (InstantiationException | RemoteException | URISyntaxException e) {
				LOG.log(Level.SEVERE, new StringBuilder().append("Problem sending ").append(PARAMNAME_URL).append(" to '").append(device.getFriendlyName()).append("': ").append(e.getMessage()).toString());
			}
		}
	}
}
