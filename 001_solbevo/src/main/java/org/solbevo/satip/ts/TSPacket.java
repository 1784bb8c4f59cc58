/*
 * Immutable record of one parsed transport stream packet, created by TSPacketParser from the
 * 4-byte header and the bytes after it.
 */
package org.solbevo.satip.ts;

public class TSPacket {

	private final int PID;
	/**
	 * Null when the packet carried only an adaptation field; getPayload returns this same array
	 * reference.
	 */
	private final byte[] payload;
	/**
	 * True when the two scrambling-control bits are non-zero.
	 */
	private final boolean encrypted;
	private final boolean pusi;
	/**
	 * Only exposed through toString.
	 */
	private final long ContinuityCounter;

	TSPacket(int PID, boolean encrypted, byte[] payload,
		boolean PUSI, long ContinuityCounter) {
		this.PID = PID;
		this.encrypted = encrypted;
		this.payload = payload;
		this.pusi = PUSI;
		this.ContinuityCounter = ContinuityCounter;
	}

	public int getPID () {
		return this.PID;
	}
	
	public byte[] getPayload () {
		return this.payload;
	}
	
	public boolean isEncrypted () {
		return this.encrypted;
	}

	public boolean hasPayloadUntilStartIndicator () {
		return this.pusi;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TSData [PID=");
		builder.append(this.PID);
		builder.append(", ");
		builder.append("encrypted=");
		builder.append(this.encrypted);
		builder.append(", pusi=");
		builder.append(this.pusi);
		builder.append(", ContinuityCounter=");
		builder.append(this.ContinuityCounter);
		builder.append("]");
		return builder.toString();
	}

}
