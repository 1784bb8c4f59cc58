/*
 * Stand-in for the SBBI UPnP library class net.sbbi.upnp.devices.UPnPDeviceCapability (part of the
 * modified library this project used), written from this project's callers.
 */
package net.sbbi.upnp.devices;

/**
 * A vendor extension element (<code>X_...</code>) of a device description, e.g.
 * <code>&lt;satip:X_SATIPCAP&gt;DVBS2-2&lt;/satip:X_SATIPCAP&gt;</code>.
 */
public class UPnPDeviceCapability {

	private final String value;

	UPnPDeviceCapability(String value) {
		this.value = value;
	}

	/**
	 * @return the trimmed text of the element
	 */
	public String getValue() {
		return value;
	}
}
