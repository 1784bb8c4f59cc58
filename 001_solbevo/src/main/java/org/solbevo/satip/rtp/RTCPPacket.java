/*
 * Holds one parsed RTCP packet: its version, its kind and a map of string values keyed by name.
 * The package-private constructor and addValue let the parser in this package fill it, while
 * outside code only reads version and type.
 */
package org.solbevo.satip.rtp;

import java.util.HashMap;
import java.util.Map;

public class RTCPPacket {
	// value in PT
	public enum PacketType {
		/**
		 * Each constant carries the PT byte value that RTCPPacketParser switches on.
		 */
		SenderReport(200), SourceDescription(202), App(204);
		private final int pt;

		private PacketType(int pt) {
			this.pt = pt;
		}

		public int getPt() {
			return pt;
		}
	}

	private final int version;
	private final PacketType type;

	/**
	 * put replaces an earlier value under the same key, so a repeated key keeps only the last one.
	 */
	private final Map<String, String> mapValues = new HashMap<String, String>();

	RTCPPacket(int version, PacketType type) throws IllegalStateException {
		this.version = version;

		// Any version other than 2 throws, so no packet object is returned for it.
		if (version != 2) {
			throw new IllegalStateException("Version not as expected: " + Integer.toString(version));
		}
		this.type = type;
	}

	void addValue(String key, String value) {
		mapValues.put(key, value);
	}

	public int getVersion() {
		return version;
	}

	public PacketType getType() {
		return type;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RTCPPacket [");
		if (type != null) {
			builder.append("type=");
			builder.append(type);
			builder.append(", ");
		}
		if (mapValues != null) {
			builder.append("mapValues=");
			builder.append(mapValues);
		}
		builder.append("]");
		return builder.toString();
	}

}
