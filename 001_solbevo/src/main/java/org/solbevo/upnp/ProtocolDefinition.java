package org.solbevo.upnp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Protocol Definition as defined in UPnP specifications.
 */
public class ProtocolDefinition {

	// DLNA PROPERTIES

	/**
	 * DLNA.ORG_PN property
	 */
	public static final String DLNA_PROPERTY_ORG_PN = "DLNA.ORG_PN";

	/**
	 * DLNA.ORG_PS property
	 */
	public static final String DLNA_PROPERTY_ORG_PS = "DLNA.ORG_PS";

	/**
	 * DLNA.ORG_OP property
	 */
	public static final String DLNA_PROPERTY_ORG_OP = "DLNA.ORG_OP";

	/**
	 * DLNA.ORG_CI property
	 */
	public static final String DLNA_PROPERTY_ORG_CI = "DLNA.ORG_CI";

	/**
	 * DLNA.ORG_FLAGS property
	 */
	public static final String DLNA_PROPERTY_ORG_FLAGS = "DLNA.ORG_FLAGS";

	/**
	 * DLNA.ORG_FLAGS Limited Operations Flags: Time-Based Seek
	 * 
	 * @see #hasDLNAFlag(String)
	 */
	public static final String DLNA_FLAG_TIMEBASED_SEEK = "Limited Operations Flags: Time-Based Seek";

	/**
	 * DLNA.ORG_FLAGS Limited Operations Flags: Byte-Based Seek
	 * 
	 * @see #hasDLNAFlag(String)
	 */
	public static final String DLNA_FLAG_BYTEBASED_SEEK = "Limited Operations Flags: Byte-Based Seek";

	/**
	 * DLNA.ORG_FLAGS DLNA PlayContainer
	 * 
	 * @see #hasDLNAFlag(String)
	 */
	public static final String DLNA_FLAG_PLAYCONTAINER = "DLNA PlayContainer";

	/**
	 * DLNA.ORG_FLAGS UCDAM S0 Increasing
	 * 
	 * @see #hasDLNAFlag(String)
	 */
	public static final String DLNA_FLAG_S0_INCREASING = "UCDAM S0 Increasing";

	/**
	 * DLNA.ORG_FLAGS UCDAM SN Increasing
	 * 
	 * @see #hasDLNAFlag(String)
	 */
	public static final String DLNA_FLAG_SN_INCREASING = "UCDAM SN Increasing";

	/**
	 * DLNA.ORG_FLAGS Pause media operation support for RTP Serving Endpoints
	 * 
	 * @see #hasDLNAFlag(String)
	 */
	public static final String DLNA_FLAG_RTSP_PAUSE = "Pause media operation support for RTP Serving Endpoints";

	/**
	 * DLNA.ORG_FLAGS Streaming Mode
	 * 
	 * @see #hasDLNAFlag(String)
	 */
	public static final String DLNA_FLAG_STREAMING_MODE = "Streaming Mode";

	/**
	 * DLNA.ORG_FLAGS Interactive Mode
	 * 
	 * @see #hasDLNAFlag(String)
	 */
	public static final String DLNA_FLAG_INTERCATIVE_MODE = "Interactive Mode";

	/**
	 * DLNA.ORG_FLAGS Background Mode
	 * 
	 * @see #hasDLNAFlag(String)
	 */
	public static final String DLNA_FLAG_BACKGROUND_MODE = "Background Mode";

	/**
	 * DLNA.ORG_FLAGS HTTP Connection Stalling
	 * 
	 * @see #hasDLNAFlag(String)
	 */
	public static final String DLNA_FLAG_HTTP_CONNECTION_STALLING = "HTTP Connection Stalling";

	/**
	 * DLNA.ORG_FLAGS DLNA v1.5 versioning
	 * 
	 * @see #hasDLNAFlag(String)
	 */
	public static final String DLNA_FLAG_DLNA15 = "DLNA v1.5 versioning";

	// END DLNA PROPERTIES

	// CONTENTFORMAT

	public static final String MIMETYPE_FLAC = "audio/flac";
	public static final String MIMETYPE_OGG = "audio/ogg";
	public static final String MIMETYPE_AC3 = "audio/ac3";

	public static final String MIMETYPE_MKV_AUDIO = "audio/x-matroska";
	public static final String MIMETYPE_MKV_VIDEO = "video/x-matroska";
	public static final String MIMETYPE_JPEG = "image/jpeg";
	public static final String MIMETYPE_MP2T = "video/MP2T";
	public static final String MIMETYPE_MP4_AUDIO = "audio/mp4";
	public static final String MIMETYPE_MP4_VIDEO = "video/mp4";
	public static final String MIMETYPE_MPEG_AUDIO = "audio/mpeg";
	public static final String MIMETYPE_AVI = "video/avi";

	/**
	 * Holds one family of mimetype spellings. Membership is exact, case-sensitive string equality,
	 * and duplicate spellings collapse into one entry.
	 */
	private static class SynonymicGroup {
		private final HashSet<String> setSynonyms;

		private SynonymicGroup(String[] arrSynonyms) {
			setSynonyms = new HashSet<String>(2);
			if (arrSynonyms == null)
				throw new IllegalArgumentException("Array required");
			for (int i = 0; i < arrSynonyms.length; i++) {
				setSynonyms.add(arrSynonyms[i]);
			}
		}

		public boolean isSynonymGroupFor(String mimetype) {
			return setSynonyms.contains(mimetype);
		}
	}

	// END CONTENTFORMAT

	// EXAMPLES

	/**
	 * Examples
	 */
	public static final ProtocolDefinition PROTOCOL_FLAC_AUDIO = new ProtocolDefinition("http-get", "*",
			MIMETYPE_FLAC, "*");

	/**
	 * Examples
	 */
	public static final ProtocolDefinition PROTOCOL_OGG_AUDIO = new ProtocolDefinition("http-get", "*",
			MIMETYPE_OGG, "*");

	/**
	 * Examples
	 */
	public static final ProtocolDefinition PROTOCOL_MPEG_AUDIO = new ProtocolDefinition("http-get", "*",
			MIMETYPE_MPEG_AUDIO, "*");

	/**
	 * Examples
	 */
	public static final ProtocolDefinition PROTOCOL_WMA = new ProtocolDefinition("http-get", "*", "audio/x-ms-wma",
			"*");

	/**
	 * Examples
	 */
	public static final ProtocolDefinition PROTOCOL_WAX = new ProtocolDefinition("http-get", "*", "audio/x-ms-wax",
			"*");

	/**
	 * Examples
	 */
	public static final ProtocolDefinition PROTOCOL_MP4_AUDIO = new ProtocolDefinition("http-get", "*",
			MIMETYPE_MP4_AUDIO, "*");

	/**
	 * Examples
	 */
	public static final ProtocolDefinition PROTOCOL_MP4_VIDEO = new ProtocolDefinition("http-get", "*",
			MIMETYPE_MP4_VIDEO, "*");

	/**
	 * Examples
	 */
	public static final ProtocolDefinition PROTOCOL_AC3_AUDIO = new ProtocolDefinition("http-get", "*",
			MIMETYPE_AC3, "*");

	/**
	 * Examples
	 */
	public static final ProtocolDefinition PROTOCOL_MKV_AUDIO = new ProtocolDefinition("http-get", "*",
			MIMETYPE_MKV_AUDIO, "*");

	/**
	 * Examples
	 */
	public static final ProtocolDefinition PROTOCOL_MKV_VIDEO = new ProtocolDefinition("http-get", "*",
			MIMETYPE_MKV_VIDEO, "*");

	/**
	 * Examples
	 */
	public static final ProtocolDefinition PROTOCOL_JPEG = new ProtocolDefinition("http-get", "*", MIMETYPE_JPEG,
			"*");

	/**
	 * Examples
	 */
	public static final ProtocolDefinition PROTOCOL_MP2T = new ProtocolDefinition("http-get", "*", MIMETYPE_MP2T,
			"*");
	
	/**
	 * Examples
	 */
	public static final ProtocolDefinition PROTOCOL_AVI = new ProtocolDefinition("http-get", "*", MIMETYPE_AVI,
			"*");

	// END EXAMPLES

	/**
	 * List of synonymic mimetype variants and compatibility checks
	 */
	private static final List<SynonymicGroup> LISTSYNONYMS;
	static {
		// Filled once during class initialisation and never changed afterwards. The example
		// constants above are built earlier in textual order, so the constructor must never read
		// this list.
		LISTSYNONYMS = new ArrayList<SynonymicGroup>();
		// ogg
		LISTSYNONYMS.add(new SynonymicGroup(new String[] { MIMETYPE_OGG, "audio/x-ogg", "application/x-ogg",
				"application/ogg" }));
		// flac
		LISTSYNONYMS.add(new SynonymicGroup(new String[] { MIMETYPE_FLAC, "application/flac",
				"application/x-flac", "audio/x-flac" }));
		
		// aac
		LISTSYNONYMS.add(new SynonymicGroup(new String[] { "audio/m4a", MIMETYPE_MP4_AUDIO, "audio/x-aac",
				"audio/aac" }));

		// mp4 video
		LISTSYNONYMS.add(new SynonymicGroup(new String[] { MIMETYPE_MP4_VIDEO, "video/x-m4v",
				"video/m4v" }));

		// ac3
		LISTSYNONYMS.add(new SynonymicGroup(new String[] { MIMETYPE_AC3, "audio/x-ac3" }));

		// mkv audio
		LISTSYNONYMS.add(new SynonymicGroup(new String[] { MIMETYPE_MKV_AUDIO, "audio/mkv" }));

		// mkv video
		LISTSYNONYMS.add(new SynonymicGroup(new String[] { MIMETYPE_MKV_VIDEO, "video/x-mkv" }));

		// jpeg
		LISTSYNONYMS.add(new SynonymicGroup(new String[] { MIMETYPE_JPEG, "image/jpg" }));

		// avi
		LISTSYNONYMS.add(new SynonymicGroup(new String[] { MIMETYPE_AVI, "video/msvideo", "video/x-msvideo" }));

	}

	private final String internetProtocolName;
	private final String networkName;
	private final String contentFormat;
	private final String additionalInfo;
	private final boolean isDLNA;
	private final Map<String, String> mapDLNAProperties;

	/**
	 * Constructor
	 * 
	 * @param internetProtocolName
	 *            the file specific internetProtocolName
	 * @param networkName
	 *            the network name for protocolInfo
	 * @param contentFormat
	 *            the contentformat of the file
	 * @param additionalInfo
	 *            the additional info protocol
	 */
	public ProtocolDefinition(String internetProtocolName, String networkName, String contentFormat,
			String additionalInfo) {
		if ((internetProtocolName == null) || (networkName == null) || (contentFormat == null)
				|| (additionalInfo == null)) {
			throw new IllegalArgumentException("All parameters must be given");
		} else {
			this.additionalInfo = additionalInfo;
			this.contentFormat = contentFormat;
			this.networkName = networkName;
			this.internetProtocolName = internetProtocolName;
			// The test is a case-sensitive substring match anywhere in the fourth field. The
			// example constants use "*", so they are never DLNA.
			this.isDLNA = additionalInfo.indexOf("DLNA") > -1;
			if (isDLNA) { // try to parse DLNA relevant stuff
				this.mapDLNAProperties = parseDLNAProperties(additionalInfo);
			} else {
				// An empty map rather than null lets the lookups below run without a null check.
				this.mapDLNAProperties = new HashMap<String, String>();
			}
		}
	}

	/*
	 * Splits the additional info into key=value properties and decodes the
	 * DLNA.ORG_FLAGS bits into boolean flag entries
	 */
	private static Map<String, String> parseDLNAProperties(String additionalInfo) {
		Map<String, String> map = new HashMap<String, String>();
		// Tokens without '=' are skipped and a repeated key keeps its last value. The value is
		// everything after the first '=', so "A=b=c" stores "b=c" under "A".
		for (StringTokenizer tokenizer = new StringTokenizer(additionalInfo, ";"); tokenizer.hasMoreElements();) {
			String part = tokenizer.nextToken();
			int index = part.indexOf('=');
			if (index < 0)
				continue;
			map.put(part.substring(0, index), part.substring(index + 1, part.length()));
		}
		String flags = map.get(DLNA_PROPERTY_ORG_FLAGS);
		// Bits are decoded only when the flags value is exactly 32 characters. Any other length
		// leaves only the raw properties in the map.
		if (flags != null && flags.length() == 32) {
			// The third hex character carries the v1.5 bit (1), stalling (2), background (4) and
			// interactive (8). A non-hex character gives -1, and every bit of -1 tests as set. For
			// example, "017000..." gives digit2 = 7, which is v1.5, stalling and background but
			// not interactive.
			int digit2 = Character.digit(flags.charAt(2), 16);
			boolean isDLNA15 = (digit2 & 1) == 1;
			// Decoded flags share the property map under their descriptive names and are stored as
			// "true"/"false" for hasDLNAFlag to parse.
			map.put(DLNA_FLAG_DLNA15, Boolean.toString(isDLNA15));
			if (isDLNA15) {
				// v 1.5 compliant
				boolean isConnectionStalling = (digit2 & 2) == 2;
				map.put(DLNA_FLAG_HTTP_CONNECTION_STALLING, Boolean.toString(isConnectionStalling));
				boolean isBackgroundMode = (digit2 & 4) == 4;
				map.put(DLNA_FLAG_BACKGROUND_MODE, Boolean.toString(isBackgroundMode));
				boolean isInteractiveMode = (digit2 & 8) == 8;
				map.put(DLNA_FLAG_INTERCATIVE_MODE, Boolean.toString(isInteractiveMode));

				// Example: with "017000...", digit1 = 1, so only streaming mode is set.
				int digit1 = Character.digit(flags.charAt(1), 16);

				boolean isStreamingMode = (digit1 & 1) == 1;
				map.put(DLNA_FLAG_STREAMING_MODE, Boolean.toString(isStreamingMode));
				boolean isRTSPPauseSupported = (digit1 & 2) == 2;
				map.put(DLNA_FLAG_RTSP_PAUSE, Boolean.toString(isRTSPPauseSupported));
				boolean isSNIncreasing = (digit1 & 4) == 4;
				map.put(DLNA_FLAG_SN_INCREASING, Boolean.toString(isSNIncreasing));
				boolean isS0Increasing = (digit1 & 8) == 8;
				map.put(DLNA_FLAG_S0_INCREASING, Boolean.toString(isS0Increasing));

				// Example: with "017000...", digit0 = 0, so no seek or PlayContainer flag is set.
				int digit0 = Character.digit(flags.charAt(0), 16);

				boolean isPlayContainer = (digit0 & 1) == 1;
				map.put(DLNA_FLAG_PLAYCONTAINER, Boolean.toString(isPlayContainer));
				boolean isByteBasedSeek = (digit0 & 2) == 2;
				map.put(DLNA_FLAG_BYTEBASED_SEEK, Boolean.toString(isByteBasedSeek));
				boolean isTimeBasedSeek = (digit0 & 4) == 4;
				map.put(DLNA_FLAG_TIMEBASED_SEEK, Boolean.toString(isTimeBasedSeek));
			} else {
				// v 1.0
				boolean isConnectionStalling = (digit2 & 2) == 2;
				map.put(DLNA_FLAG_HTTP_CONNECTION_STALLING, Boolean.toString(isConnectionStalling));
			}
		}
		return map;
	}

	/**
	 * Protocol info string value as provided by UPnP devices, for example
	 * http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM;DLNA.ORG_OP=01;DLNA.ORG_CI=1;
	 * DLNA.ORG_FLAGS=00f00000000000000000000000000000
	 * 
	 * @param protocolInfo
	 *            the protocol info string
	 * @return the protocol definition or null if it is not compliant
	 */
	public static ProtocolDefinition parse(String protocolInfo) {
		// StringTokenizer drops empty fields, so "http-get::x:y" yields three tokens and returns
		// null. A colon inside the fourth field cuts it short, and tokens beyond the fourth are
		// ignored. A null argument throws NullPointerException.
		StringTokenizer tokenizer = new StringTokenizer(protocolInfo, ":");
		if (tokenizer.hasMoreElements()) {
			String protocolName = tokenizer.nextToken();
			if (tokenizer.hasMoreElements()) {
				String networkName = tokenizer.nextToken();
				if (tokenizer.hasMoreElements()) {
					String contentFormat = tokenizer.nextToken();
					if (tokenizer.hasMoreElements()) {
						String additionalInfo = tokenizer.nextToken();
						// Tokens here are never null, so the constructor's exception cannot occur
						// on this path. Any exception is still mapped to null.
						try {
							return new ProtocolDefinition(protocolName, networkName, contentFormat, additionalInfo);
						} catch (Exception e) {
							// missing a parameter, set to null
							return null;
						}
					} else {
						return null;
					}
				} else {
					return null;
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Check if this protocol is identical with the given
	 * 
	 * @param other
	 *            the other protocol
	 * @return true if its identical
	 */
	public boolean isIdentical(ProtocolDefinition other) {
		// All four fields must match with case-sensitive equality. Parsed DLNA properties are not
		// compared separately. A null argument throws unless this is also null.
		if (this == other) {
			return true;
		}
		if (!this.additionalInfo.equals(other.additionalInfo)) {
			return false;
		}
		if (!this.contentFormat.equals(other.contentFormat)) {
			return false;
		}
		if (!this.networkName.equals(other.networkName)) {
			return false;
		}
		if (!this.internetProtocolName.equals(other.internetProtocolName)) {
			return false;
		}
		return true;
	}

	/**
	 * Checks if a flag is given in the additional info protocol.
	 * 
	 * @param flagName
	 *            the flag name to search for
	 * @return true if it has the flag
	 */
	public boolean hasDLNAFlag(String flagName) {
		if (flagName != null) {
			if (isDLNA()) {
				String value = mapDLNAProperties.get(flagName);
				if (value == null) {
					return false;
				} else {
					// Boolean.parseBoolean is true only for "true", ignoring case. A raw property
					// such as DLNA.ORG_OP=01 therefore reads as false here.
					return Boolean.parseBoolean(value);
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Returns the additional information of the given DLNA argument if the profile is DLNA
	 * compliant.
	 * 
	 * @param paramName
	 *            the parameter name to search for
	 * @return the value of the property or null, if not found or not DLNA compliant
	 */
	public String getDLNAParameterValue(String paramName) {
		if (paramName != null) {
			if (isDLNA()) {
				// Also returns decoded flag entries as "true"/"false" when asked by flag name.
				return mapDLNAProperties.get(paramName);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Checks if the protocol information is in DLNA format.
	 * 
	 * @return true if it is in DLNA format
	 */
	public boolean isDLNA() {
		return this.isDLNA;
	}

	/**
	 * Indicates that the contentformat denotes an audio format
	 * 
	 * @return true if it is an audio media
	 */
	public boolean isAudio() {
		// Case-sensitive prefix test; "Audio/mpeg" is not audio.
		if (contentFormat.startsWith("audio/")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Check if this protocol is compatible with the given. Compared are
	 * internetProtocolName, contentFormat and DLNA profile info (if it
	 * applies)
	 * 
	 * @param other
	 *            the protocol for comparison
	 * @return true if it is compatible. false if protocols differ.
	 */
	public boolean isCompatible(ProtocolDefinition other) {
		// The network name is never compared, so "*" and a concrete network are treated alike.
		if (!this.internetProtocolName.equals(other.internetProtocolName)) {
			return false;
		}
		if (!this.contentFormat.equals(other.contentFormat)) {
			// Example: "audio/ogg" and "application/ogg" pass here because they share a synonym
			// group.
			if (!ProtocolDefinition.areSynonymic(this.contentFormat, other.contentFormat)) {
				return false;
			}
		}
		// now content format not null
		if (this.isDLNA && other.isDLNA) {
			// both are DLNA
			String pn = this.mapDLNAProperties.get(DLNA_PROPERTY_ORG_PN);
			// Only this side's DLNA.ORG_PN matters. If it is absent, any profile on the other side
			// is accepted. If it is present and the other side has none, the result is false.
			if (pn == null) {
				return true;
			} else {
				String otherpn = other.mapDLNAProperties.get(DLNA_PROPERTY_ORG_PN);
				return pn.equals(otherpn);
			}
		} else {
			return true;
		}
	}

	/**
	 * Checks if the given contentformat is compatible so that it can be played
	 * as this contentformat. Compatibility is checked.
	 * 
	 * @param contentFormat
	 *            the content format to test for compatibility
	 * @return true if compatible
	 */
	public boolean isCompatibleContentFormat(String contentFormat) {
		if (contentFormat == null) {
			return false;
		} else {
			// Identical formats are compatible. Otherwise only synonym groups count, so
			// "audio/x-ms-wma" matches only itself.
			return this.contentFormat.equals(contentFormat)
					|| ProtocolDefinition.areSynonymic(this.contentFormat, contentFormat);
		}
	}

	/**
	 * Checks if two mime types are synonymic
	 * 
	 * @param mimetype1
	 *            the first mime type
	 * @param mimetype2
	 *            the second mime type
	 * @return true if they are synonymic
	 */
	private static boolean areSynonymic(String mimetype1, String mimetype2) {
		if ((mimetype1 == null) || (mimetype2 == null)) {
			return false;
		}
		// Groups share no spellings, so at most one group can contain mimetype1.
		for (int i = 0; i < LISTSYNONYMS.size(); i++) {
			SynonymicGroup group = LISTSYNONYMS.get(i);
			if (group.isSynonymGroupFor(mimetype1)) {
				// first one is part of synonymic group, check for second
				if (group.isSynonymGroupFor(mimetype2)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return returns the protocolName
	 */
	public String getProtocolName() {
		return internetProtocolName;
	}

	/**
	 * @return returns the file specific additional info protocol part
	 */
	public String getAdditionalInfo() {
		return additionalInfo;
	}

	/**
	 * @return returns the networkName
	 */
	public String getNetworkName() {
		return networkName;
	}

	/**
	 * @return returns the contentFormat
	 */
	public String getContentFormat() {
		return contentFormat;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ProtocolDefinition [protocolname=");
		builder.append(internetProtocolName);
		builder.append(", networkName=");
		builder.append(networkName);
		builder.append(", contentFormat=");
		builder.append(contentFormat);
		builder.append(", additionalInfo=");
		builder.append(additionalInfo);
		builder.append(", isDLNA=");
		builder.append(isDLNA);
		builder.append("]");
		return builder.toString();
	}

}
