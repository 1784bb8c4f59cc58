/*
 * Part of the stand-in for the SBBI UPnP library (not a library class itself): the HTTP GET and
 * DOM helpers shared by the devices, services and messages stand-ins.
 */
package net.sbbi.upnp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public final class XMLUtil {

	private static final int TIMEOUT = 10000;

	private XMLUtil() {
	}

	/**
	 * HTTP GET of a description document.
	 */
	public static byte[] fetch(URL url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setConnectTimeout(TIMEOUT);
		con.setReadTimeout(TIMEOUT);
		try (InputStream in = con.getInputStream()) {
			return in.readAllBytes();
		} finally {
			con.disconnect();
		}
	}

	/**
	 * Namespace aware parse; documents come from the network, so DTDs are refused.
	 */
	public static Document parse(byte[] data) throws IOException, SAXException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
		} catch (ParserConfigurationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * @return the direct child elements with the given local name ("*": all), in document order;
	 *         empty for a <code>null</code> parent
	 */
	public static List<Element> children(Element parent, String localName) {
		List<Element> list = new ArrayList<Element>();
		for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && ("*".equals(localName) || localName.equals(node.getLocalName()))) {
				list.add((Element) node);
			}
		}
		return list;
	}

	/**
	 * @return the first direct child element with the given local name, or <code>null</code> (also
	 *         for a <code>null</code> parent)
	 */
	public static Element child(Element parent, String localName) {
		List<Element> list = children(parent, localName);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @return the entries of a list element, e.g. the "service" elements of "serviceList"; empty if
	 *         there is no list element
	 */
	public static List<Element> children(Element parent, String listName, String entryName) {
		return children(child(parent, listName), entryName);
	}

	/**
	 * @return the URL, relative ones resolved against the base, or <code>null</code> if the text is
	 *         missing, empty or no URL
	 */
	public static URL resolve(URL urlBase, String spec) {
		if (spec == null || spec.isEmpty()) {
			return null;
		}
		try {
			return new URL(urlBase, spec);
		} catch (MalformedURLException ex) {
			return null;
		}
	}

	/**
	 * @return the trimmed text of the first direct child with the given local name, or
	 *         <code>null</code> if there is no such child
	 */
	public static String text(Element parent, String localName) {
		Element element = child(parent, localName);
		return element == null ? null : element.getTextContent().trim();
	}
}
