/*
 * Extends the person data with an artist's genres and a discography URI, both read from the same
 * Browse() element after Person has read its part. Genres are kept as a list and exposed through
 * getGenres and the upnp:genre property; the URI is offered only by its getter.
 */
package org.solbevo.upnp.classes.impl;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.classes.IUPnPMusicArtist;
import org.solbevo.upnp.classes.IUPnPProperty;
import org.solbevo.upnp.misc.ViewContentColumn;
import org.solbevo.upnp.properties.StringUPnPProperty;

/**
 * Implementation of the IUPnPMusicArtist interface
 */
public class MusicArtist extends Person implements IUPnPMusicArtist {

	private static final XPathExpression expressionMusicArtistGenres;
	/**
	 * Selects the element itself; its string value is taken through XPathUtil.evaluateString in
	 * initialize.
	 */
	private static final XPathExpression expressionMusicArtistDiscropgraphyUri;

	private final ArrayList<String> listGenres = new ArrayList<String>();
	/**
	 * Stays null when the element is absent or its text is not a valid URI.
	 */
	private URI uriArtistDiscography = null;

	static {
		XPath xpath = XPathUtil.getXPath();
		try {
			expressionMusicArtistGenres = xpath.compile("upnp:genre");
			expressionMusicArtistDiscropgraphyUri = xpath.compile("upnp:artistDiscographyURI");
		} catch (XPathExpressionException e) {
			throw new RuntimeException("Error while preparing XPath expressions for parsing of Browse() command result", e); //$NON-NLS-1$
		}
	}

	@Override
	protected void initialize(Node nodeMusicArtist) {
		super.initialize(nodeMusicArtist);

		// List of genres
		try {
			// Genres keep document order and duplicates; empty texts are skipped.
			NodeList setGenres = (NodeList) expressionMusicArtistGenres.evaluate(nodeMusicArtist, XPathConstants.NODESET);
			for (int i = 0; i < setGenres.getLength(); i++) {
				Node node = setGenres.item(i);
				String value = node.getTextContent();
				if ((value != null) && (value.length() != 0)) {
					listGenres.add(value);
				}
			}
		} catch (Exception e) {
		}

		// URI to album(s) discography
		try {
			// A URISyntaxException from new URI is caught below and leaves the field null, so a
			// bad URI never stops initialization.
			String uriString = XPathUtil.evaluateString(expressionMusicArtistDiscropgraphyUri, nodeMusicArtist);
			if (uriString != null) {
				uriArtistDiscography = new URI(uriString);
			}
		} catch (Exception e) {
		}
	}

	public String[] getGenres() {
		checkInitialization();
		return listGenres.toArray(new String[listGenres.size()]);
	}

	public URI getArtistDiscographyURI() {
		checkInitialization();
		return uriArtistDiscography;
	}

	@Override
	public Collection<IUPnPProperty> getProperties() {
		Collection<IUPnPProperty> listProperties = super.getProperties();

		// Only upnp:genre is added; the discography URI is not exposed as a property.
		addPropertyIfNotNull(listProperties, "upnp:genre"); //$NON-NLS-1$

		return listProperties;
	}

	@Override
	public IUPnPProperty getProperty(String propertyName) {
		checkInitialization();

		if (propertyName == null) {
			return null;
		}

		if ("upnp:genre".equals(propertyName) && !listGenres.isEmpty()) { //$NON-NLS-1$
			// Reuses the genre label from the album messages.
			return new StringUPnPProperty("upnp:genre", Messages.MusicAlbum_PropertyGenres, getGenres()); //$NON-NLS-1$
		}

		return super.getProperty(propertyName);
	}

	@Override
	public ViewContentColumn[] getViewConfiguration() {
		// All three columns are inherited constants; none is defined in this class.
		return new ViewContentColumn[] {TRACKNUMBER, TITLE, ALBUM};
	}

}
