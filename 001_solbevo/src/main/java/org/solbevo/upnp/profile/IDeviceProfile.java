package org.solbevo.upnp.profile;

import net.sbbi.upnp.devices.UPNPDevice;

/**
 * Profile handler meant to handle a specific UPnP device.
 */
public interface IDeviceProfile {

	
	/**
	 * Called last during profile selection, after all declared name patterns and service types
	 * matched the device.
	 */
	boolean canHandle(final UPNPDevice device);
	
	
	/**
	 * Functionality switch evaluated per device; DeviceFunctionalityType currently declares no
	 * values.
	 */
	boolean isFunctionalityEnabled(
			final UPNPDevice device,
			final DeviceFunctionalityType functionality);
}
