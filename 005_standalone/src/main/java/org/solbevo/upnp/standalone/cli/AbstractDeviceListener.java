package org.solbevo.upnp.standalone.cli;

import net.sbbi.upnp.devices.UPNPRootDevice;

import org.solbevo.upnp.UPNPDeviceListener;

/**
 * A no-op listener, so subclasses override only the callbacks they need.
 */
abstract class AbstractDeviceListener implements UPNPDeviceListener {

	@Override
	public void notifyUPnPDeviceAdded(final UPNPRootDevice device) {
		// nothing to do
	}

	@Override
	public void notifyUPnPDeviceRemoved(final UPNPRootDevice device) {
	// nothing to do
	}

	@Override
	public void notifyDeviceExpirationStart(final UPNPRootDevice device) {
	// nothing to do
	}

	@Override
	public void notifyDeviceExpirationCancel(final UPNPRootDevice device) {
	// nothing to do
	}
}
