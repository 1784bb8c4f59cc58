/*
 * Builds PAT, PMT, SDT and NIT sections byte by byte, with their CRC. It packs them into 188-byte
 * TS packets and those into one RTP packet per call. The bytes run through RTPPacketParser,
 * TSPacketParser and TableSectionParser. The two parser fields keep their state across parse calls
 * within a test. This lets sections split over RTP packets be joined, and it lets a sequence gap
 * be noticed. Tests cover whole tables, sections split over packets, a section tail before the
 * pointer field, a bad CRC, a lost packet, a short payload and an empty adaptation field.
 */
package org.solbevo.satip.dvb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.solbevo.satip.ForwardErrorCorrection;
import org.solbevo.satip.IStream;
import org.solbevo.satip.ModulationSystem;
import org.solbevo.satip.ModulationType;
import org.solbevo.satip.Polarisation;
import org.solbevo.satip.rtp.RTPPacket;
import org.solbevo.satip.rtp.RTPPacketParser;
import org.solbevo.satip.ts.TSPacket;
import org.solbevo.satip.ts.TSPacketParser;
import org.solbevo.satip.ts.descriptor.SatelliteDeliverySystemDescriptor;
import org.solbevo.satip.ts.descriptor.ServiceDescriptor;

/**
 * PAT, PMT, SDT and NIT sections in hand-made TS packets, taken apart the way the scanner does:
 * RTP packet, TS packets, then sections.
 */
class TableSectionParserTest {

	/**
	 * 38 values in all; nitWithLongName passes this length as the single byte after 0xF0.
	 */
	private static final int[] NIT_TRANSPONDERS = { 0x04, 0x4D, 0x00, 0x01, 0xF0, 0x0D, // 1101, network 1
			0x43, 0x0B, 0x01, 0x14, 0x94, 0x00, 0x01, 0x92, 0x86, 0x02, 0x20, 0x00, 0x02, // 11494 H S2 8PSK 22000 2/3
			0x04, 0x37, 0x00, 0x01, 0xF0, 0x0D, // 1079, network 1
			0x43, 0x0B, 0x01, 0x21, 0x88, 0x00, 0x01, 0x92, 0xA1, 0x02, 0x75, 0x00, 0x03 }; // 12188 V S QPSK 27500 3/4

	/**
	 * A new RTPPacketParser is made on each parse call, so only these two fields carry state from
	 * one RTP packet to the next.
	 */
	private final TSPacketParser tsParser = new TSPacketParser();

	private final TableSectionParser parser = new TableSectionParser();

	@Test
	void patPmtSdtAndNitGiveProgramsStreamsServicesAndTransponders() {
		byte[] pat = section(0x00, 0xB0, 1101, 0x00, 0x00, 0xE0, 0x10, 0x6D, 0xCA, 0xF3, 0xEC, 0x6D, 0xCC, 0xF4, 0x50);
		byte[] pmt = section(0x02, 0xB0, 28106, 0xFF, 0xFF, 0xF0, 0x03, 0x09, 0x01, 0x00, // program descriptor skipped
				0x1B, 0xF3, 0xED, 0xF0, 0x00, 0x03, 0xF3, 0xEE, 0xF0, 0x06, 0x0A, 0x04, 'd', 'e', 'u', 0x00);
		byte[] sdt = section(0x42, 0xF0, 1101, 0x00, 0x01, 0xFF,
				0x6D, 0xCA, 0xFC, 0x80, 0x0F, 0x48, 0x0D, 0x19, 0x03, 'S', 'o', 'l', 0x07, 0x05, 'T', 0xE4, 0x86, 't', 0x87, 0x8A,
				0x6D, 0xCC, 0xFC, 0x20, 0x09, 0x48, 0x07, 0x02, 0x00, 0x04, 'R', 'a', 'd', 'i');
		// The 0x05 after 0xF0 counts the five bytes that follow (0x40, 0x03 and three letters);
		// the transport loop length is taken from the array, so it always matches.
		byte[] nit = section(0x40, 0xF0, 1, concat(ints(0xF0, 0x05, 0x40, 0x03, 'S', 'a', 't', 0xF0, NIT_TRANSPONDERS.length),
				NIT_TRANSPONDERS));

		// The PMT goes on PID 5100, the PID that the expected PAT map gives program 28106.
		List<Table> tables = parse(rtp(1, ts(0, true, pat), ts(5100, true, pmt), ts(17, true, sdt), ts(16, true, nit)));

		assertEquals(4, tables.size());
		// Copying into a TreeMap sorts by program number, so the string does not depend on the
		// map's iteration order.
		assertEquals("{28106=5100, 28108=5200}", new TreeMap<Integer, Long>(only(tables.get(0), PATSection.class)
				.getMapProgram2ProgramMapPID()).toString());
		PMTSection pmtSection = only(tables.get(1), PMTSection.class);
		assertEquals(28106, pmtSection.getProgramNumber());
		List<String> streams = new ArrayList<String>();
		for (IStream stream : pmtSection.getStreamDefinitions()) {
			streams.add(stream.getStreamType() + ":" + stream.getElementaryPID());
		}
		assertEquals("[27:5101, 3:5102]", streams.toString());
		List<String> services = new ArrayList<String>();
		for (ServiceDefinition service : only(tables.get(2), SDTSection.class).getServiceDefinitions()) {
			ServiceDescriptor name = service.determineServiceName();
			services.add(service.getServiceId() + " " + service.isServiceRunning() + " " + name.getServiceType() + " "
					+ name.getServiceProviderName() + "/" + name.getServiceName());
		}
		// selector byte 0x05 (ISO-8859-9), emphasis codes 0x86/0x87 dropped, 0x8A a line feed
		assertEquals("[28106 true 25 Sol/T\u00e4t\n, 28108 false 2 null/Radi]", services.toString());
		List<IDescriptor> transponders = new ArrayList<IDescriptor>();
		// Both transponder descriptors come from the transport streams of the NIT's single
		// section, in file order.
		for (TransportStreamDefinition stream : only(tables.get(3), NITSection.class).getStreamDefinitions()) {
			transponders.addAll(stream.getStreamDescriptors());
		}
		assertEquals(Arrays.asList(
				new SatelliteDeliverySystemDescriptor(11494.0, "19.2\u00b0 East", Polarisation.Horizontal,
						ModulationSystem.DVB_S2, ModulationType.PSK_8, 0.35, 22000.0, ForwardErrorCorrection.TWO_THREE),
				new SatelliteDeliverySystemDescriptor(12188.0, "19.2\u00b0 East", Polarisation.Vertical,
						ModulationSystem.DVB_S, ModulationType.PSK_Q, 0.35, 27500.0, ForwardErrorCorrection.THREE_FOUR)),
				transponders);
	}

	/** A NIT section with a 200-byte network name, so it spans two TS packets. */
	private static byte[] nitWithLongName() {
		// Section length = 5 + (2 + 2 + 200 + 2 + 38) + 4 = 253, so the section is 256 bytes: 183
		// fit in a starting packet after the pointer field, and the other 73 go into the next one.
		int[] name = new int[200];
		Arrays.fill(name, 'N');
		return section(0x40, 0xF0, 1, concat(ints(0xF0, 202, 0x40, 200), name, ints(0xF0, NIT_TRANSPONDERS.length),
				NIT_TRANSPONDERS));
	}

	@Test
	void sectionsAcrossPacketsAreJoinedAndDamagedDataIsDropped() {
		byte[] nit = nitWithLongName();
		byte[] first = ts(16, true, Arrays.copyOf(nit, 183));
		byte[] second = ts(16, false, Arrays.copyOfRange(nit, 183, nit.length));

		// The first 183 bytes give no table yet; the parser keeps the open NIT for PID 16.
		assertTrue(parse(rtp(1, first)).isEmpty());
		assertTrue(parser.hasSectionTypeInProgress(16, NITSection.class));
		// The continuation packet has no start flag and no pointer field, and it completes the
		// section.
		List<Table> tables = parse(rtp(2, second));
		assertEquals(2, only(tables.get(0), NITSection.class).getStreamDefinitions().size());

		byte[] pat = section(0x00, 0xB0, 1101, 0x6D, 0xCA, 0xF3, 0xEC);
		byte[] badCrc = pat.clone();
		// Flipping the lowest bit of the last CRC byte is enough for the PAT to be dropped without
		// an exception.
		badCrc[badCrc.length - 1] ^= 1;
		assertTrue(parse(rtp(3, ts(0, true, badCrc))).isEmpty());
		assertEquals(1, parse(rtp(4, ts(0, true, pat))).size());
		// a lost RTP packet (sequence 6 after 4) and a payload that is no whole number of TS packets
		assertThrows(IllegalStateException.class, () -> parse(rtp(6, ts(0, true, pat))));
		// 100 bytes leave 88 after the 12-byte RTP header, which is less than one 188-byte TS
		// packet, so parseData returns null.
		assertNull(new RTPPacketParser().parseData(Arrays.copyOf(rtp(7, ts(0, true, pat)), 100), 100));
	}

	@Test
	void aSectionEndingBeforeThePointerFieldIsKeptAndTheNextOneStartsClean() {
		byte[] nit = nitWithLongName();
		byte[] next = section(0x40, 0xF0, 2, 0xF0, 0x00, 0xF0, 0x00);
		byte[] tail = Arrays.copyOfRange(nit, 183, nit.length);
		byte[] second = ts(16, true, toBytes(concat(toInts(tail), toInts(next))));
		// Byte 4 is the pointer field: 73, so after the five header bytes the 73 tail bytes finish
		// the open NIT and the 16-byte next section starts at offset 78.
		second[4] = (byte) tail.length; // pointer field: the tail of the open section comes first

		assertTrue(parse(rtp(1, ts(16, true, Arrays.copyOf(nit, 183)))).isEmpty());
		List<Table> tables = parse(rtp(2, second));
		assertEquals(2, tables.size());
		assertEquals(2, only(tables.get(0), NITSection.class).getStreamDefinitions().size());
		// The second section has empty descriptor and transport loops, so it still parses as a
		// table, with no transport streams.
		assertEquals(0, only(tables.get(1), NITSection.class).getStreamDefinitions().size());
	}

	@Test
	void anEmptyAdaptationFieldLeavesThePayloadWhole() {
		byte[] pat = section(0x00, 0xB0, 1101, 0x6D, 0xCA, 0xF3, 0xEC);
		byte[] packet = new byte[188];
		Arrays.fill(packet, (byte) 0xFF);
		// adaptation_field_control 11, adaptation_field_length 0, then pointer field 0 and the PAT
		System.arraycopy(toBytes(ints(0x47, 0x40, 0x00, 0x30, 0x00, 0x00)), 0, packet, 0, 6);
		System.arraycopy(pat, 0, packet, 6, pat.length);

		List<Table> tables = parse(rtp(1, packet));
		assertEquals(1, tables.size());
		// The shorter PAT body carries only the first program entry.
		assertEquals("{28106=5100}", only(tables.get(0), PATSection.class).getMapProgram2ProgramMapPID().toString());
	}

	private static int[] toInts(byte[] bytes) {
		int[] values = new int[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			// The mask turns signed bytes back into 0 to 255, so toBytes(concat(toInts(...)))
			// round-trips the data.
			values[i] = bytes[i] & 0xFF;
		}
		return values;
	}

	/**
	 * The RTP packet is split into TS packets, and each TS packet may finish zero or more tables,
	 * collected in order.
	 */
	private List<Table> parse(byte[] rtpData) {
		RTPPacket rtp = new RTPPacketParser().parseData(rtpData, rtpData.length);
		List<Table> tables = new ArrayList<Table>();
		for (TSPacket ts : tsParser.parseData(rtp)) {
			tables.addAll(parser.parseData(ts));
		}
		return tables;
	}

	private static <S extends AbstractSection> S only(Table table, Class<S> type) {
		// Every table built here is expected to hold exactly one section.
		assertEquals(1, table.getArrSections().size());
		return type.cast(table.getArrSections().iterator().next());
	}

	/** A section (version 0, section 0 of 0, current) with its CRC32. */
	private static byte[] section(int tableId, int syntaxBits, int extension, int... body) {
		// The section length counts from the byte after the length field: five header bytes, the
		// body and the 4 CRC bytes; for a 4-value body it is 13, and the array is 16 bytes.
		int length = 5 + body.length + 4;
		byte[] data = toBytes(concat(ints(tableId, syntaxBits | (length >> 8), length & 0xFF, extension >> 8, extension & 0xFF,
				0xC1, 0, 0), body, ints(0, 0, 0, 0)));
		// An MSB-first table-driven CRC over everything but the last four bytes; it starts from
		// all ones, has no final XOR and is stored big-endian.
		int crc = 0xFFFFFFFF;
		for (int i = 0; i < data.length - 4; i++) {
			crc = (crc << 8) ^ AbstractSection.CRC32_TABLE[((crc >>> 24) ^ (data[i] & 0xFF)) & 0xFF];
		}
		for (int i = 0; i < 4; i++) {
			data[data.length - 4 + i] = (byte) (crc >>> (24 - 8 * i));
		}
		return data;
	}

	/** A TS packet without adaptation field; a packet starting a section has a zero pointer field. */
	private static byte[] ts(int pid, boolean start, byte[] payload) {
		byte[] packet = new byte[188];
		Arrays.fill(packet, (byte) 0xFF);
		// Header bytes: 0x47 sync, start flag 0x40 plus the high PID bits, the low PID byte, and
		// 0x10 for payload only with continuity counter 0; the fifth byte (0) is the pointer
		// field.
		byte[] head = toBytes(ints(0x47, (start ? 0x40 : 0) | (pid >> 8), pid & 0xFF, 0x10, 0));
		// Only a starting packet copies the pointer field, so its payload begins at offset 5 (183
		// bytes free) and a continuation's begins at offset 4 (184 bytes free); unused bytes stay
		// 0xFF.
		System.arraycopy(head, 0, packet, 0, start ? 5 : 4);
		System.arraycopy(payload, 0, packet, start ? 5 : 4, payload.length);
		return packet;
	}

	private static byte[] rtp(int sequence, byte[]... tsPackets) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The 12-byte RTP header has version 2 (0x80), payload type 33, the sequence number
		// big-endian in bytes 2 and 3, a zero timestamp and SSRC 1.
		out.writeBytes(toBytes(ints(0x80, 33, sequence >> 8, sequence & 0xFF, 0, 0, 0, 0, 0, 0, 0, 1)));
		for (byte[] ts : tsPackets) {
			out.writeBytes(ts);
		}
		return out.toByteArray();
	}

	private static int[] ints(int... values) {
		return values;
	}

	private static int[] concat(int[]... parts) {
		int[] all = new int[0];
		for (int[] part : parts) {
			int start = all.length;
			all = Arrays.copyOf(all, start + part.length);
			// Each part is appended in turn, so the parts keep their order.
			System.arraycopy(part, 0, all, start, part.length);
		}
		return all;
	}

	private static byte[] toBytes(int[] values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			// Only the low 8 bits are kept, so a length field written as one value must stay under
			// 256.
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}
}
