package org.solbevo.upnp.classes.impl;

import java.net.URI;

import org.solbevo.upnp.ProtocolDefinition;
import org.solbevo.upnp.misc.IURISource;

/**
 * A 'stream' resource represents a resource which can be streamed within a
 * UPnP system.
 *
 */
public class StreamResource extends AbstractResource {

	private final ProtocolDefinition protocolInfo;
	private final IURISource uriSource;

	/**
	 * Creates a stream resource object based on the given URI source and
	 * protocol definition.
	 *
	 * @param uriSource source of the resource URI, not null
	 * @param protocol the protocol info, not null
	 * @throws IllegalArgumentException if one of the arguments is missing
	 */
	public StreamResource(IURISource uriSource, ProtocolDefinition protocol)
			throws IllegalArgumentException
	{
		// Both arguments are checked before construction completes, so a missing one aborts it
		// with IllegalArgumentException.
		if (uriSource == null)
			throw new IllegalArgumentException("uri source missing");
		this.uriSource = uriSource;

		if (protocol == null)
			throw new IllegalArgumentException("protocol definition missing");
		this.protocolInfo = protocol;
	}

	@Override
	public final IURISource getURISource()
	{
		return uriSource;
	}

	@Override
	public long getSize()
	{
		// A stream has no fixed metadata: every numeric getter returns -1 for unknown and every
		// string getter returns null.
		return -1;
	}

	@Override
	public String getDuration()
	{
		return null;
	}

	@Override
	public long getBitrate()
	{
		return -1;
	}

	@Override
	public long getSampleFrequency()
	{
		return -1;
	}

	@Override
	public long getBitsPerSample()
	{
		return -1;
	}

	@Override
	public int getNrAudioChannels()
	{
		return -1;
	}

	@Override
	public String getResolution()
	{
		return null;
	}

	@Override
	public long getColorDepth()
	{
		return -1;
	}

	@Override
	public final ProtocolDefinition getProtocolInfo()
	{
		return protocolInfo;
	}

	@Override
	protected boolean isVBR()
	{
		// Always reported as not variable bitrate.
		return false;
	}

	@Override
	public String getProtection()
	{
		return null;
	}

	@Override
	public URI getImportURI()
	{
		return null;
	}
}
