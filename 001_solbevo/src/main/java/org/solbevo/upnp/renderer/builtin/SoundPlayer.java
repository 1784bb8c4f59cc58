/*
 * Plays a queue of audio streams one after another on Java Sound output lines, on its own thread.
 * addStream opens a URL, detects the audio format, chooses a 16-bit PCM output format and queues
 * an Entry that wraps a converting stream. The run loop takes entries in order and reuses the open
 * line when channels and sample rate match; otherwise it closes that line and opens a new one. It
 * then hands the entry's notificator to a separate NotificationRunner thread and copies bytes to
 * the line until the stream ends. The listAvailableStreams monitor guards the queue and
 * entryCurrent, and lockStream keeps line writes apart from drain, stop and close.
 */
package org.solbevo.upnp.renderer.builtin;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.solbevo.sound.SynchronizedAudioSystem;
import org.solbevo.sound.VoiceFormatTranscodingDefinition;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.misc.SoundUtil;
import org.solbevo.upnp.renderer.MessageException;

class SoundPlayer extends Thread {

	/**
	 * INNER CLASSES
	 **/

	private class Entry {
		/**
		 * Stays null until run assigns it through determineNextLine, and is set back to null by
		 * finishLine.
		 */
		SourceDataLine line = null;
		AudioInputStream stream = null;
		IStreamNotificator notificator = null;
	}

	/**
	 * Runs each notificator's streamChangedToNext while holding LOCK, so addNotificator blocks
	 * until the callbacks already queued have returned.
	 */
	private class NotificationRunner extends Thread {

		/**
		 * Checked only after each wake-up, so giveUp must also notify to end a pending wait.
		 */
		private boolean stop = false;
		private final Object LOCK = new Object();
		private final List<IStreamNotificator> listNotificators = new ArrayList<IStreamNotificator>();

		private NotificationRunner() {
			super("Local player stream change notificator");
			setDaemon(true);
			setPriority(Thread.MAX_PRIORITY);
		}

		public void addNotificator(final IStreamNotificator notificator) {
			if (notificator == null)
				return;
			synchronized (LOCK) {
				listNotificators.add(notificator);
				LOCK.notifyAll();
			}
		}

		public void giveUp() {
			stop = true;
			synchronized (LOCK) {
				LOCK.notifyAll();
			}
		}

		@Override
		public void run() {
			while (!stop) {
				synchronized (LOCK) {
					// Drains every queued notificator in FIFO order before waiting. addNotificator
					// also takes LOCK, so a notificator added just before wait() is still
					// delivered.
					while (!listNotificators.isEmpty()) {
						final IStreamNotificator notificator = listNotificators
								.remove(0);
						notificator.streamChangedToNext();
					}
					try {
						LOCK.wait();
					} catch (final InterruptedException e) {
						BuiltinAudioPlayer.LOG
								.log(Level.FINE,
										"Problem to inform listeners about track change",
										e);
					}
				}
			}
		}
	}

	/**
	 * FIELDS
	 */

	private Entry entryCurrent = null;
	private boolean stop = false;
	private boolean pause = false;
	/**
	 * Queue of prepared entries. Its monitor also guards changes to entryCurrent and carries the
	 * wait/notify between addStream and run.
	 */
	private final List<Entry> listAvailableStreams = new LinkedList<Entry>();
	/**
	 * Line position in ms when the current track began, or -1 with no line. A reused line keeps
	 * counting, so if it reads 12,345,000 µs at track start this holds 12345, and at 15,345,000 µs
	 * the track time is 3000 ms.
	 */
	private long timeMillisTrackStartStream = -1L;
	private NotificationRunner notificationThread = new NotificationRunner();
	private final BuiltinAudioPlayer owner;
	/**
	 * Keeps line.write in processCurrentEntry from running while finishLine drains, stops and
	 * closes that same line.
	 */
	private final Object lockStream = new Object();
	
	static {
		// Runs once when the class is initialized, before any player is constructed.
		SynchronizedAudioSystem
				.getTargetEncodings(VoiceFormatTranscodingDefinition.MICROPHONE_INPUT_FORMAT);
	}

	/**
	 * Starts only the notification thread. The caller must start this playback thread, which is
	 * non-daemon, so a live player keeps the JVM running.
	 */
	public SoundPlayer(final BuiltinAudioPlayer owner) throws Exception{
		super("SoundPlayer");
		this.owner = owner;
		notificationThread.start();
		setDaemon(false);
		setPriority(Thread.MAX_PRIORITY);
	}
	
	/**
	 * LOGIC
	 */

	/**
	 * Opens the audio stream behind the given connection and detects its
	 * audio format.
	 * 
	 * @throws UnsupportedAudioFileException if the audio format is not recognized
	 * @throws IOException if reading from the connection fails
	 */
	private AudioInputStream determineAudioInputStream(
			URLConnection connection, final int timeout) throws UnsupportedAudioFileException, IOException {
		try {
			// A failure is only logged; reads on such a connection may then block without limit.
			connection.setReadTimeout(timeout);
		} catch (final Exception ex){
			BuiltinAudioPlayer.LOG.log(Level.WARNING, "Connection does not honor read timeout, may lead to blocking audio stream", ex);
		}
		InputStream bis = connection.getInputStream();

		// Ensure supporting mark/reset
		final int size = bis.available() > 50000 ? bis.available() : 50000;

		if (!bis.markSupported()) {
			bis = new BufferedInputStream(bis, size);
		}
		/**
		 * Prebuffer data while other streams are still queued
		 */
		try {
			// Only when other streams are still queued: reads ahead up to size-1 bytes, then
			// resets so format detection still starts at byte 0.
			if (bis.markSupported() && !listAvailableStreams.isEmpty()) {
				bis.mark(size - 1);
				bis.read(new byte[size - 1], 0, size - 1);
				bis.reset();
			}
		} catch (final Exception ex){
			// Any read-ahead failure closes the stream and is rethrown as
			// UnsupportedAudioFileException.
			try {
				bis.close();
			} catch (final IOException iEx){
				// ignore
			}
			throw new UnsupportedAudioFileException(ex.getMessage());
		}
		/**
		 * Try to get a audio stream with given parameters
		 */
		try {
			// Each failure path closes bis before propagating, because the caller never receives
			// the stream.
			return SoundUtil.getNonBlockingAudioInputStream(bis, timeout);
		} catch (final UnsupportedAudioFileException ex) {
			bis.close();
			throw ex;
		} catch (final IOException ex) {
			bis.close();
			throw ex;
		} catch (final Exception ex) {
			bis.close();
			throw new IOException(ex);
		}
	}

	@Override
	public void run() {
		try {
			Entry entry = null;
			while (!stop) {
				try {
					// Taking the entry, choosing its line and setting entryCurrent all happen
					// under this lock, so setVolume and finishLine never see a half-updated entry.
					synchronized (listAvailableStreams) {
						if (listAvailableStreams.isEmpty()) {
							// Woken by addStream or clearAvailableStreamList. The continue
							// re-checks stop and emptiness, which also covers spurious wake-ups.
							listAvailableStreams.wait();
							continue;
						}
						entry = listAvailableStreams.remove(0);
						SourceDataLine lineLast = null;
						if (entryCurrent != null) {
							lineLast = entryCurrent.line;
						}
						entry.line = determineNextLine(lineLast,
								entry.stream.getFormat());
						entryCurrent = entry;
						// With no line for the format, the entry is dropped and its notificator is
						// never queued.
						if (entryCurrent.line == null) {
							try {
								entryCurrent.stream.close();
							} catch (final IOException ignore) {
							}
							entryCurrent = null;
							continue;
						}
						timeMillisTrackStartStream = entryCurrent.line
								.getMicrosecondPosition() / 1000;
					}
					if (notificationThread != null)
						notificationThread.addNotificator(entryCurrent.notificator);
					// Runs outside the lock, so addStream can queue the next track during
					// playback.
					processCurrentEntry();
				} catch (Exception ex) {
					// After any failure, the current line is drained and closed so the next entry
					// opens a fresh one.
					finishLine();
					BuiltinAudioPlayer.LOG.log(Level.WARNING, "Problems to play stream", ex);
				}
			}
		} finally {
			// Runs even if the loop ends through an Error, so dispose always follows.
			stop = true; // force stop
			dispose();
		}
	}

	public boolean seek(final long relTimeMilliSecondsValue) {
		// TODO implement seek
		return false;
	}

	public long getTimeMillisInStream() {
		/**
		 * Using local copy, the object could get discarded by another thread
		 * while this method is called, which would lead to a null pointer
		 * exception.
		 */
		final Entry tmp = entryCurrent;
		if (tmp == null)
			return -1;
		final SourceDataLine line = tmp.line;
		if (line == null)
			return -1;
		// Measured from the recorded start, so it gives the time within the current track even on
		// a reused line.
		return (line.getMicrosecondPosition() / 1000) - timeMillisTrackStartStream;
	}

	/**
	 * drain blocks until the buffered audio has played. Lock order is listAvailableStreams, then
	 * lockStream, the same order processCurrentEntry takes.
	 */
	private void finishLine() {
		synchronized (listAvailableStreams) {
			timeMillisTrackStartStream = -1;
			if (entryCurrent == null || entryCurrent.line == null)
				return;
			synchronized (lockStream){
				entryCurrent.line.drain();
				entryCurrent.line.stop();
				entryCurrent.line.close();
			}
			entryCurrent.line = null;
			entryCurrent = null;
		}
	}

	private SourceDataLine determineNextLine(final SourceDataLine lastLine, final AudioFormat targetFormat)
			throws LineUnavailableException, MessageException {
		/**
		 * Determine line for next stream
		 */
		if (lastLine != null) {
			// Only channels and sample rate are compared. A kept line stays open and started, so
			// consecutive tracks play without reopening.
			if (isSame(targetFormat, lastLine.getFormat())) {
				// can keep line
				return lastLine;
			} else {
				// line does not match format -> close it
				finishLine();
			}
		}
		/**
		 * Try to get line to output the sound
		 */
		final SourceDataLine line = (SourceDataLine) SynchronizedAudioSystem.getLine(targetFormat);
		if (line == null) {
			// System is not able to handle this specific sound format
			BuiltinAudioPlayer.LOG.log(Level.WARNING,"Audio system has no line for " + targetFormat);
			return null;
		}

		/**
		 * Start Line and prepared it
		 */
		try {
			// An open failure becomes a MessageException with the localized message; start() is
			// needed before written data is heard.
			line.open();
		} catch (final LineUnavailableException le) {
			throw new MessageException(Messages.SoundPlayer_StartTheLineFailed);
		}
		line.start();

		// Restore volume setting, if possible
		final Integer volume = owner.getVolume();
		// Gain controls belong to each line, so the owner's volume is applied again to every newly
		// opened line.
		if (volume != null)
			setVolume(line, volume);
		return line;
	}

	/**
	 * Prefers MASTER_GAIN, converting dB through SoundUtil, and otherwise uses VOLUME scaled by
	 * its range. With range 0..1 and value 0.5, it returns 50.
	 */
	private Integer getVolume(final DataLine line) {
		if (line == null) return null;
		if (line.isControlSupported(FloatControl.Type.MASTER_GAIN)){
			final FloatControl control = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
			if (control != null){
				return SoundUtil.convertDB2Volume(control.getValue());
			}
		}
		if (line.isControlSupported(FloatControl.Type.VOLUME)){
			final FloatControl control = (FloatControl) line.getControl(FloatControl.Type.VOLUME);
			if (control != null){
				return (int) (100f * control.getValue() / (control.getMaximum() - control.getMinimum()));
			}
		}
		return null;
	}
	
	/**
	 * Reads entryCurrent without the lock, using a local copy as getTimeMillisInStream does.
	 */
	Integer getVolume(){
		Entry tmp = entryCurrent;
		if (tmp == null)
			return null;
		return getVolume(tmp.line);
	}
	
	/**
	 * A gain above the control's maximum leaves the line unchanged and returns false. For VOLUME,
	 * 0 and 100 map exactly to the bounds; value 40 on range 0..1 gives 0.4.
	 */
	private boolean setVolume(final DataLine line, final int value){
		if (line == null) return false;
		if (line.isControlSupported(FloatControl.Type.MASTER_GAIN)){
			final float valueDB = SoundUtil.convertVolume2DB(value);
			final FloatControl control = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
			if (control != null){
				if (valueDB > control.getMaximum()) return false;
				control.setValue(valueDB);
				return true;
			}
		} else if (line.isControlSupported(FloatControl.Type.VOLUME)){
			final FloatControl control = (FloatControl) line.getControl(FloatControl.Type.VOLUME);
			if (control != null){
				if (value == 100) control.setValue(control.getMaximum());
				else if (value == 0) control.setValue(control.getMinimum());
				else {
					final float volume = (control.getMaximum() - control.getMinimum()) * value / 100f;
					control.setValue(volume);
				}
				return true;
			}

		}
		return false;
	}

	/**
	 * Holds the same lock as finishLine, so the line cannot be closed during the call.
	 */
	boolean setVolume(final int value){
		synchronized (listAvailableStreams) {
			if (entryCurrent == null)
				return false;
			return setVolume(entryCurrent.line, value);
		}
	}
	
	private static boolean isSame(final AudioFormat f1, final AudioFormat f2) {
		if (f1.getChannels() != f2.getChannels())
			return false;
		if (f1.getSampleRate() != f2.getSampleRate())
			return false;
		return true;
	}

	boolean isSeekSupported() {
		return false; // TODO: should be implemented
	}

	/**
	 * Copies the stream to the line in 4096-byte chunks until end of stream (-1), stop or an
	 * exception. entryCurrent is re-read on each pass, so clearing it ends the loop.
	 */
	private void processCurrentEntry() {
		if (entryCurrent == null || entryCurrent.stream == null)
			return;
		final Entry entryPlaying = entryCurrent;
		int nBytesRead = 0;
		final byte[] data = new byte[4096];
		while (nBytesRead != -1 && !stop) {
			SourceDataLine currentLine = null;
			AudioInputStream currentStream = null;
			if (entryCurrent != null) {
				currentLine = entryCurrent.line;
				currentStream = entryCurrent.stream;
			}

			// Pausing stops the line but keeps its buffer, polls every 500 ms, then restarts the
			// line.
			if (pause) {
				if (currentLine != null)
					currentLine.stop();
				// Sleep while pause equals true
				while (pause && !stop) {
					try {
						sleep(500);
					} catch (final InterruptedException ignore) {
					}
				}
				if (currentLine != null)
					currentLine.start(); // Continuing playing
				continue;
			}

			try {
				if (currentStream == null)
					break;
				// A read may return 0, so only positive counts are written. write blocks while the
				// line buffer is full, which paces the loop at playback speed.
				nBytesRead = currentStream.read(data, 0, data.length);
				if (currentLine == null)
					break;

				// Write if any bytes read
				if (nBytesRead > 0){
					synchronized (lockStream){
						currentLine.write(data, 0, nBytesRead);
					}
				}
			} catch (final Exception e) {
				BuiltinAudioPlayer.LOG.log(Level.WARNING, "Problems to write sound data", e);
				break;
			}
		}
		// free stream data
		try {
			// Closes the stream this call started with, even if entryCurrent has changed. The line
			// stays open for reuse by the next entry.
			synchronized (listAvailableStreams) {
				entryPlaying.stream.close();
			}
		} catch (final IOException ignore) {
		}
	}

	public void pause(final boolean flag) {
		// Polled by the playback loop, so it takes effect within about 500 ms.
		pause = flag;
	}

	public boolean isPaused() {
		return pause;
	}

	/**
	 * Synchronized, so the finally block in run and shutdown do not interleave. A second call
	 * finds notificationThread already null.
	 */
	private synchronized void dispose() {
		if (this.notificationThread != null)
			this.notificationThread.giveUp();
		this.notificationThread = null;
		clearAvailableStreamList();
		finishLine();
	}

	/**
	 * Repeated calls return at once. pause(false) frees a paused loop so it can see stop.
	 */
	public void shutdown() {
		if (stop)
			return;
		stop = true;
		pause(false); // Release a paused playback loop
		dispose();
	}

	DataLine getLine() {
		/**
		 * Using local copy, the object could get discarded by another thread while this method is called, which would lead
		 * to a null pointer exception.
		 */
		final Entry tmp = entryCurrent;
		if (tmp == null)
			return null;
		return tmp.line;
	}

	/**
	 * Closes every queued stream, and notifyAll wakes run so it re-checks stop.
	 */
	void clearAvailableStreamList() {
		synchronized (listAvailableStreams) {
			for (final Entry e : listAvailableStreams) {
				try {
					e.stream.close();
				} catch (final IOException ignore) {
				}
			}
			listAvailableStreams.clear();
			listAvailableStreams.notifyAll();
		}
	}

	/**
	 * Returns false for a null URL, a stopped player, no matching output format or no conversion;
	 * connection and detection errors are thrown.
	 */
	public boolean addStream(final URL url,
			final IStreamNotificator notificator, final int timeout) throws UnsupportedAudioFileException, IOException {
		if (url == null)
			return false; // Bad argument
		if (stop)
			return false; // Instance has been stopped
		synchronized (listAvailableStreams) {
			// Opened under the lock, so the prebuffer check in determineAudioInputStream sees the
			// same queue contents.
			final URLConnection connection = url.openConnection();
			// get audio stream in transcodable format
			final AudioInputStream ain = determineAudioInputStream(connection, timeout);
			if (ain == null)
				return false;

			final AudioFormat srcFormat = ain.getFormat();
			final AudioFormat targetFormat = determineMatchingOutputFormat(srcFormat);
			if (targetFormat == null) {
				ain.close();
				return false;
			}
			final AudioInputStream cin = SynchronizedAudioSystem
					.getAudioInputStream(targetFormat, ain);
			if (cin == null) {
				BuiltinAudioPlayer.LOG.log(Level.WARNING,
						"Unsupported audio format (no audio conversion available): "
								+ srcFormat);
				ain.close();
				return false;
			}
			final Entry entry = new Entry();
			entry.stream = cin;
			entry.notificator = notificator;
			listAvailableStreams.add(entry);
			listAvailableStreams.notifyAll();
			return true;
		}
	}

	/**
	 * Tries four 16-bit PCM formats in order: source channels little-endian, source channels
	 * big-endian, stereo, then mono. Frame size is channels×2 bytes, so 44100 Hz stereo gives a
	 * 4-byte frame at 44100 frames/s.
	 */
	private static AudioFormat determineMatchingOutputFormat(
			final AudioFormat srcFormat) {
		AudioFormat tstFormat = new AudioFormat(
				SynchronizedAudioSystem.DEFAULT_ENCODING,
				srcFormat.getSampleRate(), 16, srcFormat.getChannels(),
				srcFormat.getChannels() * 2, srcFormat.getSampleRate(), false);
		if (SynchronizedAudioSystem.isConversionSupported(tstFormat, srcFormat))
			return tstFormat;

		tstFormat = new AudioFormat(SynchronizedAudioSystem.DEFAULT_ENCODING,
				srcFormat.getSampleRate(), 16, srcFormat.getChannels(),
				srcFormat.getChannels() * 2, srcFormat.getSampleRate(), true);
		if (SynchronizedAudioSystem.isConversionSupported(tstFormat, srcFormat))
			return tstFormat;

		tstFormat = new AudioFormat(SynchronizedAudioSystem.DEFAULT_ENCODING,
				srcFormat.getSampleRate(), 16, 2, 4, srcFormat
						.getSampleRate(), false);
		if (SynchronizedAudioSystem.isConversionSupported(tstFormat, srcFormat))
			return tstFormat;

		tstFormat = new AudioFormat(SynchronizedAudioSystem.DEFAULT_ENCODING,
				srcFormat.getSampleRate(), 16, 1, 2, srcFormat
						.getSampleRate(), false);
		if (SynchronizedAudioSystem.isConversionSupported(tstFormat, srcFormat))
			return tstFormat;

		BuiltinAudioPlayer.LOG.log(Level.WARNING,
				"Couldn't find matching output format for audio format "
						+ srcFormat);
		return null;
	}
}
