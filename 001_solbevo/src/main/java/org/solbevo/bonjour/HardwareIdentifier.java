package org.solbevo.bonjour;

import java.util.Locale;

import org.solbevo.upnp.misc.Identifier;

/**
 * A Bonjour hardware identifier built from a MAC address written without ':' separators.
 */
public final class HardwareIdentifier extends Identifier {
	public HardwareIdentifier(String hardwareMac) throws IllegalArgumentException {
		// The stored value is lower-cased; a ':' anywhere is rejected.
		super(hardwareMac.toLowerCase(Locale.ENGLISH));

		if (hardwareMac.contains(":"))
			throw new IllegalArgumentException("Invalid MAC address representation: must not contains ':' as separator");
	}

	public String asDeviceId() {
		return "0x" + getValue();
	}
}
