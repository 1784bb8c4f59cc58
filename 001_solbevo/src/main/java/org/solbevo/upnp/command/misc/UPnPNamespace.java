package org.solbevo.upnp.command.misc;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

/**
 * Stores the namespaces generally known to the UPnP system<br>
 * Used during parsing of the UPnP results and the construction of them.
 */
public class UPnPNamespace implements NamespaceContext {
	/**
	 * The single shared instance, since the constructor is private. Lookups read the static fields
	 * each time they are called; the prefixes are constants, so the constructor sees them set.
	 */
	public static UPnPNamespace INSTANCE = new UPnPNamespace();
	/**
	 * Ends with a slash. correctDIDLHeader's replacement matches it as a prefix.
	 */
	public static String NS_DIDL = "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/"; //$NON-NLS-1$
	public static final String PREFIX_DIDL = "didl"; //$NON-NLS-1$
	public static String NS_DLNA_METADATA = "urn:schemas-dlna-org:metadata-1-0/"; //$NON-NLS-1$
	public static final String PREFIX_DLNA = "dlna"; //$NON-NLS-1$
	public static String NS_DC = "http://purl.org/dc/elements/1.1/"; //$NON-NLS-1$
	public static final String PREFIX_DC = "dc"; //$NON-NLS-1$
	public static String NS_UPNP = "urn:schemas-upnp-org:metadata-1-0/upnp/"; //$NON-NLS-1$
	public static final String PREFIX_UPNP = "upnp"; //$NON-NLS-1$

	/**
	 * Holds dc, upnp, didl and dlna, in that order.
	 */
	private final ArrayList<String> listPrefixes = new ArrayList<>();

	private UPnPNamespace() {
		// fill out prefixes
		listPrefixes.add(PREFIX_DC);
		listPrefixes.add(PREFIX_UPNP);
		listPrefixes.add(PREFIX_DIDL);
		listPrefixes.add(PREFIX_DLNA);
	}

	@Override
	public String getNamespaceURI(String prefix) {
		// An unknown prefix gives an empty string. A null prefix throws NullPointerException.
		if (prefix.equals(PREFIX_DC))
			return NS_DC;
		else if (prefix.equals(PREFIX_UPNP))
			return NS_UPNP;
		else if (prefix.equals(PREFIX_DIDL))
			return NS_DIDL;
		else if (prefix.equals(PREFIX_DLNA))
			return NS_DLNA_METADATA;
		else
			// TODO add support for unknown namespaces/prefixes
			return ""; //$NON-NLS-1$
	}

	@Override
	public String getPrefix(String namespaceURI) {
		// An unknown namespace URI gives null. A null URI throws NullPointerException.
		if (namespaceURI.equals(NS_DC))
			return PREFIX_DC;
		else if (namespaceURI.equals(NS_UPNP))
			return PREFIX_UPNP;
		else if (namespaceURI.equals(NS_DIDL))
			return PREFIX_DIDL;
		else if (namespaceURI.equals(NS_DLNA_METADATA))
			return PREFIX_DLNA;
		else
			// TODO add support for unknown namespaces/prefixes
			return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Iterator<String> getPrefixes(String namespaceURI) {
		// Returns all four prefixes whatever the URI. The copy keeps callers from changing the
		// stored list through the iterator.
		return ((ArrayList<String>) listPrefixes.clone()).iterator();
	}
}
