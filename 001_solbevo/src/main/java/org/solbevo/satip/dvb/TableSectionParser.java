package org.solbevo.satip.dvb;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.solbevo.satip.internal.AbstractByteArrayProtocolParser;
import org.solbevo.satip.ts.TSPacket;

/**
 * This class extract tables and sections from TS packets.
 * Tables (e.g. Program Association Table) are composed of one or many sections.
 *
 */
public class TableSectionParser extends AbstractByteArrayProtocolParser
{

	/**
	 * Describes the state of a stream identified with its packet identifier (PID).
	 */
	private static class PIDState
	{
		/**
		 * Map of tables based on MPEG-2 table id. May contain {@code null} values.
		 */
		private final Map<Integer, Table> tables;
		/**
		 * If not {@code null}, this field points to an incomplete section
		 * of a table, which shall be continued.
		 */
		private AbstractSection sectionToContinue;
		
		private PIDState()
		{
			tables = new HashMap<>();
			sectionToContinue = null;
		}
	}
	
	/**
	 * Per-PID reassembly state. Entries are created on the first section seen for a PID and stay
	 * until restart().
	 */
	private final static Logger LOG = Logger.getLogger(TableSectionParser.class.getName());
	private final Map<Integer, PIDState> mapPID2State; 
	
	public TableSectionParser()
	{
		mapPID2State = new HashMap<>();
	}
	
	/**
	 * Drops every partial section and unfinished table on all PIDs, so parsing starts again at the
	 * next section start.
	 */
	public void restart()
	{
		mapPID2State.clear();
	}
	
	/**
	 * True if a section of the given type is waiting for more bytes, or is the current section of
	 * an unfinished table on this PID.
	 */
	public boolean hasSectionTypeInProgress(int pid, Class<? extends AbstractSection> sectionType)
	{
		PIDState tableState = mapPID2State.get(pid);
		if( tableState == null )
			return false;

		if( sectionType.isInstance(tableState.sectionToContinue) )
			return true;

		for(Table table:tableState.tables.values())
		{
			// A null entry marks a table that was already finished and returned.
			if( table == null )
				continue;
			
			AbstractSection currentSectionOfTable = table.getCurrentSection();
			if( table.getCurrentSection() == null )
				continue;
			
			if( sectionType.isInstance(currentSectionOfTable) )
				return true;
		}
		
		return false;
	}

	/**
	 * Splits one TS packet payload into sections and returns every table completed by it. An empty
	 * or null payload returns an empty collection and leaves the state untouched. Header errors
	 * propagate as IllegalStateException; the PID state built up so far is kept.
	 */
	public Collection<Table> parseData(TSPacket ts) throws IllegalStateException
	{
		int pid = ts.getPID();
		byte[] packetData = ts.getPayload();
		Collection<Table> tables = new LinkedList<>();
		
		if( packetData != null && packetData.length != 0 )
		{
			initialize(packetData);
			
			if (ts.hasPayloadUntilStartIndicator())
			{
				// The pointer field is the first byte. The bytes it covers finish the open section
				// of this PID; a section still open after them is dropped, as a new one starts.
				int pointerField = getByte();
				int sectionStartIndex = getBufferIndex() + pointerField;
				PIDState pidState = mapPID2State.get(pid);
				if( pidState != null && pidState.sectionToContinue != null )
				{
					if( pointerField > 0 && pidState.sectionToContinue.getHowManyMoreBytesRequired() <= pointerField )
					{
						Table entry = handleTableSection(pid, false);
						if( entry != null )
							tables.add(entry);
					}
					pidState.sectionToContinue = null;
				}
				skipBytes(sectionStartIndex - getBufferIndex());
			}

			// Each pass must consume input, or this loop would not end. Each pass gets the
			// packet's start flag, so in a packet without it any bytes left after a continued
			// section are discarded.
			while(true)
			{
				Table entry = handleTableSection(pid, ts.hasPayloadUntilStartIndicator());
				if( entry != null )
					tables.add(entry);
				
				if( getBufferRemainingNumberOfBytes() <= 0 )
					break;
			}
		}
		
		return tables;
	}

	/**
	 * Either feeds the open section of this PID or starts a new one, then files it under its table
	 * id. Returns a table only when that table became complete with at least one section.
	 */
	private Table handleTableSection(int pid, boolean tableStart) throws IllegalStateException
	{
		final AbstractSection section;
		PIDState tableState = mapPID2State.get(pid);
		if( tableState == null )
		{
			tableState = new PIDState();
			mapPID2State.put(pid, tableState);
		}
		
		AbstractSection currentSection = tableState.sectionToContinue;
		if( currentSection != null )
		{
			// Continue with the current Section
			int restBytes = currentSection.getHowManyMoreBytesRequired();
			// Take only what the open section still needs, capped at what this packet holds. The
			// rest waits for the next packet.
			if (restBytes > getBufferRemainingNumberOfBytes())
				restBytes = getBufferRemainingNumberOfBytes();
			
			byte[] data = getBytes(restBytes);
			currentSection.addSectionPayload(data);
			section = currentSection;
		}else{
			// Without an open section and without a section start, there is no point to resync on,
			// so the packet remainder is dropped.
			if( !tableStart )
			{
				skipBytes(getBufferRemainingNumberOfBytes());
				return null;
			}

			section = parseTableSection();
		}
		
		if ( section == null )
			return null;

		Integer iTableId = section.getTableId();
		// A missing or null entry starts a fresh table for this id.
		if( tableState.tables.get(iTableId) == null )
			tableState.tables.put(iTableId, new Table(section.getTableId()));

		if (section.isSectionComplete() )
		{
			// Cleared before processing, so a section that fails to process is not continued with
			// later bytes.
			tableState.sectionToContinue = null;
			
			try
			{
				section.processSection();
				tableState.tables.get(iTableId).addSection(section);
			}catch (Exception e)
			{
				LOG.log(Level.FINEST, "Invalid section content (ignore section, wait for next transmission): " + section.toString());
			}
		}else{
			tableState.sectionToContinue = section;
		}

		if( !tableState.tables.get(iTableId).isTableComplete() )
		{
			return null;
		}
		
		tableState.tables.get(iTableId).finishTable();
		Table table = tableState.tables.get(iTableId);
		// The entry is set to null rather than removed, so the next section with this id starts a
		// new table.
		tableState.tables.put(iTableId, null);

		// A finished table may hold no sections, for example when all of them failed to process.
		// It is not returned.
		if( table.getArrSections().isEmpty() )
			return null;
		
		return table;
	}
	
	private AbstractSection parseTableSection() throws IllegalStateException
	{
		// Only peeks at the table id. Each header parser reads it again as its first byte.
		int tableId = lookByteAt(getBufferIndex());

		// Not interested in the 0xFF tables (padding)
		if (tableId == 0xFF)
		{
			// Padding fills the rest of the payload, so nothing after it is parsed.
			skipBytes(getBufferRemainingNumberOfBytes());
			return null;
		}

		final AbstractSection section;
		switch (tableId)
		{
		case 0x00:
			section = parsePATSectionHeader();
			break;
		case 0x02:
			section = parsePMTSectionHeader();
			break;
		case 0x03:
			section = parseTSDTSectionHeader();
			break;
		case 0x42:
			section = parseSDTSectionHeader();
			break;
		case 0x40:
			section = parseNITSectionHeader();
			break;
		case 0x4A:
			section = parseBATSectionHeader(); // Bouquet Association Table
			break;
		// These ids are consumed without a warning. The default case also skips unknown ids but
		// logs them.
		case 0x72:
		case 0x73:
		case 112:
			section = skipTable();
			break;
		case 58:
		case 59:
		case 60:
		case 61:
		case 62:
		case 63:
		case 65:
		case 70:
			section = skipTable();
			break;
		default:
			LOG.log(Level.WARNING, "Unsupported Table id: " + tableId + " (0x" + Integer.toHexString(tableId) + ")");
			section = skipTable();
			break;
		}

		return section;
	}
	
	/**
	 * Consumes a section of an unparsed table type: table id, 6 flag bits, then the 10-bit
	 * section_length, followed by its body.
	 */
	private AbstractSection skipTable() throws IllegalStateException
	{
		int tableId, section_length;
		Table.SkipSection section;
		
		tableId = getByte();

		// skip 6 bits (section_syntax_indicator, '0', reserved, section_length_unused_bits)
		getBits(6);
		// section_length counts the bytes after this field up to and including the CRC32.
		section_length = (int) getBits(10);
		
		// section_length must not exceed 0x3FD (1021) bytes
		if (section_length > 0x03FD)
			throw new IllegalStateException("Section length too large: " + section_length);
		
		if (section_length < 4)
			throw new IllegalStateException("Section length too small (no space for CRC32): " + section_length);

		int lengthSectionData = section_length;
		
		// Add just part of the section to the data byte array and return
		// Section or Table will be added to return value
		if (lengthSectionData > getBufferRemainingNumberOfBytes())
			lengthSectionData = getBufferRemainingNumberOfBytes();

		byte[] payload = getBytes(lengthSectionData);

		// The section gets the full declared length, so it can ask for the bytes that did not fit
		// into this packet.
		section = new Table.SkipSection(section_length);
		section.setTableId(tableId);
		section.addSectionPayload(payload);
		return section;
	}
	
	/**
	 * PAT header: table id, 2 length bytes, then 5 bytes of body header (transport_stream_id,
	 * version byte, section_number, last_section_number).
	 */
	private AbstractSection parsePATSectionHeader() throws IllegalStateException
	{
		int indexSectionStart = getBufferIndex();

		int tableId, current_next_indicator, version_number, section_number, last_section_number, section_length, transport_stream_id;

		tableId = getByte();

		getBits(1); // skip section_syntax_indicator 
		getBits(1); // skip '0'
		getBits(2); // skip reserved
		getBits(2); // skip section_length_unused_bits
		section_length = (int) getBits(10);

		// section_length must not exceed 0x3FD (1021) bytes
		if (section_length > 0x03FD)
			throw new IllegalStateException("Section length too large: " + section_length);
		
		// 9 = 5 bytes of body header + 4 bytes of CRC32.
		if (section_length < 9)
			throw new IllegalStateException("Section length too small (no space for CRC32): " + section_length);

		int indexSectionBodyStart = getBufferIndex();
		transport_stream_id = getWord();
		getBits(2); // skip reserved
		version_number = (int) getBits(5);
		current_next_indicator = getBits(1) == 1 ? 1 : 0;
		section_number = getByte();
		last_section_number = getByte();

		// Always 5 here. With section_length 13 this leaves 8 bytes of section data: one 4-byte
		// program entry plus the CRC32.
		int consumed = getBufferIndex() - indexSectionBodyStart;
		int lengthSectionData = section_length - consumed;

		PATSection section = new PATSection(section_number, lengthSectionData);
		section.setTableId(tableId);

		// Re-reads table id through last_section_number (8 bytes) without moving the read
		// position.
		byte[] header = lookByteRange(indexSectionStart, getBufferIndex() - indexSectionStart);
		section.setSectionHeaderData(header);

		// Add just part of the section to the data byte array and return
		// Section or Table will be added to return value
		if (lengthSectionData > getBufferRemainingNumberOfBytes())
			lengthSectionData = getBufferRemainingNumberOfBytes();

		byte[] payload = getBytes(lengthSectionData);
		section.addSectionPayload(payload);

		section.setLastSectionNumber(last_section_number);
		section.setVersion(version_number);
		section.setTransportStreamId(transport_stream_id);
		section.setCurrentNextIndicator(current_next_indicator == 1);
		
		return section;
	}
	
	/**
	 * PMT body header is 9 bytes: program_number, version byte, section_number,
	 * last_section_number, PCR_PID word and program_info_length word.
	 */
	private AbstractSection parsePMTSectionHeader() throws IllegalStateException
	{
		int indexSectionStart = getBufferIndex();

		int tableId, current_next_indicator, version_number, section_number, last_section_number, section_length, program_number, program_info_length;
		tableId = getByte();

		getBits(1); // skip section_syntax_indicator 
		getBits(1); // skip '0'
		getBits(2); // skip reserved
		getBits(2); // skip section_length_unused_bits
		section_length = (int) getBits(10);

		// section_length must not exceed 0x3FD (1021) bytes
		if (section_length > 0x03FD)
			throw new IllegalStateException("Section length too large: " + section_length);
		
		if (section_length < 4)
			throw new IllegalStateException("Section length too small (no space for CRC32): " + section_length);

		int indexSectionBodyStart = getBufferIndex();
		program_number = getWord();
		getBits(2); // skip reserved
		version_number = (int) getBits(5);
		current_next_indicator = getBits(1) == 1 ? 1 : 0;
		section_number = getByte();
		last_section_number = getByte();
		getBits(3); // reserved
		getBits(13); // PCR_PID
		getBits(4); // reserved
		getBits(2); // "program_info_length_unused_bits"
		program_info_length = (int) getBits(10);


		// Always 9 here. For example, section_length 30 leaves 21 bytes for program info, stream
		// entries and the CRC32.
		int consumed = getBufferIndex() - indexSectionBodyStart;
		int lengthSectionData = section_length - consumed;

		PMTSection section = new PMTSection(section_number, lengthSectionData, program_info_length);
		section.setTableId(tableId);

		byte[] header = lookByteRange(indexSectionStart, getBufferIndex() - indexSectionStart);
		section.setSectionHeaderData(header);

		// Add just part of the section to the data byte array and return
		// Section or Table will be added to return value
		if (lengthSectionData > getBufferRemainingNumberOfBytes())
			lengthSectionData = getBufferRemainingNumberOfBytes();

		byte[] payload = getBytes(lengthSectionData);
		section.addSectionPayload(payload);

		section.setLastSectionNumber(last_section_number);
		section.setProgramNumber(program_number);
		section.setVersion(version_number);
		section.setCurrentNextIndicator(current_next_indicator == 1);
		return section;
	}

	/**
	 * SDT body header is 8 bytes: transport_stream_id, version byte, section_number,
	 * last_section_number, original_network_id and one reserved byte.
	 */
	private AbstractSection parseSDTSectionHeader() throws IllegalStateException
	{
		int indexSectionStart = getBufferIndex();

		int tableId, current_next_indicator, version_number, section_number, last_section_number, section_length, transport_stream_id;
		
		tableId = getByte();

		getBits(1); // skip section_syntax_indicator 
		getBits(1); // skip '0'
		getBits(2); // skip reserved
		getBits(2); // skip section_length_unused_bits
		section_length = (int) getBits(10);

		// section_length must not exceed 0x3FD (1021) bytes
		if (section_length > 0x03FD)
			throw new IllegalStateException("Section length too large: " + section_length);
		
		if (section_length < 4)
			throw new IllegalStateException("Section length too small (no space for CRC32): " + section_length);

		int indexSectionBodyStart = getBufferIndex();
		transport_stream_id = getWord();
		getBits(2); // skip reserved
		version_number = (int) getBits(5);
		current_next_indicator = getBits(1) == 1 ? 1 : 0;
		section_number = getByte();
		last_section_number = getByte();
		getWord(); // skip original_network_id
		getByte(); // skip reserved_future_use

		// Always 8 here. section_length 40 leaves 32 bytes for service entries and the CRC32.
		int consumed = getBufferIndex() - indexSectionBodyStart;
		int lengthSectionData = section_length - consumed;

		SDTSection section = new SDTSection(section_number, lengthSectionData);
		section.setTableId(tableId);

		byte[] header = lookByteRange(indexSectionStart, getBufferIndex() - indexSectionStart);
		section.setSectionHeaderData(header);

		// Add just part of the section to the data byte array and return
		// Section or Table will be added to return value
		if (lengthSectionData > getBufferRemainingNumberOfBytes())
			lengthSectionData = getBufferRemainingNumberOfBytes();

		byte[] payload = getBytes(lengthSectionData);
		section.addSectionPayload(payload);

		section.setLastSectionNumber(last_section_number);
		section.setTransportStreamId(transport_stream_id);
		section.setVersion(version_number);
		section.setCurrentNextIndicator(current_next_indicator == 1);
		return section;
	}
	
	/**
	 * Transport stream description table.
	 */
	private AbstractSection parseTSDTSectionHeader() throws IllegalStateException
	{
		int indexSectionStart = getBufferIndex();

		int tableId, current_next_indicator, version_number, section_number, last_section_number, section_length;
		
		tableId = getByte();

		getBits(1); // skip section_syntax_indicator 
		getBits(1); // skip '0'
		getBits(2); // skip reserved
		getBits(2); // skip section_length_unused_bits
		section_length = (int) getBits(10);

		// section_length must not exceed 0x3FD (1021) bytes
		if (section_length > 0x03FD)
			throw new IllegalStateException("Section length too large: " + section_length);
		
		if (section_length < 4)
			throw new IllegalStateException("Section length too small (no space for CRC32): " + section_length);

		int indexSectionBodyStart = getBufferIndex();
		// 18 reserved bits plus the 5 version bits and the 1 indicator bit below make 3 bytes. The
		// body header is therefore 5 bytes, as in the PAT.
		getBits(18); // skip reserved

		version_number = (int) getBits(5);
		current_next_indicator = getBits(1) == 1 ? 1 : 0;
		section_number = getByte();
		last_section_number = getByte();

		int consumed = getBufferIndex() - indexSectionBodyStart;
		int lengthSectionData = section_length - consumed;

		TSDTSection section = new TSDTSection(section_number, lengthSectionData);
		section.setTableId(tableId);

		byte[] header = lookByteRange(indexSectionStart, getBufferIndex() - indexSectionStart);
		section.setSectionHeaderData(header);

		// Add just part of the section to the data byte array and return
		// Section or Table will be added to return value
		if (lengthSectionData > getBufferRemainingNumberOfBytes())
			lengthSectionData = getBufferRemainingNumberOfBytes();

		byte[] payload = getBytes(lengthSectionData);
		section.addSectionPayload(payload);

		section.setLastSectionNumber(last_section_number);
		section.setVersion(version_number);
		section.setCurrentNextIndicator(current_next_indicator == 1);
		return section;
	}
	
	/**
	 * NIT body header is 5 bytes: network_id, version byte, section_number and
	 * last_section_number.
	 */
	private AbstractSection parseNITSectionHeader() throws IllegalStateException
	{
		int indexSectionStart = getBufferIndex();

		int tableId, current_next_indicator, version_number, section_number, last_section_number, section_length, network_id;
		
		tableId = getByte();

		getBits(1); // skip section_syntax_indicator 
		getBits(1); // skip '0'
		getBits(2); // skip reserved
		getBits(2); // skip section_length_unused_bits
		section_length = (int) getBits(10);

		// section_length must not exceed 0x3FD (1021) bytes
		if (section_length > 0x03FD)
			throw new IllegalStateException("Section length too large: " + section_length);
		
		if (section_length < 4)
			throw new IllegalStateException("Section length too small (no space for CRC32): " + section_length);

		int indexSectionBodyStart = getBufferIndex();
		network_id = getWord();
		getBits(2); // skip reserved
		version_number = (int) getBits(5);
		current_next_indicator = getBits(1) == 1 ? 1 : 0;
		section_number = getByte();
		last_section_number = getByte();

		int consumed = getBufferIndex() - indexSectionBodyStart;
		int lengthSectionData = section_length - consumed;

		NITSection section = new NITSection(network_id, section_number, lengthSectionData);
		section.setTableId(tableId);

		byte[] header = lookByteRange(indexSectionStart, getBufferIndex() - indexSectionStart);
		section.setSectionHeaderData(header);

		// Add just part of the section to the data byte array and return
		// Section or Table will be added to return value
		if (lengthSectionData > getBufferRemainingNumberOfBytes())
			lengthSectionData = getBufferRemainingNumberOfBytes();

		byte[] payload = getBytes(lengthSectionData);
		section.addSectionPayload(payload);

		section.setLastSectionNumber(last_section_number);
		section.setVersion(version_number);
		section.setCurrentNextIndicator(current_next_indicator == 1);
		return section;
	}

	/**
	 * Bouquet Association Table.
	 */
	private AbstractSection parseBATSectionHeader() throws IllegalStateException
	{
		int indexSectionStart = getBufferIndex();

		int tableId, current_next_indicator, version_number, section_number, last_section_number, section_length;
		int bouquet_id;
		
		tableId = getByte();

		getBits(1); // skip section_syntax_indicator 
		getBits(1); // skip '0'
		getBits(2); // skip reserved
		getBits(2); // skip section_length_unused_bits
		section_length = (int) getBits(10);

		// section_length must not exceed 0x3FD (1021) bytes
		if (section_length > 0x03FD)
			throw new IllegalStateException("Section length too large: " + section_length);
		
		if (section_length < 4)
			throw new IllegalStateException("Section length too small (no space for CRC32): " + section_length);

		int indexSectionBodyStart = getBufferIndex();
		bouquet_id = getWord();
		getBits(2); // skip reserved
		version_number = (int) getBits(5);
		current_next_indicator = getBits(1) == 1 ? 1 : 0;
		section_number = getByte();
		last_section_number = getByte();

		int consumed = getBufferIndex() - indexSectionBodyStart;
		int lengthSectionData = section_length - consumed;

		BATSection section = new BATSection(bouquet_id, section_number, lengthSectionData);
		section.setTableId(tableId);

		byte[] header = lookByteRange(indexSectionStart, getBufferIndex() - indexSectionStart);
		section.setSectionHeaderData(header);

		// Add just part of the section to the data byte array and return
		// Section or Table will be added to return value
		if (lengthSectionData > getBufferRemainingNumberOfBytes())
			lengthSectionData = getBufferRemainingNumberOfBytes();

		byte[] payload = getBytes(lengthSectionData);
		section.addSectionPayload(payload);

		section.setLastSectionNumber(last_section_number);
		section.setVersion(version_number);
		section.setCurrentNextIndicator(current_next_indicator == 1);
		return section;
	}
}
