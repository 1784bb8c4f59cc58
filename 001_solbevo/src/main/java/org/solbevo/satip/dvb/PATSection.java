/*
 * Parses a PAT section payload into a map from program number to program map PID. processSection
 * first points the parser at the payload with initializeParserWithPayload. It then reads entries
 * until only the four trailing CRC bytes remain, and consumes the CRC without checking it. Each
 * entry is a program number, 3 reserved bits and a 13-bit PID. An entry with program number 0
 * carries a network PID, which is read and dropped. The transport stream id is not read here and
 * stays -1 until package code calls setTransportStreamId.
 */
package org.solbevo.satip.dvb;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Section of type Program Association Table (PAT).
 *
 */
public class PATSection extends AbstractSection {

	/**
	 * Map of [Program Number] -> [Program Map PID].
	 */
	private final Map<Integer, Long> mapProgram2ProgramMapPID = new HashMap<Integer, Long>();
	/**
	 * -1 means "not set"; only setTransportStreamId changes it.
	 */
	private int TransportStreamId = -1;

	public PATSection(final int sectionIndex, final int payloadLength) {
		super(sectionIndex, payloadLength);
	}

	/**
	 * Add a program mapping.
	 * 
	 * @param programNumber
	 * @param programPID
	 */
	private void addProgramMapping(final int programNumber,
			final long programPID) {
		// A program number may appear only once per section; a repeat throws
		// IllegalStateException, which aborts parsing of the rest of the section.
		if (this.mapProgram2ProgramMapPID.containsKey(programNumber)) {
			throw new IllegalStateException();
		}
		this.mapProgram2ProgramMapPID.put(programNumber, programPID);
	}

	/**
	 * Returns the live map, so callers see and can change the parser's own state.
	 */
	public Map<Integer, Long> getMapProgram2ProgramMapPID() {
		return this.mapProgram2ProgramMapPID;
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
		// Stops once 4 or fewer bytes remain, which leaves the trailing CRC32 for getLongWord
		// below.
		while (getBufferRemainingNumberOfBytes() - 4 > 0) {
			final int ProgramNumber = getWord();
			getBits(3); // reserved
			if (ProgramNumber == 0) {
				getBits(13); // network PID
			} else {
				final long ProgramMapPID = getBits(13);
				this.addProgramMapping(ProgramNumber, ProgramMapPID);
			}
		}
		getLongWord(); // CRC32
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("PATSection [");
		if (mapProgram2ProgramMapPID != null) {
			builder.append("mapProgram2ProgramMapPID=");
			builder.append(mapProgram2ProgramMapPID);
			builder.append(", ");
		}
		builder.append("TransportStreamId=");
		builder.append(TransportStreamId);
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
		builder.append(", isSectionComplete()=");
		builder.append(isSectionComplete());
		builder.append("]");
		return builder.toString();
	}
}
