package org.solbevo.sound;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Helper class for thread save access to the {@link AudioSystem}. Calls that
 * use the same kind of audio providers are serialized by a common lock.
 */
public class SynchronizedAudioSystem {
	/**
	 * One lock per kind of provider: file readers, format converters and lines. Calls of different
	 * kinds can run in parallel, while calls of the same kind wait for each other. These fields
	 * are never reassigned.
	 */
	private static Object LOCK_AUDIOFILEREADERS = new Object();
	private static Object LOCK_FORMATCONVERSIONPROVIDERS = new Object();
	private static Object LOCK_LINES = new Object();

	/** Encoding of the PCM data written to the output lines. */
	public static final AudioFormat.Encoding DEFAULT_ENCODING = AudioFormat.Encoding.PCM_SIGNED;

	/**
	 * Mixer name of the output line to use; null or empty uses the system default line.
	 */
	private static String preferredOutputLineName = null;

	public static String getPreferredOutputLineName() {
		return preferredOutputLineName;
	}

	public static void setPreferredOutputLineName(String name) {
		preferredOutputLineName = name;
	}

	/**
	 * Lists the mixers offering an output (source data) line.
	 * @return mixer name to its first output line description, in the order of the audio system
	 */
	public static Map<String, Line.Info> determineAvailableOutputLines() {
		Map<String, Line.Info> lines = new LinkedHashMap<String, Line.Info>();
		synchronized (LOCK_LINES) {
			for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
				for (Line.Info lineInfo : AudioSystem.getMixer(mixerInfo).getSourceLineInfo()) {
					if (SourceDataLine.class.isAssignableFrom(lineInfo.getLineClass())
							&& !lines.containsKey(mixerInfo.getName())) {
						lines.put(mixerInfo.getName(), lineInfo);
					}
				}
			}
		}
		return lines;
	}

	/**
	 * Obtains an output line for the format, from the preferred mixer if it is present and
	 * supports the format, else from the system default.
	 * @param format format of the data to be written to the line
	 * @return the (not yet opened) <code>SourceDataLine</code> or null, if no line supports the format
	 * @throws LineUnavailableException
	 */
	public static Line getLine(AudioFormat format) throws LineUnavailableException {
		DataLine.Info lineInfo = new DataLine.Info(SourceDataLine.class, format);
		synchronized (LOCK_LINES) {
			if (preferredOutputLineName != null && !preferredOutputLineName.isEmpty()) {
				for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
					Mixer mixer = AudioSystem.getMixer(mixerInfo);
					if (preferredOutputLineName.equals(mixerInfo.getName()) && mixer.isLineSupported(lineInfo)) {
						return mixer.getLine(lineInfo);
					}
				}
			}
			if (!AudioSystem.isLineSupported(lineInfo)) {
				return null;
			}
			return getLine(lineInfo);
		}
	}
	
	/**
	 * Obtains an audio file format object that describes the format of the specified File.
	 * Wrapper for {@link AudioSystem#getAudioFileFormat(File)}
	 * @param file File object from which file format information should be extracted.
	 * @return the audio file format
	 * @throws IOException 
	 * @throws UnsupportedAudioFileException 
	 */
	public static AudioFileFormat getAudioFileFormat(File file) throws UnsupportedAudioFileException, IOException {
		// Shares the file-reader lock with getAudioInputStream(InputStream), since both go through
		// the installed file readers.
		synchronized (LOCK_AUDIOFILEREADERS) {
			return AudioSystem.getAudioFileFormat(file);
		}
	}

	/**
	 * Obtains an audio input stream from the provided InputStream.
	 * Wrapper for {@link AudioSystem#getAudioInputStream(InputStream)}
	 * @param inputStream audio input stream from which the <code>AudioInputStream</code> is constructed.
	 * @return AudioInputStream
	 * @throws UnsupportedAudioFileException
	 * @throws IOException
	 */
	public static AudioInputStream getAudioInputStream(InputStream inputStream) throws UnsupportedAudioFileException, IOException {
		// The lock is held for the whole parse, which reads from the stream. Other file-reader
		// calls wait for as long as a slow stream takes.
		synchronized (LOCK_AUDIOFILEREADERS) {
			return AudioSystem.getAudioInputStream(inputStream);
		}
	}
	
	/**
	 * Obtains an audio input stream of the indicated format, by converting the
	 * provided audio input stream.
	 * Wrapper for {@link AudioSystem#getAudioInputStream(AudioFormat, AudioInputStream)}
	 * @param targetFormat desired audio format of the stream that will be returned
	 * @param sourceStream stream from which data will be read
	 * @return the converted stream
	 */
	public static AudioInputStream getAudioInputStream(AudioFormat targetFormat, AudioInputStream sourceStream)
	{
		// Conversion calls share one lock, which does not block file-reader or line calls.
		synchronized (LOCK_FORMATCONVERSIONPROVIDERS) {
			return AudioSystem.getAudioInputStream(targetFormat, sourceStream);
		}
	}
	
	/**
	 * Obtains the encodings that the system can obtain from an audio input stream with the
	 * specified encoding using the set of installed format converters.
	 * Wrapper for {@link AudioSystem#getTargetEncodings(AudioFormat)}
	 * @param sourceFormat format of the incoming audio data.
	 * @return the target encodings
	 */
	public static AudioFormat.Encoding[] getTargetEncodings(AudioFormat sourceFormat) {
		synchronized (LOCK_FORMATCONVERSIONPROVIDERS) {
			return AudioSystem.getTargetEncodings(sourceFormat);
		}
	}

	/**
	 * Indicates whether an audio input stream of the targeted format can be
	 * obtained from an audio input stream of the source format.
	 * Wrapper for {@link AudioSystem#isConversionSupported(AudioFormat, AudioFormat)}
	 * @param targetFormat format in which the new audio input stream should be
	 * @param sourceFormat
	 * @return true if the conversion is supported
	 */
	public static boolean isConversionSupported(AudioFormat targetFormat, AudioFormat sourceFormat) {
		synchronized (LOCK_FORMATCONVERSIONPROVIDERS) {
			return AudioSystem.isConversionSupported(targetFormat, sourceFormat);
		}
	}
	
	/**
	 * Obtains a line that matches the description in the specified Line.Info object.
	 * Wrapper for {@link AudioSystem#getLine(javax.sound.sampled.Line.Info)}
	 * @param lineInfo LineInfo description of the desired line
	 * @return the line
	 * @throws LineUnavailableException
	 */
	public static Line getLine(Line.Info lineInfo) throws LineUnavailableException {
		// Line lookup has its own lock, so getting a line does not wait for stream parsing or
		// conversion.
		synchronized (LOCK_LINES) {
			return AudioSystem.getLine(lineInfo);
		}
	}
}
