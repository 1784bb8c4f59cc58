/*
 * Decodes one complete bouquet section into bouquet-level descriptors and a list of transport
 * stream entries, each holding its own descriptors. processSection lets the base class check
 * completeness and the CRC, then walks two loops whose 12-bit lengths count bytes, ending each
 * loop when the parser's buffer index reaches its end. Descriptors come from the inherited
 * parseDescriptor, and addDescriptor drops the null results.
 */
package org.solbevo.satip.dvb;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;

public class BATSection extends AbstractSection {

	private final int BouquetId;
	private final Collection<IDescriptor> descriptorsBouquet = new LinkedList<IDescriptor>();
	private final Collection<TransportStreamDefinition> streamDefinitions = new LinkedList<TransportStreamDefinition>();

	public BATSection(final int BouquetId,
			final int sectionIndex, final int payloadLength) {
		super(sectionIndex, payloadLength);
		this.BouquetId = BouquetId;
	}

	void addDescriptor(IDescriptor descriptor) {
		if (descriptor == null) {
			return;
		}
		descriptorsBouquet.add(descriptor);
	}

	@Override
	public void processSection() throws IOException {
		initializeParserWithPayload();
		/* reserved */ getBits(4);
		// The length counts descriptor bytes, not descriptors; zero skips the loop.
		int BouquetDescriptorsLength=(int) getBits(12);
		int indexStart=getBufferIndex();
		while (getBufferIndex()<indexStart+BouquetDescriptorsLength) {
			IDescriptor descriptor = parseDescriptor();
			addDescriptor(descriptor);
		}
		/* reserved */ getBits(4);
		int TransportStreamLoopLength=(int) getBits(12);
		indexStart=getBufferIndex();
		while (getBufferIndex()<indexStart+TransportStreamLoopLength) {
			// Each entry holds two words of ids, 4 reserved bits, a 12-bit descriptor length and
			// then that many bytes of descriptors.
			final int TransportStreamId = getWord();
			final int OriginalNetworkId = getWord();
			TransportStreamDefinition sd = new TransportStreamDefinition(
					TransportStreamId, OriginalNetworkId);
		/* reserved */ getBits(4);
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

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("BATSection [BouquetId=");
		builder.append(BouquetId);
		builder.append(", ");
		if (descriptorsBouquet != null) {
			builder.append("descriptorsBouquet=");
			builder.append(descriptorsBouquet);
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
		builder.append("]");
		return builder.toString();
	}

}
