package org.solbevo.upnp.classes;

import java.net.URI;

import org.solbevo.upnp.ProtocolDefinition;
import org.solbevo.upnp.misc.IURISource;

/**
 * A media resource (DIDL-Lite res element) of an UPnP object. Numeric values are negative if
 * unknown.
 */
public interface IUPnPResource {

	IURISource getURISource();

	ProtocolDefinition getProtocolInfo();

	long getSize();

	String getDuration();

	long getBitrate();

	long getSampleFrequency();

	long getBitsPerSample();

	int getNrAudioChannels();

	String getResolution();

	long getColorDepth();

	String getProtection();

	URI getImportURI();

	/**
	 * @return the res element of this resource.
	 */
	String toXML();
}
