/*
 * Splits the transport stream data of each RTP packet into 188-byte TS packets. parseData checks
 * RTP sequence order, loads the data into the inherited byte buffer and calls parsePacket
 * repeatedly. parsePacket reads the header bits and, depending on the adaptation field control,
 * skips the adaptation field through parseAdaptationField before taking the rest of the packet as
 * payload. The last sequence number is kept between calls, so the order check spans all calls on
 * one instance.
 */
package org.solbevo.satip.ts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.solbevo.satip.internal.AbstractByteArrayProtocolParser;
import org.solbevo.satip.internal.SatIPConnection;
import org.solbevo.satip.rtp.RTPPacket;

public class TSPacketParser extends AbstractByteArrayProtocolParser {

	/** MPEG TS packet length */
	final static int TS_PACKET_SIZE = 188;

	private static final Logger LOG = Logger.getLogger(SatIPConnection.class.getName());
	
	/**
	 * -1 means no RTP packet has been seen yet, which disables the order check.
	 */
	private int lastSequenceNumber = -1;

	/**
	 * Parse MPEG TS Packages
	 * 
	 * @param packet
	 */
	public Collection<TSPacket> parseData(RTPPacket packet)
			throws IllegalStateException {
		// Check order; sequence number 0 is accepted at any time
		if (lastSequenceNumber != -1 && packet.getSequenceNumber() != 0 &&
				lastSequenceNumber + 1 != packet.getSequenceNumber()) {
			// The new number is stored before throwing, so after a gap the stream resyncs: with
			// last=5, incoming 7 throws with expected=6, and then 8 is accepted.
			int expected = lastSequenceNumber + 1;
			lastSequenceNumber = packet.getSequenceNumber();
			throw new IllegalStateException("RTP packet in wrong order; expected=" +
					expected + " <-> incoming=" + packet.getSequenceNumber());
		}
		lastSequenceNumber = packet.getSequenceNumber();
		
		initialize(packet.getTsData());
		if (getBufferLength() == 0) {
			return Collections.emptyList();
		}
		// Only whole packets are parsed; a length of 376 passes, 377 is rejected.
		if (getBufferLength() % TS_PACKET_SIZE != 0) {
			throw new IllegalStateException(
					"TS packets on RTP packet are not correct alligned as n*188 bytes, length="
							+ getBufferLength());
		}
		
		Collection<TSPacket> packets = new ArrayList<TSPacket>(getBufferLength() / TS_PACKET_SIZE + 1);

		while (getBufferRemainingNumberOfBytes() > 0) {
			TSPacket tsPacket = this.parsePacket();
			// A null result (missing sync byte or adaptation field control 0) ends parsing, and
			// any packets after it in this buffer are dropped.
			if (tsPacket == null) {
				break;
			}
			packets.add(tsPacket);
		}

		return packets;
	}

	private TSPacket parsePacket() {
		// This is taken before the sync byte is read, so the payload is whatever remains of the
		// 188 bytes; with no adaptation field that is 188 - 4 = 184.
		int nextTSPacketStart = getBufferIndex() + TS_PACKET_SIZE;

		// Synchronisation Byte for 188 long packages
		int syncByte = getByte();
		if (syncByte != 0x47) {
			return null;
		}

		/* TransportErrorIndicator */getBits(1);
		boolean PUSI = getBits(1) == 0x01;
		/* TransportPrority */getBits(1);
		int PID = (int) getBits(13);
		long TSC = getBits(2);
		int AdaptationFieldControl = (int) getBits(2);
		long ContinuityCounter = getBits(4);

		byte[] payload = null;
		switch (AdaptationFieldControl) {
		case 0x01:
			// no adaption field
			payload = parsePayload(nextTSPacketStart - this.getBufferIndex());
			break;
		case 0x02:
			// only adaption field
			parseAdaptationField();
			break;
		case 0x03:
			// adaption field + payload
			parseAdaptationField();
			payload = parsePayload(nextTSPacketStart - this.getBufferIndex());
			break;
		default:
			LOG.log(Level.FINE, "Unsupported TS Adaptation Field Control: " +
					Integer.toBinaryString(AdaptationFieldControl));
			return null;
		}

		return new TSPacket(PID, TSC != 0, payload, PUSI, ContinuityCounter);
	}

	private void parseAdaptationField() {
		int AdaptationFieldLength = getByte();
		if (AdaptationFieldLength == 0) {
			return;
		}
		// The length counts the bytes after the length byte itself, so fieldEnd is measured from
		// the current index; a length of 0 returns early, because no flags byte follows.
		int fieldEnd = this.getBufferIndex() + AdaptationFieldLength;

		/* discontinuity_indicator */getBits(1);
		/* random_access_indicator */getBits(1);
		/* elementary_stream_priority_indicator */getBits(1);
		boolean PCR = getBits(1) == 0x01;
		boolean OPCR = getBits(1) == 0x01;
		boolean SplicingPointFlag = getBits(1) == 0x01;
		boolean TransportPrivateDataFlag = getBits(1) == 0x01;
		boolean AdaptationFieldxtensionFlag = getBits(1) == 0x01;

		if (PCR) {
			this.getBits(32); // Program Clock Ref - Base
			this.getBits(16); // Program Clock Ref - Extension
		}

		if (OPCR) {
			this.getBits(32); // Optional Program Clock Ref - Base
			this.getBits(16); // Optional Program Clock Ref - Extension
		}

		if (SplicingPointFlag) {
			this.getByte(); // Splice Count Down
		}

		if (TransportPrivateDataFlag) {
			int TransportPrivateDataLength = this.getByte();
			this.getBytes(TransportPrivateDataLength);
		}

		if (AdaptationFieldxtensionFlag) {
			this.parseAdaptionFieldExtension();
		}

		// skip adaption field
		int remaining = getBufferIndexDistance(fieldEnd);
		if (remaining > 0) {
			this.skipBytes(remaining);
		}
	}

	private void parseAdaptionFieldExtension() {
		// Extension length byte; any extension bytes not read by the flags below are skipped
		// afterwards by the fieldEnd skip in parseAdaptationField.
		this.getByte();

		boolean LTW = getBits(1) == 0x01;
		boolean PiecewiseRateFlag = getBits(1) == 0x01;
		boolean SeamlessSpliceFlag = getBits(1) == 0x01;
		this.getBits(5); // Reserved

		if (LTW) {
			this.getWord();
		}
		if (PiecewiseRateFlag) {
			this.getByte();
			this.getByte();
			this.getByte();
		}
		if (SeamlessSpliceFlag) {
			this.getBytes(5);
		}
	}

	private byte[] parsePayload(int length) {
		return this.getBytes(length);
	}
}
