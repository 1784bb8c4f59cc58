/*
 * Reads the metadata of a music album from one DOM element of a Browse() result into lists and
 * fields, then serves it through getters, named properties, view columns and a sort expression.
 * The XPath expressions are compiled once in the static block and are shared by every instance;
 * initialize evaluates them against the album element after the superclass has read its own part.
 * Each getter and getProperty calls checkInitialization before reading the state that initialize
 * filled. getProperty maps a property name to a StringUPnPProperty built from that state and
 * passes any other name, or an empty value, to the superclass.
 */
package org.solbevo.upnp.classes.impl;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.classes.IUPnPMusicAlbum;
import org.solbevo.upnp.classes.IUPnPProperty;
import org.solbevo.upnp.misc.IContentSource;
import org.solbevo.upnp.misc.ViewContentColumn;
import org.solbevo.upnp.properties.StringUPnPProperty;

/**
 * Implementation of the IUPnPMusicAlbum interface
 */
public class MusicAlbum extends Album implements IUPnPMusicAlbum {

	/**
	 * Relative paths, so each is evaluated against the album element handed to initialize rather
	 * than against the whole document.
	 */
	private static final XPathExpression expressionMusicAlbumAlbumArtUri;
	private static final XPathExpression expressionMusicAlbumArtists;
	private static final XPathExpression expressionMusicAlbumGenres;
	private static final XPathExpression expressionMusicAlbumProducers;
	private static final XPathExpression expressionMusicAlbumToc;

	/**
	 * Instance field bound to upnp:genre; getViewConfiguration lists it third, after the inherited
	 * TRACKNUMBER and TITLE columns.
	 */
	protected final ViewContentColumn GENRE = new ViewContentColumn("GENRE", "Genre", "upnp:genre", 100, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private static final String SORT_CRITERION_TRACK = "upnp:originalTrackNumber"; //$NON-NLS-1$

	/**
	 * Filled only by initialize; callers get fresh arrays from the getters, so changing a returned
	 * array leaves these lists untouched.
	 */
	private final ArrayList<URI> listAlbumUris = new ArrayList<URI>();
	private final ArrayList<String> listArtists = new ArrayList<String>();
	private final ArrayList<String> listGenres = new ArrayList<String>();
	private final ArrayList<String> listProducers = new ArrayList<String>();
	/**
	 * getProperty treats null as no TOC and then defers to the superclass.
	 */
	private String toc;

	static {
		// If any expression fails to compile, the RuntimeException escapes the static initializer
		// and the class cannot be loaded at all.
		XPath xpath = XPathUtil.getXPath();
		try {
			expressionMusicAlbumAlbumArtUri = xpath.compile("upnp:albumArtURI");
			expressionMusicAlbumArtists = xpath.compile("upnp:artist");
			expressionMusicAlbumGenres = xpath.compile("upnp:genre");
			expressionMusicAlbumProducers = xpath.compile("upnp:producer");
			// Selects the text node directly, because it is read as a single string, while the
			// four list expressions select elements and read getTextContent.
			expressionMusicAlbumToc = xpath.compile("upnp:toc/text()");
		} catch (XPathExpressionException e) {
			throw new RuntimeException("Error while preparing XPath expressions for parsing of Browse() command result", e); //$NON-NLS-1$
		}
	}

	@Override
	protected void initialize(Node nodeMusicAlbum) {
		// Runs first so that inherited state is set before the album-specific lists are read.
		super.initialize(nodeMusicAlbum);

		// list of all album art URIs
		try {
			// Each list is read in its own try block, so a failure in one leaves the others
			// filled. Inside this loop an unparsable URI is skipped and the rest are still read.
			// Empty values are skipped.
			NodeList setAlbumUris = (NodeList) expressionMusicAlbumAlbumArtUri.evaluate(nodeMusicAlbum, XPathConstants.NODESET);
			for (int i = 0; i < setAlbumUris.getLength(); i++) {
				Node node = setAlbumUris.item(i);
				String value = node.getTextContent();
				if ((value != null) && (value.length() != 0)) {
					try {
						listAlbumUris.add(new URI(value));
					} catch (URISyntaxException e) {
					}
				}
			}
		} catch (Exception e) {
		}

		// List of all involved artists (i.e. not exactly one)
		try {
			NodeList setArtists = (NodeList) expressionMusicAlbumArtists.evaluate(nodeMusicAlbum, XPathConstants.NODESET);
			for (int i = 0; i < setArtists.getLength(); i++) {
				Node node = setArtists.item(i);
				String value = node.getTextContent();
				if ((value != null) && (value.length() != 0)) {
					// Artists are de-duplicated: two upnp:artist elements that both read "X" give
					// a single entry; genres and producers below keep their duplicates.
					if (listArtists.contains(value) == false) {
						listArtists.add(value);
					}
				}
			}
		} catch (Exception e) {
		}

		// list of all genres
		try {
			NodeList setGenres = (NodeList) expressionMusicAlbumGenres.evaluate(nodeMusicAlbum, XPathConstants.NODESET);
			for (int i = 0; i < setGenres.getLength(); i++) {
				Node node = setGenres.item(i);
				String value = node.getTextContent();
				if ((value != null) && (value.length() != 0)) {
					listGenres.add(value);
				}
			}
		} catch (Exception e) {
		}

		// list of all producers
		try {
			NodeList setProducers = (NodeList) expressionMusicAlbumProducers.evaluate(nodeMusicAlbum, XPathConstants.NODESET);
			for (int i = 0; i < setProducers.getLength(); i++) {
				Node node = setProducers.item(i);
				String value = node.getTextContent();
				if ((value != null) && (value.length() != 0)) {
					listProducers.add(value);
				}
			}
		} catch (Exception e) {
		}

		// A single value, read outside any try block, unlike the lists above.
		toc = XPathUtil.evaluateString(expressionMusicAlbumToc, nodeMusicAlbum);
	}

	public URI[] getAlbumArtURIs() {
		checkInitialization();
		// The array is sized exactly, so toArray fills this new array and each call returns a
		// separate copy.
		return listAlbumUris.toArray(new URI[listAlbumUris.size()]);
	}

	public String[] getArtists() {
		checkInitialization();
		return listArtists.toArray(new String[listArtists.size()]);
	}

	public String[] getGenres() {
		checkInitialization();
		return listGenres.toArray(new String[listGenres.size()]);
	}

	public String[] getProducers() {
		checkInitialization();
		return listProducers.toArray(new String[listProducers.size()]);
	}

	public String getTOC() {
		checkInitialization();
		return toc;
	}

	@Override
	public String buildSortingExpression() {
		String sortCriteriaExpression = ""; //$NON-NLS-1$

		IContentSource command = getContentSource();

		if (command.isSupportedSortingCriterion(SORT_CRITERION_TRACK)) {
			sortCriteriaExpression = '+' + SORT_CRITERION_TRACK;
		}
		if (command.isSupportedSortingCriterion("dc:title")) { //$NON-NLS-1$
			// The comma is added only when a track criterion is already present, so the string
			// never starts with one.
			if (sortCriteriaExpression.length() > 0) {
				sortCriteriaExpression += ',';
			}
			sortCriteriaExpression += "+dc:title"; //$NON-NLS-1$
		}

		// Returns null instead of an empty string when the source supports neither criterion.
		if (sortCriteriaExpression.length() == 0) {
			return null;
		}

		return sortCriteriaExpression;
	}

	@Override
	public ViewContentColumn[] getViewConfiguration() {
		return new ViewContentColumn[] {TRACKNUMBER, TITLE, GENRE};
	}

	@Override
	public Collection<IUPnPProperty> getProperties() {
		// The four album names are handed over after the inherited properties have been collected.
		Collection<IUPnPProperty> listProperties = super.getProperties();

		addPropertyIfNotNull(listProperties, "upnp:artist"); //$NON-NLS-1$
		addPropertyIfNotNull(listProperties, "upnp:genre"); //$NON-NLS-1$
		addPropertyIfNotNull(listProperties, "upnp:producer"); //$NON-NLS-1$
		addPropertyIfNotNull(listProperties, "upnp:toc"); //$NON-NLS-1$

		return listProperties;
	}

	@Override
	public IUPnPProperty getProperty(String propertyName) {
		checkInitialization();

		// A null name returns null at once, without asking the superclass.
		if (propertyName == null) {
			return null;
		}

		// An empty list falls through to super.getProperty, so for an album with no artists the
		// superclass decides what upnp:artist returns.
		if ("upnp:artist".equals(propertyName) && !listArtists.isEmpty()) { //$NON-NLS-1$
			return new StringUPnPProperty("upnp:artist", Messages.MusicAlbum_PropertyArtists, getArtists()); //$NON-NLS-1$
		}
		if ("upnp:genre".equals(propertyName) && !listGenres.isEmpty()) { //$NON-NLS-1$
			return new StringUPnPProperty("upnp:genre", Messages.MusicAlbum_PropertyGenres, getGenres()); //$NON-NLS-1$
		}
		if ("upnp:producer".equals(propertyName) && !listProducers.isEmpty()) { //$NON-NLS-1$
			return new StringUPnPProperty("upnp:producer", Messages.MusicAlbum_PropertyProducers, getProducers()); //$NON-NLS-1$
		}
		if ("upnp:toc".equals(propertyName) && (toc != null)) { //$NON-NLS-1$
			// The TOC is one string, so it is passed as a single value rather than as an array.
			return new StringUPnPProperty("upnp:toc", Messages.MusicAlbum_PropertyIdentifier, toc); //$NON-NLS-1$
		}

		return super.getProperty(propertyName);
	}
}
