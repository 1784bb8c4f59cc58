/*
 * Holds one transport stream's id, an integer named second, and the descriptors attached to the
 * stream; descriptors are added only from within the package, while reading is public.
 */
package org.solbevo.satip.dvb;

import java.util.Collection;
import java.util.LinkedList;

/**
 * DVB-SI definition of a single transport stream.
 *
 */
public class TransportStreamDefinition
{
	private final int transportStreamId;
	private final int second;
	private final Collection<IDescriptor> streamDescriptors;
	
	public TransportStreamDefinition(int transportStreamId, int second)
	{
		this.transportStreamId = transportStreamId;
		this.second = second;
		streamDescriptors = new LinkedList<>();
	}

	/**
	 * A null descriptor is dropped silently, so this method never adds a null entry.
	 */
	void addStreamDescriptor(IDescriptor descriptor)
	{
		if( descriptor == null )
			return;
		
		streamDescriptors.add(descriptor);
	}
	
	/**
	 * Returns the internal list itself, so callers see later additions and can also change it.
	 */
	public Collection<IDescriptor> getStreamDescriptors()
	{
		return streamDescriptors;
	}
	
	public int getTransportStreamId()
	{
		return transportStreamId;
	}
	
	public int getSecond()
	{
		return second;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("TransportStreamDefinition [transportStreamId=");
		builder.append(Integer.toString(transportStreamId));
		// The id is printed in decimal and hexadecimal, e.g. 4660 appears as "4660 (0x1234)".
		builder.append(" (0x").append(Integer.toHexString(transportStreamId));
		builder.append("), second=");
		builder.append(second);
		if( streamDescriptors != null )
		{
			builder.append(", streamDescriptors=");
			builder.append(streamDescriptors);
		}
		builder.append("]");
		
		return builder.toString();
	}


}
