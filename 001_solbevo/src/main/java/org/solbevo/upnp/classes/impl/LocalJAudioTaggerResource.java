/*
 * Describes a local audio file as a UPnP resource, deriving its fields once in the constructor
 * from two readers. Java Sound's file format supplies byte length, channels, sample rate and a
 * precise duration. The tagger's audio header supplies bitrate, whole-second track length and the
 * VBR flag. Where both give a value, the Java Sound one is applied later and wins; only isVBR and
 * getURISource go back to the file after construction.
 */
package org.solbevo.upnp.classes.impl;

import java.io.File;
import java.net.URI;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioHeader;
import org.solbevo.sound.SynchronizedAudioSystem;
import org.solbevo.upnp.ProtocolDefinition;
import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.misc.IURISource;

/**
 * Implementation of a resource using the JAudio Tagger.
 */
public class LocalJAudioTaggerResource extends AbstractResource {

	private final AudioFile mediaFile;
	private final ProtocolDefinition protocolInfo;
	private final int length;
	private final int noChannels;
	private String duration = null;
	private long bitrate = -1;
	private long sampleRate = -1;

	/**
	 * Create a new resources based on the given mediaFile.
	 * 
	 * @param mediaFile
	 *            mediaFile describing the resources
	 * @throws NullPointerException
	 *             if given mediaFile was <code>null</code>
	 * @throws RuntimeException
	 *             if resources is invalid
	 */
	public LocalJAudioTaggerResource(AudioFile mediaFile)
			throws RuntimeException {
		super();
		this.mediaFile = mediaFile;
		File file = mediaFile.getFile();
		
		// The protocol is chosen by extension alone; anything not ending in .flac, .ogg, .m4a or
		// .m4p, for example song.wav, is reported as MPEG audio.
		String fileName = file.getName().toLowerCase();
		if (fileName.endsWith(".flac"))
		{
			this.protocolInfo = ProtocolDefinition.PROTOCOL_FLAC_AUDIO;
		}
		else if (fileName.endsWith(".ogg"))
		{
			this.protocolInfo = ProtocolDefinition.PROTOCOL_OGG_AUDIO;
		}
		else if (fileName.endsWith(".m4a") || fileName.endsWith(".m4p"))
		{
			this.protocolInfo = ProtocolDefinition.PROTOCOL_MP4_AUDIO;
		}
		else
		{
			this.protocolInfo = ProtocolDefinition.PROTOCOL_MPEG_AUDIO;
		}

		try {
			// FIXME express defaults if this fails
			AudioFileFormat formatFile = SynchronizedAudioSystem
					.getAudioFileFormat(file);
			this.length = formatFile.getByteLength();
			AudioFormat formatAudio = formatFile.getFormat();
			AudioHeader header = mediaFile.getAudioHeader();
			// The header reports kilobits per second, so 320 becomes 320000; a Java Sound bitrate
			// found below replaces it.
			bitrate = header.getBitRateAsNumber() * 1000L;

			this.noChannels = formatAudio.getChannels();
			// set duration
			duration = UPnPUtil.convertTimeMillisToString(
					header.getTrackLength() * 1000, true);

			// special format
			if (formatFile.properties() != null) {
				// this is more precise
				Number durationNumber = (Number) formatFile.properties().get(
						"duration"); //$NON-NLS-1$
				if (durationNumber != null) {

					// The Java Sound duration property is in microseconds, so dividing by 1000
					// gives milliseconds, e.g. 245300000 becomes 245300, replacing the coarser
					// whole-second header value.
					this.duration = UPnPUtil.convertTimeMillisToString(
							durationNumber.longValue() / 1000, true);
				}
			}
			if (formatAudio.properties() != null) {
				// The sample rate is set only when the format carries properties, otherwise it
				// stays -1; the float is truncated, so 44100.0 gives 44100.
				this.sampleRate = (long) formatAudio.getSampleRate();

				Number bitrate = (Number) formatAudio.properties().get(
						"bitrate"); //$NON-NLS-1$
				if (bitrate != null) {
					this.bitrate = bitrate.longValue();
				}
			}
		} catch (RuntimeException e) {
			// Unchecked exceptions pass through unchanged, while checked ones are wrapped, so the
			// constructor only ever throws RuntimeException and no partly built resource is
			// returned.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected boolean isVBR() {
		// Reads the header on every call instead of keeping the flag from construction.
		return this.mediaFile.getAudioHeader().isVariableBitRate();
	}

	@Override
	public long getBitrate() {
		return this.bitrate;
	}

	@Override
	public long getBitsPerSample() {
		return -1;
	}

	@Override
	public long getColorDepth() {

		return -1;
	}
	@Override
	public String getDuration() {
		return this.duration;
	}

	@Override
	public URI getImportURI() {
		// we don't support this
		return null;
	}

	@Override
	public int getNrAudioChannels() {
		return this.noChannels;
	}

	@Override
	public String getProtection() {
		// we don't support this
		return null;
	}

	@Override
	public ProtocolDefinition getProtocolInfo() {
		return protocolInfo;
	}

	@Override
	public String getResolution() {
		return null;
	}

	@Override
	public long getSampleFrequency() {
		return this.sampleRate;
	}

	@Override
	public long getSize() {
		return this.length;
	}

	File getFile() {
		return mediaFile.getFile();
	}

	@Override
	public IURISource getURISource() {
		// Gives null when the audio file has no backing file; otherwise a new source object is
		// made on each call.
		if (getFile() == null) {
			return null;
		}
		return new FileURISource(getFile());
	}

}
