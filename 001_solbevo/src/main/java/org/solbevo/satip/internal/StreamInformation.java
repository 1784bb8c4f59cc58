package org.solbevo.satip.internal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class analyzes a given SDP string. For this the {@link Pattern}
 * 'PATTERN_FORMAT' is used and should be aligned to meet the requirements of
 * the used SDP parameter.
 * 
 */
public final class StreamInformation {

	private static final Logger LOG = Logger.getLogger(SatIPConnection.class
			.getName());

	/*
	 * pattern groups: 1: media, 2: version, 3: sub-version, 4: source, 5-16:
	 * tuner parameters (5: tuner, 6: signal level, 7: frontend lock, 8:
	 * quality, 9: frequency), 18: pids
	 */
	private final Pattern PATTERN_FORMAT = Pattern
			.compile("fmtp\\:(\\d+)\\sver=(\\d+)\\.(\\d+)\\;src=(\\d+)\\;tuner=([^,]+)\\,([^,]+)\\,([^,]+)\\,([^,]+)\\,([^,]+)\\,([^,]+)\\,([^,]+)\\,([^,]+)\\,([^,]+)\\,([^,]+)\\,([^,]+)\\,([^;]+)(\\;pids\\=(.*))?");

	private int version = -1;
	private boolean isStreamActive = false;

	private int quality = -1;
	private boolean frontendLocked = false;
	private int signalLevel = -1;

	/*
	 * action specific
	 */
	private final String query;
	private double frequeny = -1;

	/**
	 * Parsing happens here; only null data throws, while malformed lines are logged and skipped,
	 * leaving the affected fields at their -1/false defaults.
	 */
	StreamInformation(final String query, final String rawString)
			throws IllegalArgumentException {
		this.query = query;
		parseData(rawString);
	}

	/**
	 * SAT>IP query string to setup the connection.
	 *
	 * @return The previously provided URL parameter list.
	 */
	public String getQuery() {
		return query;
	}

	/**
	 * @return The version number given in the SDP "v=" line.
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * @return TRUE if the stream is sending data, else FALSE (e.g. still
	 *         negotiating link or no broadcast available).
	 */
	public boolean isStreamActive() {
		return isStreamActive;
	}

	/**
	 * @return The lock frequency in MHz.
	 */
	public double getFrequeny() {
		return frequeny;
	}

	/**
	 * <code>
	 <table>
	 <tr><td>quality</td><td>The chosen demodulator has a PEV value of</td></tr>
	 <tr><td>15</td><td>10-5</td></tr>
	 <tr><td>14</td><td>2x10-5</td></tr>
	 <tr><td>13</td><td>5x10-5</td></tr>
	 <tr><td>12</td><td>10-4</td></tr>
	 <tr><td>11</td><td>2x10-4</td></tr>
	 <tr><td>10</td><td>5x10-4</td></tr>
	 <tr><td>9</td><td>10-3</td></tr>
	 <tr><td>8</td><td>2x10-3</td></tr>
	 <tr><td>7</td><td>5x10-3</td></tr>
	 <tr><td>6</td><td>10-2</td></tr>
	 <tr><td>5</td><td>2 x10-2</td></tr>
	 <tr><td>4</td><td>5 x10-2</td></tr>
	 <tr><td>3</td><td>10-1</td></tr>
	 <tr><td>2</td><td>2x10-1</td></tr>
	 <tr><td>1</td><td>5x10-1</td></tr>
	 <tr><td>0</td><td>1</td></tr>
	 </table>
	 * </code>
	 *
	 * @return Quality of the lock signal in DVB SI lock units.
	 */
	public int getQuality() {
		return quality;
	}

	/**
	 * @return TRUE in case the physical lock was successful, else for example
	 *         the current requested modulation parameter were wrong.
	 */
	public boolean isFrontendLocked() {
		return frontendLocked;
	}

	/**
	 * @return Level of the lock signal.
	 */
	public int getSignalLevel() {
		return signalLevel;
	}

	/**
	 * Each line is split at its first '=' (char code 61). The key must be exactly one character
	 * after trimming. The value keeps any later '=', e.g. "a=fmtp:33 ver=1.0;..." gives key "a"
	 * and value "fmtp:33 ver=1.0;...".
	 */
	private void parseData(final String rawString)
			throws IllegalArgumentException {
		if (rawString == null) {
			throw new IllegalArgumentException("no data");
		}

		BufferedReader reader = new BufferedReader(new StringReader(rawString));

		while (true) {
			String line;
			try {
				line = reader.readLine();
			} catch (IOException e) {
				e.printStackTrace();
				continue;
			}

			if (line == null) {
				break;
			}

			if (line.isEmpty()) {
				continue;
			}

			final int index = line.indexOf(61);

			if (index < 0) {
				LOG.log(Level.FINER,
						"SDP formatted data contains invalid line: " + line);
			} else {
				final String key = line.substring(0, index).trim();
				if (key.length() != 1) {
					LOG.log(Level.FINER,
							"SDP formatted data contains invalid key: " + line);
					continue;
				}

				final String value = line.substring(index + 1).trim();

				// A bad value, such as a non-numeric "v=" line, only drops that line; parsing goes
				// on with the next one.
				try {
					switch (key.charAt(0)) {
					case 'a':
						readAttribute(value);
						// continue here applies to the enclosing while loop, so recognised keys
						// skip the unsupported-key log.
						continue;
					case 'c':
						continue;
					case 'm':
						continue;
					case 'o':
						continue;
					case 'v':
						readVersion(value);
						continue;
					case 's':
						continue;
					case 't':
						continue;
					default:
						LOG.log(Level.FINER,
								"SDP formatted data contains unsupported key: "
										+ line);
					}
				} catch (Exception ex) {
					LOG.log(Level.FINER,
							"SDP formatted data contains invalid value: " + line,
							ex);
				}
			}
		}
	}

	/**
	 * A NumberFormatException is caught in parseData, and version then stays -1.
	 */
	private void readVersion(final String data) {
		version = Integer.parseInt(data);
	}

	/**
	 * Later lines override earlier ones. With neither "inactive" nor "sendonly", the stream counts
	 * as inactive. Those two match case-insensitively, but the "fmtp:" prefix is case-sensitive.
	 */
	private void readAttribute(final String data) {
		if ("inactive".equalsIgnoreCase(data)) {
			isStreamActive = false;
		} else if ("sendonly".equalsIgnoreCase(data)) {
			isStreamActive = true;
		} else if (data.startsWith("fmtp:")) {
			readAttributeFormat(data);
		}
	}

	/**
	 * The whole attribute must match PATTERN_FORMAT or every tuner field is silently left
	 * unchanged. Each field is parsed on its own, so one bad value does not discard the others.
	 */
	private void readAttributeFormat(final String data) {
		final Matcher matcher = PATTERN_FORMAT.matcher(data);

		if (!matcher.matches()) {
			return;
		}

		try {
			final String levelString = matcher.group(6);
			signalLevel = Integer.parseInt(levelString);
		} catch (Exception ex) {
			LOG.log(Level.FINER,
					"SDP formatted data (fmtp) contains invalid 'signal level' value: "
							+ data, ex);
		}

		try {
			final String lockString = matcher.group(7);
			final int iLock = Integer.parseInt(lockString);
			// Only the exact value 1 counts as locked; 0 or any other number means not locked.
			frontendLocked = (iLock == 1);
		} catch (Exception ex) {
			LOG.log(Level.FINER,
					"SDP formatted data (fmtp) contains invalid 'frontend lock' value: "
							+ data, ex);
		}

		try {
			final String qualityString = matcher.group(8);
			quality = Integer.parseInt(qualityString);
		} catch (Exception ex) {
			LOG.log(Level.FINER,
					"SDP formatted data (fmtp) contains invalid 'quality' value: "
							+ data, ex);
		}

		try {
			final String frequenyString = matcher.group(9);
			// Parsed as a double, so "11494.00" becomes 11494.0.
			frequeny = Double.parseDouble(frequenyString);
		} catch (Exception ex) {
			LOG.log(Level.FINER,
					"SDP formatted data (fmtp) contains invalid 'frequeny' value: "
							+ data, ex);
		}

	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("StreamInformation [version=");
		builder.append(version);
		builder.append(", isStreamActive=");
		builder.append(isStreamActive);
		builder.append(", quality=");
		builder.append(quality);
		builder.append(", frontendLocked=");
		builder.append(frontendLocked);
		builder.append(", signalLevel=");
		builder.append(signalLevel);
		builder.append(", ");
		if (query != null) {
			builder.append("query=");
			builder.append(query);
			builder.append(", ");
		}
		builder.append("frequeny=");
		builder.append(frequeny);
		builder.append("]");
		return builder.toString();
	}

}
