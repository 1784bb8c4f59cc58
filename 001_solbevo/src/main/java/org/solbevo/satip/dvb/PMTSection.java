/*
 * Parses a PMT section payload into program-level descriptors and one ProgramStreamDefinition per
 * elementary stream. processSection first reads descriptors up to the buffer index given as
 * lengthProgramInfo in the constructor. It then reads stream entries until only the four trailing
 * CRC bytes remain, and finally consumes the CRC without checking it. Each stream entry has its
 * own descriptor loop, bounded by a 10-bit length read just before it. Null results from
 * parseDescriptor are dropped by the add methods.
 */
package org.solbevo.satip.dvb;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;

import org.solbevo.satip.IStream;

/**
 * Section of type Program Map Table (PMT).
 * 
 */
public class PMTSection extends AbstractSection {

	final private Collection<IDescriptor> programDescriptors = new LinkedList<IDescriptor>();

	final private Collection<IStream> streamDefinitions = new LinkedList<IStream>();

	private int ProgramNumber = -1;
	/**
	 * Buffer index, as counted by getBufferIndex after initializeParserWithPayload, at which the
	 * program descriptor loop ends; fixed at construction.
	 */
	private final int lengthProgramInfo;

	public PMTSection(final int sectionIndex, final int payloadLength,
			final int lengthProgramInfo) {
		super(sectionIndex, payloadLength);
		this.lengthProgramInfo = lengthProgramInfo;
	}

	void addProgramDescriptor(final IDescriptor descriptor) {
		if (descriptor == null) {
			return;
		}
		this.programDescriptors.add(descriptor);
	}

	void setProgramNumber(int programNumber) {
		this.ProgramNumber = programNumber;
	}

	public int getProgramNumber() {
		return this.ProgramNumber;
	}

	/**
	 * Returns the live collection that processSection fills.
	 */
	public Collection<IStream> getStreamDefinitions() {
		return this.streamDefinitions;
	}

	@Override
	public void processSection() throws IOException {
		initializeParserWithPayload();
		// Compares against an absolute buffer index, not a byte count from here, so a value of 0
		// or less skips program descriptors entirely.
		while (getBufferIndex() < this.lengthProgramInfo) {
			final IDescriptor descriptor = parseDescriptor();
			addProgramDescriptor(descriptor);
		}

		while (getBufferRemainingNumberOfBytes() - 4 > 0) {
			final int streamType = getByte();
			getBits(3); // reserved
			final int elementaryPID = (int) getBits(13);
			getBits(4); // reserved
			// These reserved and zero bits must be consumed so that the 10-bit length below is
			// read from the right position.
			getBits(2); // always zeros

			final ProgramStreamDefinition sd = new ProgramStreamDefinition(
					streamType, elementaryPID);
			// Example: if the buffer index is 20 after this read and ESInfoLength is 6,
			// descriptors are parsed until the index reaches 26; a length of 0 adds a stream with
			// no descriptors.
			final int ESInfoLength = (int) getBits(10);
			final int endInfos = getBufferIndex() + ESInfoLength;
			while (getBufferIndex() < endInfos) {
				final IDescriptor descriptor = parseDescriptor();
				sd.addStreamDescriptor(descriptor);
			}
			this.streamDefinitions.add(sd);
		}
		getLongWord(); // CRC32
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("PMTSection [");
		if (programDescriptors != null) {
			builder.append("programDescriptors=");
			builder.append(programDescriptors);
			builder.append(", ");
		}
		builder.append("ProgramNumber=");
		builder.append(ProgramNumber);
		builder.append(", lengthProgramInfo=");
		builder.append(lengthProgramInfo);
		builder.append(", getTableId()=");
		builder.append(getTableId());
		builder.append(", getLastSectionNumber()=");
		builder.append(getLastSectionNumber());
		builder.append(", getVersion()=");
		builder.append(getVersion());
		builder.append(", getSectionIndex()=");
		builder.append(getSectionIndex());
		builder.append(", getSectionDataLength()=");
		builder.append(getSectionDataLength());
		if (streamDefinitions != null) {
			builder.append(", ");
			builder.append("streamDefinitions=");
			builder.append(streamDefinitions);
		}
		builder.append(", isSectionComplete()=");
		builder.append(isSectionComplete());
		builder.append("]");
		return builder.toString();
	}
}
