/*
 * Describes the built-in player as a device. Only the friendly name is filled, taken from
 * BuiltinAudioPlayer.NAME; every other property returns null.
 */
package org.solbevo.upnp.renderer.builtin;

import java.net.InetAddress;
import java.net.URL;
import java.util.Collection;

import org.solbevo.common.DeviceIcon;
import org.solbevo.common.ICommonDevice;

public class BuiltinPlayerDevice implements ICommonDevice {

	@Override
	public String getFriendlyName() {
		return BuiltinAudioPlayer.NAME;
	}

	@Override
	public String getModelName() {
		return null;
	}

	@Override
	public String getModelNumber() {
		return null;
	}

	@Override
	public String getModelURL() {
		return null;
	}

	@Override
	public String getSerialNumber() {
		return null;
	}

	@Override
	public String getModelDescription() {
		return null;
	}

	@Override
	public String getManufacturer() {
		return null;
	}

	@Override
	public String getVendorFirmware() {
		return null;
	}

	@Override
	public URL getManufacturerURL() {
		return null;
	}

	@Override
	public URL getPresentationURL() {
		return null;
	}

	@Override
	public String getDeviceType() {
		return null;
	}

	@Override
	public InetAddress getDeviceAddress() {
		return null;
	}

	/**
	 * Returns null rather than an empty collection, so callers must check before iterating.
	 */
	@Override
	public Collection<DeviceIcon> getDeviceIcons() {
		return null;
	}

}
