/*
 * Decodes one complete network section into network-level descriptors and a list of transport
 * stream entries, each holding its own descriptors. processSection lets the base class check
 * completeness and the CRC, then reads two byte-counted loops with 12-bit lengths, stopping each
 * loop when the parser's buffer index reaches start plus length. Null descriptors are kept out of
 * the network list by addDescriptor, and the parsed entries are read back through
 * getStreamDefinitions.
 */
package org.solbevo.satip.dvb;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;

public class NITSection extends AbstractSection {

	private final int networkId;
	private final Collection<IDescriptor> descriptorsNetwork = new LinkedList<IDescriptor>();
	private final Collection<TransportStreamDefinition> streamDefinitions = new LinkedList<TransportStreamDefinition>();

	public NITSection(final int networkId,
			final int sectionIndex, final int payloadLength) {
		super(sectionIndex, payloadLength);
		this.networkId = networkId;
	}

	void addDescriptor(IDescriptor descriptor) {
		if (descriptor == null) {
			return;
		}
		descriptorsNetwork.add(descriptor);
	}

	@Override
	public void processSection() throws IOException {
		initializeParserWithPayload();
		/* reserved_future_use */ getBits(4);
		// Byte count of the network descriptors that follow; zero skips the loop.
		int NetworkDescriptorsLength=(int) getBits(12);
		int indexStart=getBufferIndex();
		while (getBufferIndex()<indexStart+NetworkDescriptorsLength) {
			IDescriptor descriptor = parseDescriptor();
			addDescriptor(descriptor);
		}
		/* reserved_future_use */ getBits(4);
		int TransportStreamLoopLength=(int) getBits(12);
		indexStart=getBufferIndex();
		// Example: a loop length of 12 with one entry whose descriptor length is 6 spans 2+2+2+6
		// bytes, assuming words of two bytes, and the loop then ends.
		while (getBufferIndex()<indexStart+TransportStreamLoopLength) {
			final int TransportStreamId = getWord();
			final int OriginalNetworkId = getWord();
			TransportStreamDefinition sd = new TransportStreamDefinition(
					TransportStreamId, OriginalNetworkId);
		/* reserved_future_use */ getBits(4);
			int TransportDescriptorsLength=(int) getBits(12);
			int endIndex=getBufferIndex()+TransportDescriptorsLength;
			while (getBufferIndex()<endIndex) {
				IDescriptor descriptor = parseDescriptor();
				sd.addStreamDescriptor(descriptor);
			}
			streamDefinitions.add(sd);
		}
		/* CRC32 */ getLongWord();
	}

	/**
	 * Returns the list field itself, not a copy, so callers see and can change this section's
	 * entries.
	 */
	public Collection<TransportStreamDefinition> getStreamDefinitions() {
		return streamDefinitions;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("NITSection [");
		builder.append("networkId=");
		builder.append(networkId);
		builder.append(", ");
		if (descriptorsNetwork != null) {
			builder.append("descriptorsNetwork=");
			builder.append(descriptorsNetwork);
			builder.append(", ");
		}
		if (streamDefinitions != null) {
			builder.append("streamDefinitions=");
			builder.append(streamDefinitions);
			builder.append(", ");
		}
		builder.append("getTableId()=");
		builder.append(getTableId());
		builder.append(", getLastSectionNumber()=");
		builder.append(getLastSectionNumber());
		builder.append(", isCurrentNextIndicator()=");
		builder.append(isCurrentNextIndicator());
		builder.append(", getVersion()=");
		builder.append(getVersion());
		builder.append(", getSectionIndex()=");
		builder.append(getSectionIndex());
		builder.append(", getSectionDataLength()=");
		builder.append(getSectionDataLength());
		// Shows whether all payload bytes arrived, which helps when printing a section before
		// processSection.
		builder.append(", isSectionComplete()=");
		builder.append(isSectionComplete());
		builder.append("]");
		return builder.toString();
	}

}
