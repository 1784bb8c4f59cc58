/*
 * Parses a playlist entry from its DIDL-Lite DOM node and exposes the result through getters and
 * named properties. Ten XPath expressions are compiled once for the class. initialize runs the
 * inherited parsing first. It then collects repeatable elements (languages, contributors, rights,
 * artists, genres, producers) into lists, and single text values (date, description, long
 * description, storage medium) into fields. Each getter first calls the inherited
 * checkInitialization, so parsing happens on first access. getProperty maps a name to a labelled
 * StringUPnPProperty when a value was found, and otherwise defers to the superclass.
 */
package org.solbevo.upnp.classes.impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.classes.IUPnPPlayList;
import org.solbevo.upnp.classes.IUPnPProperty;
import org.solbevo.upnp.misc.ViewContentColumn;
import org.solbevo.upnp.properties.StringUPnPProperty;

/**
 * Represents a playlist with its properties.
 *
 */
public class PlayList extends Container implements IUPnPPlayList {

	/**
	 * Expressions ending in text() are read as one value each; the others select every matching
	 * element, so repeated tags become separate list entries.
	 */
	private static final XPathExpression expressionMusicAlbumArtists;
	private static final XPathExpression expressionMusicAlbumGenres;
	private static final XPathExpression expressionAlbumLongDescription;
	private static final XPathExpression expressionMusicAlbumProducers;
	private static final XPathExpression expressionAlbumStorageMedium;
	private static final XPathExpression expressionAlbumDescription;
	private static final XPathExpression expressionAlbumContributors;
	private static final XPathExpression expressionAlbumDate;
	private static final XPathExpression expressionAudioItemLanguages;
	private static final XPathExpression expressionAlbumRights;

	static {
		XPath xpath = XPathUtil.getXPath();

		// A compile failure escapes the static initializer, so the class fails to load instead of
		// later parsing with missing expressions.
		try {
			expressionAudioItemLanguages = xpath.compile("dc:language");
			expressionAlbumContributors = xpath.compile("dc:contributor");
			expressionAlbumDate = xpath.compile("dc:date/text()");
			expressionAlbumDescription = xpath.compile("dc:description/text()");
			expressionAlbumLongDescription = xpath.compile("upnp:longDescription/text()");
			expressionAlbumRights = xpath.compile("dc:rights");
			expressionAlbumStorageMedium = xpath.compile("upnp:storageMedium/text()");
			expressionMusicAlbumArtists = xpath.compile("upnp:artist");
			expressionMusicAlbumGenres = xpath.compile("upnp:genre");
			expressionMusicAlbumProducers = xpath.compile("upnp:producer");
		} catch (XPathExpressionException e) {
			throw new RuntimeException("Error while preparing XPath expressions for parsing of Browse() command result", e);
		}
	}

	/**
	 * These lists are only ever appended to, by initialize, so it must run once per object or
	 * entries would repeat; values keep document order and duplicates are kept.
	 */
	private final List<String> listLanguages = new ArrayList<String>();
	private final List<String> listContributors = new ArrayList<String>();
	private final List<String> listRights = new ArrayList<String>();
	private final List<String> listArtists = new ArrayList<String>();
	private final List<String> listGenres = new ArrayList<String>();
	private final List<String> listProducers = new ArrayList<String>();
	private Date date = null;
	private String description = null;
	private String descriptionLong = null;
	private String storageMedium = null;

	@Override
	protected void initialize(Node nodePlayList) {
		// Runs the base parsing first so inherited fields are set before the playlist fields.
		super.initialize(nodePlayList);

		NodeList setLanguages;
		// Each list has its own try block, so an evaluation failure leaves that list with what was
		// collected so far while the remaining properties are still parsed.
		try {
			setLanguages = (NodeList) expressionAudioItemLanguages.evaluate(nodePlayList, XPathConstants.NODESET);
			for (int i = 0; i < setLanguages.getLength(); ++i) {
				Node node = setLanguages.item(i);
				String value = node.getTextContent();
				// Elements with empty text are skipped here and in every loop below.
				if (value != null && value.length() != 0)
					listLanguages.add(value);
			}
		} catch (Exception e) {
		}

		NodeList setContributors;
		try {
			setContributors = (NodeList) expressionAlbumContributors.evaluate(nodePlayList, XPathConstants.NODESET);
			for (int i = 0; i < setContributors.getLength(); ++i) {
				Node node = setContributors.item(i);
				String value = node.getTextContent();
				if (value != null && value.length() != 0)
					listContributors.add(value);
			}
		} catch (Exception e) {
		}

		// Single values may stay null; getProperty treats null as absent and then defers to the
		// superclass.
		this.date = XPathUtil.evaluateDate(expressionAlbumDate, nodePlayList, null);
		this.description = XPathUtil.evaluateString(expressionAlbumDescription, nodePlayList);
		this.descriptionLong = XPathUtil.evaluateString(expressionAlbumLongDescription, nodePlayList);

		NodeList setRights;
		try {
			setRights = (NodeList) expressionAlbumRights.evaluate(nodePlayList, XPathConstants.NODESET);
			for (int i = 0; i < setRights.getLength(); ++i) {
				Node node = setRights.item(i);
				String value = node.getTextContent();
				if (value != null && value.length() != 0)
					listRights.add(value);
			}
		} catch (Exception e) {
		}

		this.storageMedium = XPathUtil.evaluateString(expressionAlbumStorageMedium, nodePlayList);

		NodeList setArtists;
		try {
			setArtists = (NodeList) expressionMusicAlbumArtists.evaluate(nodePlayList, XPathConstants.NODESET);
			for (int i = 0; i < setArtists.getLength(); ++i) {
				Node node = setArtists.item(i);
				// For example, two upnp:artist elements holding "A" and nothing give a list
				// containing only "A".
				String value = node.getTextContent();
				if (value != null && value.length() != 0)
					listArtists.add(value);
			}
		} catch (Exception e) {
		}
		NodeList setGenres;
		try {
			setGenres = (NodeList) expressionMusicAlbumGenres.evaluate(nodePlayList, XPathConstants.NODESET);
			for (int i = 0; i < setGenres.getLength(); ++i) {
				Node node = setGenres.item(i);
				String value = node.getTextContent();
				if (value != null && value.length() != 0)
					listGenres.add(value);
			}
		} catch (Exception e) {
		}
		NodeList setProducers;
		try {
			setProducers = (NodeList) expressionMusicAlbumProducers.evaluate(nodePlayList, XPathConstants.NODESET);
			for (int i = 0; i < setProducers.getLength(); ++i) {
				Node node = setProducers.item(i);
				String value = node.getTextContent();
				if (value != null && value.length() != 0)
					listProducers.add(value);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public ViewContentColumn[] getViewConfiguration()
	{
		// Columns offered for viewing playlist contents, in this order: title, album, artist.
		return new ViewContentColumn[] {
						TITLE,
						ALBUM,
						ARTIST,
					};
	}

	@Override
	public String buildSortingExpression()
	{
		return "";
	}

	@Override
	public String[] getArtists()
	{
		checkInitialization();

		// toArray fills a new array on each call, so callers get a copy they can change without
		// touching the stored list; the other list getters work the same way.
		return listArtists.toArray(new String[listArtists.size()]);
	}

	@Override
	public String[] getGenres()
	{
		checkInitialization();

		return listGenres.toArray(new String[listGenres.size()]);
	}

	@Override
	public String getLongDescription()
	{
		checkInitialization();

		// Null when no long description was parsed.
		return descriptionLong;
	}

	@Override
	public String[] getProducers()
	{
		checkInitialization();

		return listProducers.toArray(new String[listProducers.size()]);
	}

	@Override
	public String getStorageMedium()
	{
		checkInitialization();

		return storageMedium;
	}

	@Override
	public String getDescription()
	{
		checkInitialization();

		return description;
	}

	@Override
	public String[] getContributors()
	{
		checkInitialization();

		return listContributors.toArray(new String[listContributors.size()]);
	}

	@Override
	public Date getDate()
	{
		checkInitialization();

		return date;
	}

	@Override
	public String[] getLanguages()
	{
		checkInitialization();

		return listLanguages.toArray(new String[listLanguages.size()]);
	}

	@Override
	public String[] getRights()
	{
		checkInitialization();

		return listRights.toArray(new String[listRights.size()]);
	}

	@Override
	public Collection<IUPnPProperty> getProperties()
	{
		// Starts from the inherited entries, then handles the playlist property names in the order
		// listed.
		Collection<IUPnPProperty> listProperties = super.getProperties();
		addPropertyIfNotNull(listProperties, "upnp:genre");
		addPropertyIfNotNull(listProperties, "dc:rights");
		addPropertyIfNotNull(listProperties, "upnp:producer");
		addPropertyIfNotNull(listProperties, "upnp:storageMedium");
		addPropertyIfNotNull(listProperties, "upnp:longDescription");
		addPropertyIfNotNull(listProperties, "dc:description");
		addPropertyIfNotNull(listProperties, "dc:language");
		addPropertyIfNotNull(listProperties, "dc:contributor");
		addPropertyIfNotNull(listProperties, "dc:date");
		addPropertyIfNotNull(listProperties, "upnp:artist");
		return listProperties;
	}

	@Override
	public IUPnPProperty getProperty(String propertyName)
	{
		// Parses first so the emptiness and null checks below see loaded values.
		checkInitialization();
		if (propertyName == null)
			return null;
		// A name is answered here only when it has a value; for example, upnp:genre with no genres
		// parsed falls through to super.getProperty.
		if ("upnp:genre".equals(propertyName) && !listGenres.isEmpty())
			return new StringUPnPProperty("upnp:genre", Messages.PlayList_PropertyGenres, getGenres());
		if ("dc:rights".equals(propertyName) && !listRights.isEmpty())
			return new StringUPnPProperty("dc:rights", Messages.PlayList_PropertyRights, getRights());
		if ("upnp:producer".equals(propertyName) && !listProducers.isEmpty())
			return new StringUPnPProperty("upnp:producer", Messages.PlayList_PropertyProducers, getProducers());
		if ("upnp:storageMedium".equals(propertyName) && storageMedium != null)
			return new StringUPnPProperty("upnp:storageMedium", Messages.PlayList_PropertyMedium, storageMedium);
		if ("upnp:longDescription".equals(propertyName) && descriptionLong != null)
			return new StringUPnPProperty("upnp:longDescription", Messages.PlayList_PropertyDescriptionLong, descriptionLong);
		if ("dc:description".equals(propertyName) && description != null)
			return new StringUPnPProperty("dc:description", Messages.PlayList_PropertyDescription, description);
		if ("dc:language".equals(propertyName) && !listLanguages.isEmpty())
			return new StringUPnPProperty("dc:language", Messages.AudioItem_PropertyLanguage, getLanguages());
		if ("dc:contributor".equals(propertyName) && !listContributors.isEmpty())
			return new StringUPnPProperty("dc:contributor", Messages.PlayList_PropertyContributors, getContributors());
		if ("dc:date".equals(propertyName) && date != null) {
			// Only the year of the date is exposed, read through a Calendar in the default time
			// zone and locale.
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			return new StringUPnPProperty("dc:date", Messages.PlayList_PropertyYear, Integer.toString(cal.get(Calendar.YEAR)));
		}
		if ("upnp:artist".equals(propertyName) && !listArtists.isEmpty())
			return new StringUPnPProperty("upnp:artist", Messages.MusicTrack_PropertyArtists, getArtists());
		// Names not handled above, including known ones without values, are resolved by the
		// superclass.
		return super.getProperty(propertyName);
	}
}
