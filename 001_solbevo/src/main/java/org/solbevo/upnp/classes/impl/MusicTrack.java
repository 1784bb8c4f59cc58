package org.solbevo.upnp.classes.impl;

import java.net.URI;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.classes.IUPnPMusicTrack;
import org.solbevo.upnp.classes.IUPnPProperty;
import org.solbevo.upnp.properties.StringUPnPProperty;

/**
 * Implementation of the IUPnPMusicTrack interface
 */
public class MusicTrack extends AudioItem implements IUPnPMusicTrack {

	private static final XPathExpression expressionMusicTrackArtists;
	private static final XPathExpression expressionMusicTrackAlbums;
	private static final XPathExpression expressionMusicTrackOriginalTrackNumber;
	private static final XPathExpression expressionMusicTrackPlaylists;
	private static final XPathExpression expressionMusicTrackStorageMedium;
	private static final XPathExpression expressionMusicTrackContributors;
	private static final XPathExpression expressionMusicTrackDate;
	private static final XPathExpression expressionMusicTrackAlbumArtURI;
	/**
	 * Reads the dlna:profileID attribute of the album art element, not its text.
	 */
	private static final XPathExpression expressionMusicTrackAlbumArtURI_DLNAPROFILE;

	private final List<String> listArtists = new LinkedList<String>();
	private final List<String> listAlbums = new LinkedList<String>();
	private final List<String> listPlaylists = new LinkedList<String>();
	/**
	 * -1 means unknown. getProperty shows only values above -1, so 0 counts as a known track
	 * number.
	 */
	private int originalTrackNumber = -1;
	private String storageMedium = null;

	private final List<String> listContributors = new LinkedList<String>();
	private Date date = null;

	private URI uriAlbumArt = null;
	private String dlnaPictureType = null;

	static {
		XPath xpath = XPathUtil.getXPath();
		try {
			expressionMusicTrackArtists = xpath.compile("upnp:artist");
			expressionMusicTrackAlbums = xpath.compile("upnp:album");
			expressionMusicTrackOriginalTrackNumber = xpath.compile("upnp:originalTrackNumber");
			expressionMusicTrackPlaylists = xpath.compile("upnp:playlist");
			expressionMusicTrackStorageMedium = xpath.compile("upnp:storageMedium");
			expressionMusicTrackContributors = xpath.compile("dc:contributor");
			expressionMusicTrackDate = xpath.compile("dc:date/text()");
			expressionMusicTrackAlbumArtURI = xpath.compile("upnp:albumArtURI");
			expressionMusicTrackAlbumArtURI_DLNAPROFILE = xpath.compile("upnp:albumArtURI/@dlna:profileID");
		} catch (XPathExpressionException e) {
			throw new RuntimeException("Error while preparing XPath expressions for parsing of Browse() command result", e); //$NON-NLS-1$
		}
	}

	@Override
	protected void initialize(Node nodeItem) {
		super.initialize(nodeItem);

		try {
			NodeList setArtists = (NodeList) expressionMusicTrackArtists.evaluate(nodeItem, XPathConstants.NODESET);
			for (int i = 0; i < setArtists.getLength(); i++) {
				Node node = setArtists.item(i);
				String value = node.getTextContent();
				if ((value != null) && (value.length() != 0)) {
					// Artists are de-duplicated in first-seen order, while albums, playlists and
					// contributors keep duplicates. In every list an exception ends that list
					// only, keeping the entries read so far.
					if (listArtists.contains(value) == false) {
						listArtists.add(value);
					}
				}
			}
		} catch (Exception e) {
		}

		try {
			NodeList setAlbums = (NodeList) expressionMusicTrackAlbums.evaluate(nodeItem, XPathConstants.NODESET);
			for (int i = 0; i < setAlbums.getLength(); i++) {
				Node node = setAlbums.item(i);
				String value = node.getTextContent();
				if ((value != null) && (value.length() != 0)) {
					listAlbums.add(value);
				}
			}
		} catch (Exception e) {
		}

		// -1 is the fallback. It matches the field's initial value and the unknown case documented
		// on getOriginalTrackNumber.
		originalTrackNumber = XPathUtil.evaluateInteger(expressionMusicTrackOriginalTrackNumber, nodeItem, -1);

		try {
			NodeList setPlaylists = (NodeList) expressionMusicTrackPlaylists.evaluate(nodeItem, XPathConstants.NODESET);
			for (int i = 0; i < setPlaylists.getLength(); i++) {
				Node node = setPlaylists.item(i);
				String value = node.getTextContent();
				if ((value != null) && (value.length() != 0)) {
					listPlaylists.add(value);
				}
			}
		} catch (Exception e) {
		}

		storageMedium = XPathUtil.evaluateString(expressionMusicTrackStorageMedium, nodeItem);

		try {
			NodeList setContributors = (NodeList) expressionMusicTrackContributors.evaluate(nodeItem, XPathConstants.NODESET);
			for (int i = 0; i < setContributors.getLength(); i++) {
				Node node = setContributors.item(i);
				String value = node.getTextContent();
				if ((value != null) && (value.length() != 0)) {
					listContributors.add(value);
				}
			}
		} catch (Exception e) {
		}

		// null is the fallback, so both getDate and the dc:date property may be absent.
		date = XPathUtil.evaluateDate(expressionMusicTrackDate, nodeItem, null);

		// A single URI is stored here, while MusicAlbum keeps a list of album art URIs.
		uriAlbumArt = XPathUtil.evaluateURI(expressionMusicTrackAlbumArtURI, nodeItem);
		dlnaPictureType = XPathUtil.evaluateString(expressionMusicTrackAlbumArtURI_DLNAPROFILE, nodeItem);
	}

	/**
	 * Returns the names of all albums that contain this track
	 * 
	 * @return names of all albums
	 */
	public String[] getAlbums() {
		checkInitialization();
		return listAlbums.toArray(new String[listAlbums.size()]);
	}

	/**
	 * Returns the names of all artists involved in this track
	 * 
	 * @return names of all artists
	 */
	public String[] getArtists() {
		checkInitialization();
		return listArtists.toArray(new String[listArtists.size()]);
	}

	/**
	 * Returns the names of all persons (other than artists) involved in this track
	 * 
	 * @return all contributors
	 */
	public String[] getContributors() {
		checkInitialization();
		return listContributors.toArray(new String[listContributors.size()]);
	}

	/**
	 * Returns the date when this track was released
	 * 
	 * @return release date
	 */
	public Date getDate() {
		checkInitialization();
		return date;
	}

	/**
	 * Returns the original track number of this track in its album. If the track number is
	 * unknown, <tt>-1</tt> is returned.
	 * 
	 * @return original track number
	 */
	public int getOriginalTrackNumber() {
		checkInitialization();
		return originalTrackNumber;
	}

	/**
	 * Returns all playlists this track is included in
	 * 
	 * @return playlist
	 */
	public String[] getPlaylists() {
		checkInitialization();
		return listPlaylists.toArray(new String[listPlaylists.size()]);
	}

	/**
	 * Returns information about storage medium this track was ripped of
	 * 
	 * @return storage medium
	 */
	public String getStorageMedium() {
		checkInitialization();
		return storageMedium;
	}

	/**
	 * Returns the URI to the internally assigned album art of this track (can either be a
	 * thumbnail or the original picture). A new request can be sent to this URI to get
	 * access to the resource data itself.
	 * 
	 * @return URI to album art resource
	 */
	public URI getAlbumArtURI() {
		checkInitialization();
		return uriAlbumArt;
	}

	@Override
	public Collection<IUPnPProperty> getProperties() {
		Collection<IUPnPProperty> listProperties = super.getProperties();

		addPropertyIfNotNull(listProperties, "upnp:artist"); //$NON-NLS-1$
		addPropertyIfNotNull(listProperties, "upnp:album"); //$NON-NLS-1$
		addPropertyIfNotNull(listProperties, "upnp:originalTrackNumber"); //$NON-NLS-1$
		addPropertyIfNotNull(listProperties, "dc:contributor"); //$NON-NLS-1$
		addPropertyIfNotNull(listProperties, "upnp:playlist"); //$NON-NLS-1$
		addPropertyIfNotNull(listProperties, "upnp:storageMedium"); //$NON-NLS-1$
		addPropertyIfNotNull(listProperties, "dc:date"); //$NON-NLS-1$

		return listProperties;
	}

	@Override
	public IUPnPProperty getProperty(String propertyName) {
		checkInitialization();

		// A null name returns here without reaching the superclass.
		if (propertyName == null) {
			return null;
		}

		if ("upnp:artist".equals(propertyName) && !listArtists.isEmpty()) { //$NON-NLS-1$
			return new StringUPnPProperty("upnp:artist", Messages.MusicTrack_PropertyArtists, getArtists()); //$NON-NLS-1$
		}
		if ("upnp:album".equals(propertyName) && (getAlbums().length > 0)) { //$NON-NLS-1$
			return new StringUPnPProperty("upnp:album", Messages.MusicTrack_PropertyAlbums, getAlbums()); //$NON-NLS-1$
		}
		// Zero passes this check. Only -1 and below are hidden.
		if ("upnp:originalTrackNumber".equals(propertyName) && (getOriginalTrackNumber() > -1)) { //$NON-NLS-1$
			return new StringUPnPProperty("upnp:originalTrackNumber", Messages.MusicTrack_PropertyOriginalTrack, Integer.toString(getOriginalTrackNumber())); //$NON-NLS-1$
		}
		if ("dc:contributor".equals(propertyName) && !listContributors.isEmpty()) { //$NON-NLS-1$
			return new StringUPnPProperty("dc:contributor", Messages.MusicTrack_PropertyContributors, getContributors()); //$NON-NLS-1$
		}
		if ("upnp:playlist".equals(propertyName) && !listPlaylists.isEmpty()) { //$NON-NLS-1$
			return new StringUPnPProperty("upnp:playlist", Messages.MusicTrack_PropertyPlaylists, getPlaylists()); //$NON-NLS-1$
		}
		if ("upnp:storageMedium".equals(propertyName) && (storageMedium != null)) { //$NON-NLS-1$
			return new StringUPnPProperty("upnp:storageMedium", Messages.MusicTrack_PropertyMedium, storageMedium); //$NON-NLS-1$
		}

		// This is read before the name check, so it runs for every name that reaches this point.
		// The local variable shadows the field.
		Date date = getDate();
		if ("dc:date".equals(propertyName) && (date != null)) { //$NON-NLS-1$
			// Calendar.getInstance uses the default time zone, so the year can differ from the
			// source near New Year. For example, 1999-01-01T00:00Z becomes 1998 in a UTC-5 zone.
			// Only the year is exposed.
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			return new StringUPnPProperty("dc:date", Messages.MusicTrack_PropertyYear, Integer.toString(cal.get(Calendar.YEAR))); //$NON-NLS-1$
		}

		return super.getProperty(propertyName);
	}
}
