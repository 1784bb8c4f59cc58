package org.solbevo.upnp.command.misc;

import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.PartialResultException;

import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.classes.UPnPFactory;
import org.solbevo.upnp.command.AbstractCommand;

public abstract class CommandUtil {
	private static final Logger LOG = Logger.getLogger(AbstractCommand.class.getName());
	/**
	 * Holds the last decoded string that failed to parse. It is shared by all callers, so when the
	 * same input fails again it is not logged a second time.
	 */
	private static String lastProblemString = null;

	/**
	 * Parses a DIDL XML string and returns the identified UPnP objects.
	 * 
	 * @param xml
	 *            The result contents, in case it is {@code null} the result is a empty list.
	 * @return A {@link Collection} of objects.
	 * @throws PartialResultException
	 */
	public static Collection<IUPnPObject> parseDIDL(String xml) throws PartialResultException {
		// A null input gives an empty list instead of an exception.
		if (xml == null)
			return Collections.emptyList();
		String correctedXML = correctDIDLHeader(xml);
		try {
			return UPnPFactory.parseObjects(correctedXML);
		}
		catch (Exception ex) {
			// Any failure, including runtime exceptions, is turned into a PartialResultException.
			// Only the message is kept, not the cause.
			ex.printStackTrace();
			throw new PartialResultException(ex.getMessage());
		}
	}

	/**
	 * Parses a metadata string provided as XML within the result of the provided action call.<br>
	 * The UPnP device might present more than the one item in its response within the given content.
	 * 
	 * @param contentXML
	 *            the encoded content
	 * @return Null in case the input is null or does not contain exactly one object.
	 * @throws ParseException
	 *             In case the input string cannot be parsed completely, either because a string was provided which does contain unexpected characters or due to unexpected data within the string provided.
	 */
	public static IUPnPObject parseToObject(String contentXML) throws ParseException {
		if (contentXML == null)
			return null;
		// Devices may send these literal words in place of metadata. They are treated like a null
		// input.
		if (contentXML.equalsIgnoreCase("NOT_IMPLEMENTED") || contentXML.equalsIgnoreCase("null")) {
			return null;
		}
		String decodedXML = UPnPUtil.decodeXML(contentXML);
		// This must run after decoding, because the DIDL-Lite root check only works on the decoded
		// text.
		decodedXML = convertXMLToDIDL(decodedXML);
		try {
			Collection<IUPnPObject> result = parseDIDL(decodedXML);
			// Both zero objects and more than one object give null.
			if (result.size() != 1) {
				LOG.log(Level.FINE, "The result of XML to parse contains more than the one expected item, result number was {0}", Integer.toString(result.size()));
				return null;
			}
			return result.iterator().next();
		}
		catch (PartialResultException ex) {
			// The same input failing twice in a row throws without logging. A different input
			// replaces the remembered one and is logged at fine level.
			if (lastProblemString != null && decodedXML.equals(lastProblemString)) {
				throw new ParseException(decodedXML, 0);
			}
			lastProblemString = decodedXML;
			LOG.log(Level.FINE, new StringBuilder("Couldn't parse string to UPnP object: ").append(decodedXML).toString(), ex);
			throw new ParseException(decodedXML, 0);
		}
	}

	/**
	 * The raw result of the device gets corrected to be
	 * - an XML document by prefixing the result (after problem)
	 * - a valid UPnP document by prefixing DIDL:namespace and prefix
	 * <p>
	 * TODO: properly analyze the SOAP header etc, using the standard XML libs
	 * <p>
	 * Attention: here we name the DIDL-namespace as prefix 'didl'!
	 * 
	 * @param responseResult
	 *            the original received result
	 */
	public static String correctDIDLHeader(String responseResult) {
		String result;
		// a default DIDL-Lite namespace declaration is rewritten to the 'didl' prefix
		result = responseResult.replace("xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite", "xmlns:didl=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite");
		// The declaration is added only when missing. The check is case-sensitive and does not
		// skip leading whitespace.
		if (!result.startsWith("<?xml")) {
			result = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + result;
		}
		return result;
	}

	/**
	 * Wraps a fragment in a DIDL-Lite root that declares the DIDL default, dc, upnp and dlna
	 * namespaces. Input already rooted in DIDL-Lite after trimming is returned unchanged and
	 * untrimmed. A null input throws NullPointerException.
	 */
	public static String convertXMLToDIDL(String xml) {
		String xmlTrimmed = xml.trim();
		if (xmlTrimmed.startsWith("<DIDL-Lite") && xmlTrimmed.endsWith("</DIDL-Lite>")) {
			return xml;
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append("<DIDL-Lite xmlns=\"")
				.append(UPnPNamespace.NS_DIDL)
				.append("\" xmlns:dc=\"")
				.append(UPnPNamespace.NS_DC)
				.append("\" xmlns:upnp=\"")
				.append(UPnPNamespace.NS_UPNP)
				.append("\" xmlns:dlna=\"")
				.append(UPnPNamespace.NS_DLNA_METADATA)
				.append("\">");
		buffer.append(xmlTrimmed);
		buffer.append("</DIDL-Lite>");
		return buffer.toString();
	}
}
