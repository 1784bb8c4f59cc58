package org.solbevo.upnp.classes.impl;

import java.net.URI;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.solbevo.upnp.ProtocolDefinition;
import org.solbevo.upnp.misc.IURISource;

/**
 * Local audio stream resource
 * 
 */
public class LocalAudioStreamResource extends LocalGenericStreamResource {

	/**
	 * Creates resource object for stream provided by local device
	 * @param uriSource source of the stream
	 * @param audioFormat audio format of the stream
	 * @throws UnsupportedAudioFileException exception if audio stream type cannot be matched to an UPnP Audio protocol
	 */
	public LocalAudioStreamResource(IURISource uriSource, AudioFormat audioFormat) throws UnsupportedAudioFileException {
		// The protocol is resolved statically before the superclass runs. An unsupported stream
		// throws here, so no resource object is created.
		super(uriSource, determineProtocol(uriSource.getURI(), audioFormat));
		
		setNrAudioChannels(audioFormat.getChannels());
		// The fraction is truncated: 44100.0f gives 44100. An unspecified rate (-1) stays -1.
		setSampleFrequency((long)audioFormat.getSampleRate());
		
		
		// Bitrate and vbr are optional format properties. Each is set only when present, and the
		// casts assume Number and Boolean values.
		if (audioFormat.properties() != null) {
			Number bitrateNumber = (Number)audioFormat.properties().get("bitrate");
			
			if (bitrateNumber != null)
				setBitrate(bitrateNumber.longValue());
			
			Boolean vbr = (Boolean)audioFormat.properties().get("vbr");
			if (vbr != null)
				setVbr(vbr);
		}
	}
	
	
	private static ProtocolDefinition determineProtocol(URI streamURI, AudioFormat audioFormat) throws UnsupportedAudioFileException {
		String encodingName = audioFormat.getEncoding().toString();
		// Only MPEG1L3, VORBIS and FLAC over an "http" scheme (any case) are accepted. Every other
		// encoding or scheme throws.
		if (encodingName.equals("MPEG1L3")) {
			if (streamURI.getScheme().equalsIgnoreCase("http"))
				return ProtocolDefinition.PROTOCOL_MPEG_AUDIO;

			throw new UnsupportedAudioFileException("Not supported");
			
		} else if (encodingName.equals("VORBIS")) {
			if (streamURI.getScheme().equalsIgnoreCase("http"))
				return ProtocolDefinition.PROTOCOL_OGG_AUDIO;

			throw new UnsupportedAudioFileException("Not supported");
		} else if (encodingName.equals("FLAC")) {
			if (streamURI.getScheme().equalsIgnoreCase("http"))
				return ProtocolDefinition.PROTOCOL_FLAC_AUDIO;

			throw new UnsupportedAudioFileException("Not supported");
		}
		
		throw new UnsupportedAudioFileException("Not supported");
	}
}
