/*
 * Parses one DIDL-Lite res element into a media resource. Precompiled XPath expressions read the
 * element's text as the stream URI and its attributes as size, bitrate, duration, protocol info
 * and so on, and the getters return those stored fields unchanged. The constructor runs parse
 * once, so a resource never changes after it is built. A missing protocolInfo attribute makes
 * construction fail, so every instance has a protocol definition. fillInfoProperties adds a DLNA
 * summary line only in debug runs.
 */
package org.solbevo.upnp.classes.impl;

import java.net.URI;
import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.ProtocolDefinition;
import org.solbevo.upnp.misc.IURISource;

public class DidlXMLResource extends AbstractResource {
	/**
	 * Compiled once in the static block and then used by every instance, so parsing never compiles
	 * an XPath expression.
	 */
	private static final XPathExpression expressionResourceURI;
	private static final XPathExpression expressionResourceSize;
	private static final XPathExpression expressionResourceBitrate;
	private static final XPathExpression expressionResourceBitsPerSample;
	private static final XPathExpression expressionResourceColorDepth;
	private static final XPathExpression expressionResourceDuration;
	private static final XPathExpression expressionResourceImportURI;
	private static final XPathExpression expressionResourceNrAudioChannels;
	private static final XPathExpression expressionResourceProtection;
	private static final XPathExpression expressionResourceProtocolInfo;
	private static final XPathExpression expressionResourceResolution;
	private static final XPathExpression expressionResourceSampleFrequency;

	/**
	 * Stays null when the element has no usable text URI, so getURISource can return null.
	 */
	private IURISource uriSource = null;
	private long size;
	private long bitrate;
	private long bitspersample;
	private long colorDepth;
	private String duration;
	private URI importUri;
	private int nrAudioChannels;
	private String protection;
	private ProtocolDefinition protocolInfo;
	private String resolution;
	private long sampleFrequency;

	static {
		// If any expression fails to compile, the RuntimeException aborts class initialization and
		// no resource can be built.
		XPath xpath = XPathUtil.getXPath();
		try {
			expressionResourceURI = xpath.compile("text()"); //$NON-NLS-1$
			expressionResourceSize = xpath.compile("@size"); //$NON-NLS-1$
			expressionResourceBitrate = xpath.compile("@bitrate"); //$NON-NLS-1$
			expressionResourceBitsPerSample = xpath.compile("@bitsPerSample"); //$NON-NLS-1$
			expressionResourceColorDepth = xpath.compile("@colorDepth"); //$NON-NLS-1$
			expressionResourceDuration = xpath.compile("@duration"); //$NON-NLS-1$
			expressionResourceImportURI = xpath.compile("@importUri"); //$NON-NLS-1$
			expressionResourceNrAudioChannels = xpath.compile("@nrAudioChannels"); //$NON-NLS-1$
			expressionResourceProtection = xpath.compile("@protection"); //$NON-NLS-1$
			expressionResourceProtocolInfo = xpath.compile("@protocolInfo"); //$NON-NLS-1$
			expressionResourceResolution = xpath.compile("@resolution"); //$NON-NLS-1$
			expressionResourceSampleFrequency = xpath.compile("@sampleFrequency"); //$NON-NLS-1$
		}
		catch (XPathExpressionException ouch) {
			throw new RuntimeException("Error while preparing XPath expressions for parsing of Browse() command result", ouch); //$NON-NLS-1$
		}
	}

	public DidlXMLResource(Node nodeResource) throws InstantiationException {
		parse(nodeResource);
	}

	private void parse(Node nodeResource) throws InstantiationException {
		// The element's text content is the resource address, and only a non-null value is wrapped
		// in a RemoteURISource.
		URI uri = XPathUtil.evaluateURI(expressionResourceURI, nodeResource);
		if (uri != null)
			this.uriSource = new RemoteURISource(uri);

		// -1 is passed as the value for an absent attribute, so callers can tell "not given" apart
		// from a real zero.
		this.size = XPathUtil.evaluateLong(expressionResourceSize, nodeResource, -1);
		this.bitrate = XPathUtil.evaluateLong(expressionResourceBitrate, nodeResource, -1);
		this.bitspersample = XPathUtil.evaluateLong(expressionResourceBitsPerSample, nodeResource, -1);
		this.colorDepth = XPathUtil.evaluateLong(expressionResourceColorDepth, nodeResource, -1);
		this.duration = XPathUtil.evaluateString(expressionResourceDuration, nodeResource);
		this.importUri = XPathUtil.evaluateURI(expressionResourceImportURI, nodeResource);
		this.nrAudioChannels = XPathUtil.evaluateInteger(expressionResourceNrAudioChannels, nodeResource, -1);
		this.protection = XPathUtil.evaluateString(expressionResourceProtection, nodeResource);

		// protocolInfo is the only attribute that is required here, and its absence turns into an
		// InstantiationException from the constructor.
		String protocolString = XPathUtil.evaluateString(expressionResourceProtocolInfo, nodeResource);
		if (protocolString == null)
			throw new InstantiationException("Protocol string not given");

		this.protocolInfo = ProtocolDefinition.parse(protocolString);
		this.resolution = XPathUtil.evaluateString(expressionResourceResolution, nodeResource);
		this.sampleFrequency = XPathUtil.evaluateLong(expressionResourceSampleFrequency, nodeResource, -1);
	}

	@Override
	protected HashMap<String, Object> fillInfoProperties() {
		HashMap<String, Object> map = super.fillInfoProperties();

		// The extra property is added only for DLNA protocols, and only when the osgi.debug system
		// property is set to any value at all.
		if (this.protocolInfo.isDLNA() && (System.getProperty("osgi.debug") != null)) {
			final StringBuffer buffer = new StringBuffer();

			if (this.protocolInfo.hasDLNAFlag("DLNA v1.5 versioning")) //$NON-NLS-1$
				buffer.append(Messages.Resource_PropertyMessage_DLNAVersion);

			// Seeking is reported if either limited-operations flag is present, or if DLNA.ORG_OP
			// exists and is not "00"; for example, "01" or "10" count as seekable.
			if (this.protocolInfo.hasDLNAFlag("Limited Operations Flags: Time-Based Seek") //$NON-NLS-1$
							|| this.protocolInfo.hasDLNAFlag("Limited Operations Flags: Byte-Based Seek") //$NON-NLS-1$
							|| ((this.protocolInfo.getDLNAParameterValue("DLNA.ORG_OP") != null) //$NON-NLS-1$
								&& !this.protocolInfo.getDLNAParameterValue("DLNA.ORG_OP").equals("00"))) { //$NON-NLS-1$ //$NON-NLS-2$
				// A separator is added only after an earlier entry, so the text reads "A, B" with
				// no leading comma.
				if (buffer.length() > 0)
					buffer.append(", "); //$NON-NLS-1$

				buffer.append(Messages.Resource_PropertyMessage_SeekSuppported);
			}

			// A DLNA.ORG_CI value of exactly "1" marks the stream as transcoded, and any other
			// value or none adds nothing.
			if ((this.protocolInfo.getDLNAParameterValue("DLNA.ORG_CI") != null) //$NON-NLS-1$
						&& (this.protocolInfo.getDLNAParameterValue("DLNA.ORG_CI").equals("1"))) { //$NON-NLS-1$ //$NON-NLS-2$
				if (buffer.length() > 0)
					buffer.append(", "); //$NON-NLS-1$

				buffer.append(Messages.Resource_PropertyMessage_IsTranscoded);
			}

			// The entry is stored even when no flag matched, and then it holds an empty string.
			map.put(Messages.Resource_PropertyMessageTitle, buffer.toString());
		}

		return map;
	}

	@Override
	public long getSize() {
		return this.size;
	}

	@Override
	protected boolean isVBR() {
		// Always false for this resource type, whatever attributes the element had.
		return false;
	}

	@Override
	public long getBitrate() {
		return this.bitrate;
	}

	@Override
	public long getBitsPerSample() {
		return this.bitspersample;
	}

	@Override
	public long getColorDepth() {
		return this.colorDepth;
	}

	@Override
	public String getDuration() {
		return this.duration;
	}

	@Override
	public URI getImportURI() {
		return this.importUri;
	}

	@Override
	public int getNrAudioChannels() {
		return this.nrAudioChannels;
	}

	@Override
	public String getProtection() {
		return this.protection;
	}

	@Override
	public ProtocolDefinition getProtocolInfo() {
		return this.protocolInfo;
	}

	@Override
	public String getResolution() {
		return this.resolution;
	}

	@Override
	public long getSampleFrequency() {
		return this.sampleFrequency;
	}

	@Override
	public IURISource getURISource() {
		return this.uriSource;
	}

}
