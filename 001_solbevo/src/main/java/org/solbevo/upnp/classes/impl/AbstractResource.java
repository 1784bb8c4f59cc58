/*
 * Renders one media resource in two forms from its IUPnPResource getters: a readable "key: value"
 * property and a DIDL res element. fillInfoProperties turns raw numbers into strings with units
 * and skips absent or non-positive values. toUPnPProperty joins each map entry into one line.
 * Subclasses supply isVBR and may override fillInfoProperties to change the entries.
 */
package org.solbevo.upnp.classes.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.solbevo.upnp.Messages;
import org.solbevo.upnp.ProtocolDefinition;
import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.classes.IUPnPProperty;
import org.solbevo.upnp.classes.IUPnPResource;
import org.solbevo.upnp.misc.IURISource;
import org.solbevo.upnp.properties.StringUPnPProperty;

/**
 * Base class to provide basic functionality to this UPnP library
 *
 */
public abstract class AbstractResource implements IUPnPResource {

	/**
	 * @return <code>true</code> if VBR encoding is used for compressing music.
	 */
	protected abstract boolean isVBR();

	/**
	 * @return a property listing the resource information, or <code>null</code> if there is none.
	 */
	public IUPnPProperty toUPnPProperty() {
		ArrayList<String> listLines = new ArrayList<String>();

		// A HashMap is used, so the resulting lines follow hash order, not the order of the put
		// calls below.
		HashMap<String, Object> mapPropertiesResources = fillInfoProperties();

		Iterator<String> itKeys = mapPropertiesResources.keySet().iterator();
		// The default fillInfoProperties always adds the mimetype, so an empty map and this null
		// result come only from an override.
		if (!itKeys.hasNext()) {
			return null;
		}

		String key;
		Object value;
		StringBuffer buffer;
		while (itKeys.hasNext()) {
			key = itKeys.next();
			value = mapPropertiesResources.get(key);

			buffer = new StringBuffer();
			buffer.append(key).append(": ");
			buffer.append(value);

			listLines.add(buffer.toString());
		}

		if (listLines.size() > 0) {
			return new StringUPnPProperty(null, Messages.Item_PropertyResource,
					listLines.toArray(new String[listLines.size()]));
		}

		return null;
	}

	/**
	 * @return a {@link HashMap} containing all relevant information about a {@link IUPnPResource}.
	 */
	protected HashMap<String, Object> fillInfoProperties() {
		HashMap<String, Object> mapProperties = new HashMap<String, Object>();
		if (getDuration() != null) {
			mapProperties.put(Messages.AbstractResource_PropertyDuration, getDuration());
		}
		// The thresholds are strict, so exactly 1024 bytes gives "1024 Bytes"; 1536 gives 1.5 KB,
		// and 3145728 gives 3.0 MB.
		long size = getSize();
		if (size > 0) {
			if (size > 1024 * 1024) {
				mapProperties.put(Messages.AbstractResource_PropertySize,
						new StringBuilder(Double.toString(UPnPUtil.formatDouble(size / (1024.0 * 1024.0),
								2))).append(" MB").toString());
			} else {
				if (size > 1024) {
					mapProperties.put(Messages.AbstractResource_PropertySize,
							new StringBuilder(Double.toString(UPnPUtil.formatDouble(size / 1024.0, 2)))
									.append(" KB").toString());
				} else {
					mapProperties.put(Messages.AbstractResource_PropertySize,
							new StringBuilder(Long.toString(size)).append(" Bytes").toString());
				}
			}
		}
		if (getResolution() != null) {
			mapProperties.put(Messages.AbstractResource_PropertyResolution, getResolution());
		}
		// Zero or negative counts mean unknown here and produce no entry; the same holds for bits
		// per sample and channels.
		if (getColorDepth() > 0) {
			mapProperties.put(Messages.AbstractResource_PropertyColorDepth,
					Long.toString(getColorDepth()));
		}
		long samplerate = getSampleFrequency();
		if (samplerate > 0) {
			// For example, 44100 gives "44.1 kHz", while exactly 1000 stays "1000 Hz".
			if (samplerate > 1000) {
				mapProperties.put(Messages.AbstractResource_PropertySampleFrequency,
						new StringBuilder(Double.toString(UPnPUtil.formatDouble(samplerate / 1000.0, 1)))
								.append(" kHz").toString());
			} else {
				mapProperties.put(Messages.AbstractResource_PropertySampleFrequency,
						new StringBuilder(Long.toString(samplerate)).append(" Hz").toString());
			}
		}
		long bitrate = getBitrate();
		if (bitrate > 0) {
			// Integer division truncates: 128000 gives "128 kBit/s" and 128999 gives the same.
			// Exactly 10000 stays in Bit/s, and " (VBR)" is appended in both branches when isVBR
			// holds.
			if (bitrate > 10000) {
				mapProperties.put(Messages.AbstractResource_PropertyBitrate,
						new StringBuilder(Long.toString(bitrate / 1000L)).append(" kBit/s")
								.append(isVBR() ? " (VBR)" : "").toString());
			} else {
				mapProperties.put(Messages.AbstractResource_PropertyBitrate,
						new StringBuilder(Long.toString(bitrate)).append(" Bit/s")
								.append(isVBR() ? " (VBR)" : "").toString());
			}
		}
		if (getBitsPerSample() > 0) {
			mapProperties.put(Messages.AbstractResource_PropertyBitsPerSample,
					Long.toString(getBitsPerSample()));
		}
		if (getNrAudioChannels() > 0) {
			mapProperties.put(Messages.AbstractResource_PropertyAudioChannels,
					Integer.toString(getNrAudioChannels()));
		}
		if (getProtection() != null) {
			mapProperties.put(Messages.AbstractResource_PropertyProtectionSystem, getProtection());
		}

		// Added unconditionally, so the map returned by this method is never empty.
		mapProperties.put(Messages.AbstractResource_PropertyMimetype,
				getProtocolInfo().getContentFormat());
		return mapProperties;
	}

	/** {@inheritDoc} */
	@Override
	public String toXML() {

		StringBuilder sb = new StringBuilder(100);

		sb.append("<res");

		{
			// at least protocolInfo is required
			ProtocolDefinition defProtocol = getProtocolInfo();
			// protocolInfo is written as its four fields joined by colons, and the attribute is
			// left out when there is no definition.
			if (defProtocol != null) {
				sb.append(" protocolInfo=\"");
				sb.append(defProtocol.getProtocolName());
				sb.append(':');
				sb.append(defProtocol.getNetworkName());
				sb.append(':');
				sb.append(defProtocol.getContentFormat());
				sb.append(':');
				sb.append(defProtocol.getAdditionalInfo());
				sb.append("\"");
			}

			long size = getSize();
			// Unlike the readable size above, a size of 0 is still written; only negative sizes
			// drop the attribute.
			if (size > -1) {
				sb.append(" size=\"").append(Long.toString(size)).append("\"");
			}

			String duration = getDuration();
			if (duration != null && duration.length() > 0) {
				sb.append(" duration=\"").append(duration).append("\"");
			}

		}

		sb.append(">");
		{
			// the URI of the resource
			IURISource uri = getURISource();

			if (uri != null) {
				// toASCIIString percent-encodes non-ASCII characters, and each & becomes &amp; so
				// the URI can sit as XML text.
				sb.append(uri.getURI().toASCIIString().replace("&", "&amp;"));
			}
		}

		sb.append("</res>");

		return sb.toString();
	}
}
