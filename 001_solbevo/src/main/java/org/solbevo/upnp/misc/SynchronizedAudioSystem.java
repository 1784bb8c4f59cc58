package org.solbevo.upnp.misc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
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
