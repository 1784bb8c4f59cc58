package org.solbevo.upnp;

import net.sbbi.upnp.devices.UPNPRootDevice;

/**
 * Listener to the discovered devices
 */
public interface UPNPDeviceListener {
	
	/**
	 * Notifies of a new added device.
	 * 
	 * @param upnpRootDevice the device added
	 */
	public void notifyUPnPDeviceAdded(UPNPRootDevice upnpRootDevice);
	
	/**
	 * Notifies of a removed device
	 * 
	 * @param upnpRootDevice the device removed
	 */
	public void notifyUPnPDeviceRemoved(UPNPRootDevice upnpRootDevice);
	
	/**
	 * Notifies that the expiration of the device has started.
	 * 
	 * @param upnpRootDevice the device expiring
	 */
	public void notifyDeviceExpirationStart(UPNPRootDevice upnpRootDevice);

	/**
	 * Cancels expiration, the device is still alive.
	 * 
	 * @param upnpRootDevice the device
	 */
	public void notifyDeviceExpirationCancel(UPNPRootDevice upnpRootDevice);
}
