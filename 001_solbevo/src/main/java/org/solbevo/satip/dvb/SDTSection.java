/*
 * Parses an SDT section payload into ServiceDefinition objects, one per service entry.
 * processSection reads entries until only the four trailing CRC bytes remain, then consumes the
 * CRC without checking it. Each entry passes a service id, the EIT schedule and present/following
 * flags, a 3-bit running status and a free CA flag to the ServiceDefinition constructor. A
 * descriptor loop follows, and its descriptors are attached to that definition. The transport
 * stream id is not read here and stays -1 until setTransportStreamId is called.
 */
package org.solbevo.satip.dvb;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;

public class SDTSection extends AbstractSection {

	private final Collection<ServiceDefinition> serviceDefinitions = new LinkedList<ServiceDefinition>();
	private int TransportStreamId = -1;

	public SDTSection(final int sectionIndex, final int payloadLength) {
		super(sectionIndex, payloadLength);
	}

	private void addServiceDefinition(final ServiceDefinition serviceDefinition) {
		if (serviceDefinition == null) {
			return;
		}
		this.serviceDefinitions.add(serviceDefinition);
	}

	/**
	 * Returns the live collection that processSection fills.
	 */
	public Collection<ServiceDefinition> getServiceDefinitions() {
		return this.serviceDefinitions;
	}

	void setTransportStreamId(int transportStreamId) {
		this.TransportStreamId = transportStreamId;
	}

	public int getTransportStreamId() {
		return this.TransportStreamId;
	}

	@Override
	public void processSection() throws IOException {
		initializeParserWithPayload();
		while (getBufferRemainingNumberOfBytes() - 4 > 0) {
			final int ServiceId = getWord();
			// The 6 reserved bits must be consumed so that the flags below are read at the right
			// bit positions.
			getBits(6); // reserved
			final boolean EITSchedule = getBits(1) == 1;
			final boolean EITPresentFolowing = getBits(1) == 1;
			final long RunningStatus = getBits(3);
			final boolean FreeCAMode = getBits(1) == 1;
			ServiceDefinition sd = new ServiceDefinition(ServiceId, EITSchedule,
					EITPresentFolowing, RunningStatus, FreeCAMode);
			// The 12-bit length bounds the descriptor loop below: e.g. index 30 and length 10
			// parse descriptors until the index reaches 40, and length 0 adds no descriptors.
			final int DescriptorLength = (int) getBits(12);
			final int endDescriptors = getBufferIndex() + DescriptorLength;
			while (getBufferIndex() < endDescriptors) {
				final IDescriptor descriptor = parseDescriptor();
				sd.addStreamDescriptor(descriptor);
			}
			this.addServiceDefinition(sd);

		}
		getLongWord(); // CRC32
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("SDTSection [");
		builder.append("TransportStreamId=");
		builder.append(TransportStreamId);
		builder.append(", getTableId()=");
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
		if (serviceDefinitions != null) {
			builder.append(", ");
			builder.append("serviceDefinitions=");
			builder.append(serviceDefinitions);
		}
		builder.append("]");
		return builder.toString();
	}
}
