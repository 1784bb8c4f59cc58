package org.solbevo.upnp.misc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.solbevo.upnp.Messages;
import org.solbevo.upnp.renderer.TimeoutException;

/**
 * Sound support util.
 */
public class SoundUtil {

	/**
	 * Creates an AudioStream that allows support for comunication with streams
	 * that block during every read operation and performs the operation in a
	 * separate thread. Will not wait longer than <code>lWaitDuration</code>
	 * for the method to return.
	 * 
	 * @param is
	 *            input stream
	 * @param lWaitDuration
	 *            wait duration in milliseconds
	 * @return the audio stream
	 * @throws UnsupportedAudioFileException
	 *             if the input stream is not supported
	 * @throws IOException
	 *             if i/o fails
	 */
	public static AudioInputStream getNonBlockingAudioInputStream(
			InputStream is, long lWaitDuration)
			throws UnsupportedAudioFileException, IOException {
		if (is == null) {
			return null;
		}

		final AudioStreamThread thread = new AudioStreamThread(is);
		// The caller holds the stream's lock before starting the worker, and the worker takes the
		// same lock first. Its notify therefore cannot come before wait() has begun.
		synchronized (is) {
			thread.start();

			try {
				// Returns after lWaitDuration ms or on the worker's notify, whichever comes first.
				// A value of 0 waits without limit.
				is.wait(lWaitDuration);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return thread.getAudioInputStream();
	}

	/**
	 * Private service to convert a input stream to a audio input stream in a
	 * separate thread.
	 */
	private static class AudioStreamThread extends Thread {
		private final InputStream is;
		private final Object externalLock;
		private AudioInputStream audioStream = null;
		private Exception ex = null;

		/**
		 * Constructor.
		 * 
		 * @param is
		 *            source
		 */
		AudioStreamThread(InputStream is) {
			super("Determine AudioStream with timeout");
			setDaemon(true);
			setPriority(Thread.MIN_PRIORITY);

			// The caller's stream serves as the shared lock. Reading goes through a buffer because
			// the audio file readers need mark and reset.
			externalLock = is;
			this.is = new BufferedInputStream(is);
		}

		/** Do the operation. */
		public void run() {
			synchronized (externalLock) {
				// wait until the starting thread has begun waiting
			}

			try {
				audioStream = org.solbevo.sound.SynchronizedAudioSystem
						.getAudioInputStream(is);
			} catch (UnsupportedAudioFileException ex) {
				this.ex = ex;
				this.audioStream = null;
			} catch (IOException ex) {
				this.ex = ex;
				this.audioStream = null;
			} catch (Exception ex) {
				this.ex = ex;
				this.audioStream = null;
			}

			// notify waiting thread
			synchronized (externalLock) {
				externalLock.notifyAll();
			}
		}

		/**
		 * Access the audio stream. If necessary throws the same exceptions as
		 * {@link AudioSystem#getAudioInputStream(InputStream)}. Additionally
		 * throws timeout on slow streams.
		 * 
		 * @return audio stream
		 * @throws UnsupportedAudioFileException
		 *             if stream is not supported
		 * @throws IOException
		 *             if i/o fails
		 */
		public AudioInputStream getAudioInputStream()
				throws UnsupportedAudioFileException, IOException {
			// Without a stream or a stored exception, a TimeoutException is thrown.
			if (audioStream != null) {
				return audioStream;
			}
			if (ex != null) {
				if (ex instanceof UnsupportedAudioFileException) {
					throw (UnsupportedAudioFileException) ex;
				}
				if (ex instanceof IOException) {
					throw (IOException) ex;
				}
				if (ex instanceof RuntimeException) {
					throw (RuntimeException) ex;
				}
			}
			throw new TimeoutException(Messages.SoundUtil_GetAudioStreamTooSlow);
		}
	};

	/**
	 * Converts the volume. Accepts Integers indicating a volume determined in
	 * percent and outputs a value in dB.
	 * 
	 * @param vol
	 *            the volume to convert [0%,100%] are allowed
	 * @return the volume in dB
	 */
	public static float convertVolume2DB(int vol) {
		// Input is clamped to 0..100. For example, 50% gives 20*log10(0.5) ≈ -6.02 dB, 100% gives
		// 0 dB and 0% gives negative infinity.
		if (vol < 0) {
			vol = 0;
		}
		if (vol > 100) {
			vol = 100;
		}

		double val = vol / 100d;
		double rc = 20f * (Math.log(val) / Math.log(10));
		return (float) rc;
	}
	
	/**
	 * Converts the volume. Accepts float values presented in dB
     * and translates them into an integer in the range
     * <code>[0%,100%]</code>.
	 *  
	 * @param db
	 * @return volume determined in percent
	 */
	public static int convertDB2Volume(float db) {
         // Inverse of convertVolume2DB: -6 dB gives 10^(-0.3) ≈ 0.501, which rounds to 50 (rounding,
         // as the float dB value brings back e.g. 1.99999 for 2%). Negative infinity maps to 0, and
         // positive values clamp to 100.
         double intensity = Math.pow(10.0, db/20.0);
         int ret= (int)Math.round(intensity * 100.0);
         if(ret>100)ret= 100;
         if(ret<0)ret= 0;
		 return ret;
	}
}
