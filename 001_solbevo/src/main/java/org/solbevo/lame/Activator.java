package org.solbevo.lame;

/**
 * Access to the FLAC to MP3 converter. The decoder (jflac) and the encoder (jump3r, a Java port
 * of LAME) are embedded in this bundle, so the converter is always available.
 */
public class Activator {

	private static final Converter converter = new Converter();

	public static Converter getConverter() {
		return converter;
	}
}
