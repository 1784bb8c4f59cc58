package org.solbevo.satip.rtp;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.solbevo.satip.internal.AbstractByteArrayProtocolParser;
import org.solbevo.satip.internal.SatIPConnection;

public class RTPPacketParser extends AbstractByteArrayProtocolParser {

	private static final Logger LOG = Logger.getLogger(SatIPConnection.class
			.getName());

	/**
	 * Returns null when the packet is too small, has the wrong size or has a header parse error.
	 * Example: 1328 bytes = 12 + 7*188 is accepted, 1327 is rejected.
	 */
	public RTPPacket parseData(final byte[] packetData, final int length)
			throws IllegalStateException {

		/*
		 * RTP transport packet: the RTP header followed by a payload made of
		 * n*188 byte TS packets.
		 */

		initialize(packetData, length);

		/*
		 * fixed RTP header = 12 bytes
		 */

		if (getBufferLength() < 12) {
			LOG.log(Level.FINE,
					"RTP transport packet (RTP + n*TS) is too small, ignore packet");
			return null;
		}

		// The size check assumes the fixed 12-byte header only; all bytes after it must form whole
		// 188-byte TS packets.
		if (((getBufferLength() - 12) % 188) != 0) {
			LOG.log(Level.FINE,
					"RTP transport packet (RTP + n*TS) does not match expected size, ignore packet");
			return null;
		}

		try {
			return parsePacket();
		} catch (IllegalStateException ex) {
			LOG.log(Level.WARNING, "Problem parsing RTP header", ex);
			return null;
		}

	}

	private RTPPacket parsePacket() throws IllegalStateException {
		/* get the version number */
		int version = (int) getBits(2);
		/* get the padding bit */
		boolean padding = getBits(1) == 1;
		/* get the extension bit */
		boolean extension = getBits(1) == 1;
		/* get the CSRC count (number of contributing sources) */
		int CC = (int) getBits(4);
		/* skip over the marker bit */
		getBits(1);
		/* skip over the payload type */
		getBits(7);
		/* get the sequence number */
		int sequence_number = getWord();
		/* ignore the time stamp */
		getLongWord();
		/* ignore the synchronization source */
		getLongWord();

		/* skip over any CSRC list */
		for (int i = 0; i < CC && i < 16; i++) {
			// CC has 4 bits, so at most 15 words (60 bytes) are skipped.
			getLongWord();
		}

		if (extension) {
			// The 16-bit profile word is skipped. The extension length counts 32-bit words, e.g. 3
			// skips 12 bytes.
			getWord();
			int extension_length = getWord();
			skipBytes(extension_length * 4);
		}

		if (padding) {
			// Thrown after the header has been read; parseData turns it into a null result.
			throw new IllegalStateException("Padding not supported");
		}

		// Every byte after the header becomes TS data.
		byte[] tsData = getBytes(getBufferRemainingNumberOfBytes());

		return new RTPPacket(version, sequence_number, tsData);
	}
}
