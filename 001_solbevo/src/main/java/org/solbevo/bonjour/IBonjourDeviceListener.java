package org.solbevo.bonjour;

/**
 * Any component satisfying this interface will be notified of Bonjour Device creation / destruction.
 */
public interface IBonjourDeviceListener {
	/** A Bonjour device is offering a service. */
	public void notifyBonjourDeviceAdded(BonjourDevice device);

	/** A Bonjour device has stopped offering service. */
	public void notifyBonjourDeviceRemoved(BonjourDevice device);
}
