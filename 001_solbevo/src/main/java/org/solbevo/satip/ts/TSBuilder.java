package org.solbevo.satip.ts;

import java.util.Collection;

import org.solbevo.satip.IStream;
import org.solbevo.satip.dvb.AbstractSection;
import org.solbevo.satip.internal.ByteArrayWriter;

/**
 * Builds single 188-byte TS packets carrying one complete PAT or PMT section each.
 */
public class TSBuilder {
	
	/**
	 * Marker names for writer positions: the start sits on table_id and begins the CRC range, and
	 * the length marker sits on the first byte after section_length.
	 */
	private static final String sectionLengthMarker = "sectionLength";
	private static final String sectionStartMarker = "sectionStart";

	public void intitialize () {
		
	}
	
	/**
	 * Write TS Header to writer
	 */
	private void writeTSPacketHeader (ByteArrayWriter writer, int PID) {
		// TS packet synchronisation byte
		writer.writeBits(0x47, 8);
		// transport error indicator
		writer.writeBits(0, 1);
		// payload unit start indicator
		writer.writeBits(1,	1);
		// transport priority
		writer.writeBits(0, 1);
		// Transport Stream Packet Identifier
		writer.writeBits(PID, 13);
		// Transport scambling
		writer.writeBits(0, 2);
		// TS adaptation 
		writer.writeBits(1, 2);
		// TS Continuity Counter
		writer.writeBits(0, 4);

		// byte for TS payload unit start indicator
		writer.writeBits(0x00, 8);
	}

	public byte[] buildPAT (int programNumber, int programPID) {
		

		ByteArrayWriter writer = new ByteArrayWriter(TSPacketParser.TS_PACKET_SIZE);
		// The header sets payload_unit_start and ends with a zero pointer field, so the section
		// begins right after it at byte 5.
		writeTSPacketHeader(writer, 0);
		
		// start of section:
		writer.markPosition(sectionStartMarker);
		// table id
		writer.writeBits(0x00, 8);
		// section syntax indicator
		writer.writeBits(0b1, 1);
		// one bit "0"
		writer.writeBits(0b0, 1);
		// two bits "1 1" - reserved and unused
		writer.writeBits(0b11, 2);
		// section length write dummy-value with 0 bits,
		// because we need information for the rest of the section
		ByteArrayWriter.BufferIndex indexSectionLength = writer.getBufferIndex();
		// Reserve the 12 length bits now and patch them once the section body size is known.
		writer.increaseBufferIndex(12);
		// mark position after the section length
		writer.markPosition(sectionLengthMarker);
		// pat transport stream id
		writer.writeBits(12345, 16);
		// two bits "1 1" - reserved and unused
		writer.writeBits(0b11, 2);
		// five bits "0 0 0 0 0" - reserved and unused
		writer.writeBits(0b00000, 5);
		// current_/next-indicator
		writer.writeBits(0b1, 1);
		
		// section number
		writer.writeBits(0b00000000, 8);
		// last section number
		writer.writeBits(0b00000000, 8);
		// program number
		writer.writeBits(programNumber, 16);
		// three Bits "1 1 1" - reserved and unused
		writer.writeBits(0b111, 3);
		// the PID for the PMT
		writer.writeBits(programPID, 13);
		
		// After this position: CRC32
		ByteArrayWriter.BufferIndex indexCrc32 = writer.getBufferIndex();
		
		// distance between start of section and the CRC32
		int crcLength = indexCrc32.getByteDistance(sectionStartMarker);
		// section length from after the length field including the CRC32
		int sectionlength = indexCrc32.getByteDistance(sectionLengthMarker) + 4;
		// Patch the length before the CRC, because the length field lies inside the CRC range. For
		// this PAT: 9 body bytes + 4 CRC = 13, and crcLength = 3 + 9 = 12.
		writer.setBufferIndex(indexSectionLength);
		writer.writeBits(sectionlength, 12);
		
		int crc32 = calculateCRC32(writer.getData(), writer.getMarkerPosition(sectionStartMarker).getByteOffset(), crcLength);
		// Return to the end of the section to append the CRC after it.
		writer.setBufferIndex(indexCrc32);
		writer.writeBits(crc32, 32);
		// Pad the rest of the 188-byte packet with 0xff.
		writer.fillWithStuffingBytes((byte)0xff);

		return writer.getData();
	}

	public byte[] buildPMT (int programNumber, int programPID, Collection<IStream> streams) {
		ByteArrayWriter writer = new ByteArrayWriter(TSPacketParser.TS_PACKET_SIZE);
		writeTSPacketHeader(writer, programPID);
		
		// start of section:
		writer.markPosition(sectionStartMarker);
		// table id
		writer.writeBits(0x02, 8);
		// section syntax indicator
		writer.writeBits(0b1, 1);
		// one bit "0"
		writer.writeBits(0b0, 1);
		// two bits "1 1" - reserved and unused
		writer.writeBits(0b11, 2);
		// section length write dummy-value with 0 bits
		// because we need information for the rest of the section
		ByteArrayWriter.BufferIndex indexSectionLength = writer.getBufferIndex();
		writer.increaseBufferIndex(12);
		// mark position after the section length
		writer.markPosition(sectionLengthMarker);
		// program number
		writer.writeBits(programNumber, 16);
		// two bits "1 1" - reserved and unused
		writer.writeBits(0b11, 2);
		// five bits "0 0 0 0 0" - reserved and unused
		writer.writeBits(0b00000, 5);
		// current_/next-indicator
		writer.writeBits(0b1, 1);
		// section number
		writer.writeBits(0b00000000, 8);
		// last section number
		writer.writeBits(0b00000000, 8);
		// PCR_PID
		writer.writeBits(0b111, 3);
		// PCR_PID 0x1FFF signals that no PCR is carried for this program.
		writer.writeBits(0b1111111111111, 13);
		// reserved
		writer.writeBits(0b1111, 4);
		// Program_info_length
		writer.writeBits(0x000, 12);
		
		// Each stream adds 5 bytes and carries no descriptors, so section_length is 13 + 5n. The
		// whole section must fit one packet: (188 - 5 - 12 - 4) / 5 allows at most 33 streams.
		for (IStream sd: streams) {
			// stream_type
			writer.writeBits(sd.getStreamType(), 8);
			//reserved
			writer.writeBits(0b111, 3);
			// elemtary pid
			writer.writeBits(sd.getElementaryPID(), 13);
			//reserved
			writer.writeBits(0b1111, 4);
			//ES_Info_length
			writer.writeBits(0x000, 12);
		}
		
		// After this position: CRC32
		ByteArrayWriter.BufferIndex indexCrc32 = writer.getBufferIndex();
		
		// distance between start of section and the CRC32
		int crcLength = indexCrc32.getByteDistance(sectionStartMarker);
		// section length from after the length field including the CRC32
		int sectionlength = indexCrc32.getByteDistance(sectionLengthMarker) + 4;
		writer.setBufferIndex(indexSectionLength);
		// write section length
		writer.writeBits(sectionlength, 12);
		
		// The CRC covers table_id up to, but not including, the CRC field itself.
		int crc32 = calculateCRC32(writer.getData(), writer.getMarkerPosition(sectionStartMarker).getByteOffset(), crcLength);
		// write crc32
		writer.setBufferIndex(indexCrc32);
		writer.writeBits(crc32, 32);
		
		// fill with stuffing bytes
		writer.fillWithStuffingBytes((byte)0xff);

		return writer.getData();
	}
	
	/**
	 * Calculates the MPEG-2 crc32 over a given range
	 */
	private static int calculateCRC32 (byte[] data, int offset, int length) {
		// MPEG-2 CRC32: start at all ones, MSB first, with no reflection and no final inversion,
		// so crc is returned as is.
		int crc = 0xffffffff;
		for (int i = offset; i < offset + length; i++) {
			// Masking with 0xff makes the sign fill of >> 24 irrelevant.
			crc = (crc << 8) ^ AbstractSection.CRC32_TABLE[((crc >> 24) ^ (data[i] & 0xff))&0xff];
		}
		return crc;
	}

}
