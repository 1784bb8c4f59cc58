/*
 * Connects a server device to the UI by supplying a KnownChannelsAccessor built from that device
 * as the content source, and releases that accessor after the base class has finished its own
 * disposal.
 */
package org.solbevo.upnp.ui.server;

import java.util.logging.Logger;

import net.sbbi.upnp.devices.UPNPRootDevice;

import org.eclipse.swt.widgets.Display;
import org.solbevo.satip.upnpbridge.KnownChannelsAccessor;
import org.solbevo.upnp.misc.IContentSourceAccessor;

class UIServerConnectionSatIPMediator extends AbstractUIServerConnectionMediator {

	private static final Logger LOG = Logger.getLogger(UIServerConnectionSatIPMediator.class.getName());

	private final KnownChannelsAccessor knownChannels;

	public UIServerConnectionSatIPMediator(UPNPRootDevice device, Display display) {
		super(device, display);

		knownChannels = new KnownChannelsAccessor(device);
	}

	@Override
	IContentSourceAccessor getSourceAccessor() {
		// The same instance on every call, created once in the constructor.
		return knownChannels;
	}

	@Override
	public void dispose() {
		super.dispose();

		knownChannels.dispose();
	}

}
