/*
 * Keeps one RTP packet's sequence number and the payload bytes that follow its header. The array
 * is stored and returned as the same reference.
 */
package org.solbevo.satip.rtp;

public class RTPPacket {

	private final int sequence_number;
	private final byte[] tsData;

	RTPPacket(int version, int sequence_number, byte[] tsData) {
		// Any version other than 2 throws before either field is set.
		if (version != 2) {
			throw new IllegalStateException("Version not as expected: " + Integer.toString(version));
		}
		this.sequence_number = sequence_number;
		this.tsData = tsData;
	}

	public byte[] getTsData() {
		return tsData;
	}

	public int getSequenceNumber() {
		return sequence_number;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RTPPacket [sequence_number=");
		builder.append(sequence_number);
		builder.append(", data length=");
		builder.append(tsData.length);
		builder.append("]");
		return builder.toString();
	}

}
