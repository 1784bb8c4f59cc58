package org.solbevo.satip.ts.descriptor;

import org.solbevo.satip.dvb.IDescriptor;

/**
 * A descriptor holding one name, e.g. network name (0x40) or bouquet name (0x47). The text may be
 * null.
 */
public class TextDescriptor implements IDescriptor {

	private final String text;

	public TextDescriptor(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return "TextDescriptor [text=" + text + "]";
	}

}
