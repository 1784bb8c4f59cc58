package org.solbevo.sound;

import javax.sound.sampled.AudioFormat;

/**
 * Audio formats used for voice.
 */
public class VoiceFormatTranscodingDefinition {

	/** Microphone capture: 16 kHz, 16 bit signed, mono, little endian. */
	public static final AudioFormat MICROPHONE_INPUT_FORMAT = new AudioFormat(16000f, 16, 1, true, false);

}
