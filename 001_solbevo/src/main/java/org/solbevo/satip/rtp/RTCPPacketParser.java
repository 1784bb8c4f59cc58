/*
 * Splits a byte buffer of back-to-back RTCP packets into RTCPPacket objects. The constructor loads
 * the buffer through initialize. parseData then calls parsePacket in a loop; it reads the 4-byte
 * common header and passes the PT byte to the reader for sender report, source description or app
 * bodies. Every reader takes bytes in sequence from the same buffer, so each body must be read to
 * its end before the next header is read.
 */
package org.solbevo.satip.rtp;

import java.util.Collection;
import java.util.LinkedList;

import org.solbevo.satip.internal.AbstractByteArrayProtocolParser;

public class RTCPPacketParser extends AbstractByteArrayProtocolParser {

	RTCPPacketParser(final byte[] packetData, final int length) throws IllegalStateException {
		super();
		initialize(packetData, length);
	}

	public Collection<RTCPPacket> parseData() {
		Collection<RTCPPacket> packets = new LinkedList<RTCPPacket>();

		RTCPPacket p = null;
		try {
			// Null results are dropped. An IllegalStateException, such as RTCPPacket throws for a
			// version other than 2, ends the loop silently, and the packets parsed before it are
			// still returned.
			do {
				p = parsePacket();
				if (p != null) {
					packets.add(p);
				}
			} while (getBufferRemainingNumberOfBytes() >= 1);
		} catch (IllegalStateException e) {
		}

		return packets;
	}

	private RTCPPacket parsePacket() throws IllegalStateException {
		int version = (int) getBits(2);
		boolean padding = getBits(1) == 1;
		int toBeDefined = (int) getBits(5);
		int PT = getByte();
		long length = getWord();

		// With a zero length only the 4 header bytes are consumed, and the next loop pass reads
		// the following header.
		if (length == 0) {
			return null;
		}

		switch (PT) {
		case 200:
			return parsePT200Body(version, padding, toBeDefined, length);
		case 202:
			return parsePT202Body(version, padding, toBeDefined, length);
		case 204:
			return parsePT204Body(version, padding, toBeDefined, length);
		}

		System.err.println("Unknown PT type: " + PT);

		// length counts 32-bit words, so an unknown type with length 3 skips 12 bytes.
		for (int i = 0; i < length; i++) {
			getLongWord();
		}

		return null;
	}

	/**
	 * Skips six fixed 32-bit words, then six more for each report block counted by the 5-bit
	 * field. RC 1 consumes 12 words, which is 48 bytes.
	 */
	private RTCPPacket parsePT200Body(int version, boolean padding, int RC, long length) throws IllegalStateException {
		getLongWord();
		getLongWord();
		getLongWord();
		getLongWord();
		getLongWord();
		getLongWord();

		for (int i = 0; i < RC; i++) {
			getLongWord();
			getLongWord();
			getLongWord();
			getLongWord();
			getLongWord();
			getLongWord();
		}
		return new RTCPPacket(version, RTCPPacket.PacketType.SenderReport);
	}

	private RTCPPacket parsePT202Body(int version, boolean padding, int SC, long length) throws IllegalStateException {
		RTCPPacket packet = new RTCPPacket(version, RTCPPacket.PacketType.SourceDescription);
		int startIndex = getBufferIndex();

		for (int i = 0; i < SC; i++) {
			getLongWord();
			if (!parseSDESItem(packet)) {
				return null;
			}
		}

		// length*4 is the body size in bytes. If the chunks used that many bytes or more, it
		// throws and parseData stops.
		if ((getBufferIndex() - startIndex) < (length * 4)) {
			consumeToNextBoundary();
		} else {
			throw new IllegalStateException("SDES list end invalid");
		}
		return packet;
	}

	/**
	 * Reads a type byte, a length byte and then that many bytes as UTF-8. The value is stored
	 * under the type as a decimal string, so type 1 gives key "1".
	 */
	private boolean parseSDESItem(RTCPPacket packet) throws IllegalStateException {
		long entryType = getByte();

		int length = getByte();
		byte[] content = new byte[length];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) getByte();
		}
		packet.addValue(Long.toString(entryType), buildString(content, "UTF-8"));

		return true;
	}

	/**
	 * Reads a 32-bit word, a 4-byte ASCII name, a skipped 16-bit word, and a 16-bit length
	 * followed by that many UTF-8 bytes.
	 */
	private RTCPPacket parsePT204Body(int version, boolean padding, int SC, long length) throws IllegalStateException {
		RTCPPacket packet = new RTCPPacket(version, RTCPPacket.PacketType.App);
		getLongWord();

		byte[] content = new byte[4];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) getByte();
		}
		packet.addValue("name", buildString(content, "ASCII"));

		getWord();

		int string_length = getWord();
		content = new byte[string_length];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) getByte();
		}
		packet.addValue("string", buildString(content, "UTF-8"));
		consumeToNextBoundary();

		return packet;
	}

}
