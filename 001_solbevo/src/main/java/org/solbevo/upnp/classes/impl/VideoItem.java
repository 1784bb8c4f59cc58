/*
 * Builds a video item's metadata from a DOM result node and exposes it as typed getters and as
 * named properties. Eight XPath expressions are compiled once for the class with the shared
 * namespace-aware XPath from XPathUtil. initialize runs the base class setup first, then fills the
 * instance lists and description strings. Getters call checkInitialization before reading that
 * state. getProperty turns a known name into a StringUPnPProperty when data exists and otherwise
 * defers to the base class.
 */
package org.solbevo.upnp.classes.impl;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.classes.IUPnPProperty;
import org.solbevo.upnp.classes.IUPnPVideoItem;
import org.solbevo.upnp.properties.StringUPnPProperty;

public class VideoItem extends Item implements IUPnPVideoItem {

	/**
	 * Holds each non-empty genre text in document order. The other lists below follow the same
	 * rule, and initialize only appends to them.
	 */
	private final List<String> listGenres = new ArrayList<String>();

	/**
	 * Null when dc:description is missing or empty, because evaluateString maps the empty result
	 * to null; descriptionLong follows the same rule.
	 */
	private String description = null;

	private String descriptionLong = null;

	private final List<String> listLanguages = new ArrayList<String>();

	private final List<String> listPublishers = new ArrayList<String>();

	/**
	 * Only values that parse as a java.net.URI end up here.
	 */
	private final List<URI> listRelations = new ArrayList<URI>();

	private final List<String> listRights = new ArrayList<String>();

	private final List<String> listProducers = new ArrayList<String>();

	/**
	 * Static and compiled once, so every instance shares these expressions. Each path is relative
	 * and is evaluated against the item node passed to initialize.
	 */
	private static final XPathExpression expressionVideoItemGenres;

	private static final XPathExpression expressionVideoItemDescription;

	private static final XPathExpression expressionVideoItemLongDescription;

	private static final XPathExpression expressionVideoItemLanguage;

	private static final XPathExpression expressionVideoItemPublishers;

	private static final XPathExpression expressionVideoItemRelations;

	private static final XPathExpression expressionVideoItemProducers;

	private static final XPathExpression expressionVideoItemRights;

	static {
		// This XPath carries the UPnP namespace context, which the dc: and upnp: prefixes need in
		// order to compile.
		XPath xpath = XPathUtil.getXPath();

		try {
			expressionVideoItemGenres = xpath
					.compile("upnp:genre");
			expressionVideoItemDescription = xpath
					.compile("dc:description/text()");
			expressionVideoItemLongDescription = xpath
					.compile("upnp:longDescription/text()");
			expressionVideoItemLanguage = xpath
					.compile("dc:language");
			expressionVideoItemPublishers = xpath
					.compile("dc:publisher");
			expressionVideoItemRelations = xpath
					.compile("dc:relation");
			expressionVideoItemProducers = xpath
					.compile("upnp:producer");
			expressionVideoItemRights = xpath
					.compile("dc:rights");
		} catch (XPathExpressionException e) {
			// All the fields are final, so any compile failure must abort class initialization
			// rather than leave an expression unset.
			throw new RuntimeException(
					"Error while preparing XPath expressions for parsing of Browse() command result",
					e);
		}
	}

	/**
	 * Each multi-valued field is read as a node set in its own try block. A failure in one block
	 * leaves that list partial or empty while the later fields are still parsed. For example, two
	 * upnp:genre elements with texts "Drama" and "" give a genre list of just ["Drama"].
	 */
	protected void initialize(final Node nodeItem) {
		super.initialize(nodeItem);

		/*
		 * Genres
		 */
		try {
			// The expression selects elements rather than text(), and getTextContent joins the
			// text of all descendants of each element.
			NodeList setGenres = (NodeList) expressionVideoItemGenres
					.evaluate(nodeItem, XPathConstants.NODESET);
			for (int i = 0; i < setGenres.getLength(); i++) {
				Node node = setGenres.item(i);
				String value = node.getTextContent();
				if (value != null && value.length() != 0) {
					listGenres.add(value);
				}
			}
		} catch (Exception ex) {
		}

		/*
		 * Description
		 */
		description = XPathUtil.evaluateString(expressionVideoItemDescription,
				nodeItem);

		/*
		 * Long description
		 */
		descriptionLong = XPathUtil.evaluateString(
				expressionVideoItemLongDescription, nodeItem);

		/*
		 * Language
		 */
		try {
			NodeList setLanguages = (NodeList) expressionVideoItemLanguage
					.evaluate(nodeItem, XPathConstants.NODESET);
			for (int i = 0; i < setLanguages.getLength(); i++) {
				Node node = setLanguages.item(i);
				String value = node.getTextContent();
				if (value != null && value.length() != 0) {
					listLanguages.add(value);
				}
			}
		} catch (Exception ex) {
		}

		/*
		 * Publishers
		 */
		try {
			NodeList setPublishers = (NodeList) expressionVideoItemPublishers
					.evaluate(nodeItem, XPathConstants.NODESET);
			for (int i = 0; i < setPublishers.getLength(); i++) {
				Node node = setPublishers.item(i);
				String value = node.getTextContent();
				if (value != null && value.length() != 0) {
					listPublishers.add(value);
				}
			}
		} catch (Exception ex) {
		}

		/*
		 * Relations
		 */
		try {
			NodeList setRelations = (NodeList) expressionVideoItemRelations
					.evaluate(nodeItem, XPathConstants.NODESET);
			for (int i = 0; i < setRelations.getLength(); i++) {
				Node node = setRelations.item(i);
				String value = node.getTextContent();
				if (value != null && value.length() != 0) {
					// A value that is not a valid URI is skipped; relations after it in the
					// node are still read.
					try {
						listRelations.add(new URI(value));
					} catch (URISyntaxException e) {
					}
				}
			}
		} catch (Exception ex) {
		}

		/*
		 * Producers
		 */
		try {
			NodeList setProducers = (NodeList) expressionVideoItemProducers
					.evaluate(nodeItem, XPathConstants.NODESET);
			for (int i = 0; i < setProducers.getLength(); i++) {
				Node node = setProducers.item(i);
				String value = node.getTextContent();
				if (value != null && value.length() != 0) {
					listProducers.add(value);
				}
			}
		} catch (Exception ex) {
		}

		/*
		 * Rights
		 */
		try {
			NodeList setRights = (NodeList) expressionVideoItemRights
					.evaluate(nodeItem, XPathConstants.NODESET);
			for (int i = 0; i < setRights.getLength(); i++) {
				Node node = setRights.item(i);
				String value = node.getTextContent();
				if (value != null && value.length() != 0) {
					listRights.add(value);
				}
			}
		} catch (Exception ex) {
		}

	}

	public String getDescription() {
		checkInitialization();
		return description;
	}

	public String[] getGenres() {
		checkInitialization();
		// Returns a fresh array on each call, so callers cannot change the internal list through
		// it. An empty list gives a zero-length array, never null.
		return listGenres.toArray(new String[listGenres.size()]);
	}

	public String[] getLanguages() {
		checkInitialization();
		return listLanguages.toArray(new String[listLanguages.size()]);
	}

	public String getLongDescription() {
		checkInitialization();
		return descriptionLong;
	}

	public String[] getPublishers() {
		checkInitialization();
		return listPublishers.toArray(new String[listPublishers.size()]);
	}

	public URI[] getRelations() {
		checkInitialization();
		return listRelations.toArray(new URI[listRelations.size()]);
	}

	public String[] getRights() {
		checkInitialization();
		return listRights.toArray(new String[listRights.size()]);
	}

	@Override
	public String[] getProducers() {
		checkInitialization();
		return listProducers.toArray(new String[listProducers.size()]);
	}

	@Override
	public Collection<IUPnPProperty> getProperties() {
		// Starts from the base class collection and appends video-specific names. Each name passed
		// here is one that getProperty below knows how to build.
		Collection<IUPnPProperty> listProperties = super.getProperties();

		addPropertyIfNotNull(listProperties, "upnp:genre");
		addPropertyIfNotNull(listProperties, "upnp:producer");
		addPropertyIfNotNull(listProperties,
				"upnp:longDescription");
		addPropertyIfNotNull(listProperties, "dc:description");
		addPropertyIfNotNull(listProperties, "dc:publisher");
		addPropertyIfNotNull(listProperties, "dc:relation");
		addPropertyIfNotNull(listProperties, "dc:language");

		return listProperties;
	}

	@Override
	public IUPnPProperty getProperty(String propertyName) {
		checkInitialization();
		// A known name with no data (empty list or null string) does not return null here. It
		// falls through to super.getProperty.
		if ("upnp:genre".equals(propertyName)) {
			if (!listGenres.isEmpty()) {
				return new StringUPnPProperty("upnp:genre",
						Messages.VideoItem_PropertyGenres, getGenres());
			}
		} else if ("upnp:producer".equals(propertyName)) {
			if (!listProducers.isEmpty()) {
				return new StringUPnPProperty("upnp:producer",
						Messages.VideoItem_PropertyProducers, getProducers());
			}
		} else if ("upnp:longDescription".equals(propertyName)) {
			if (descriptionLong != null) {
				return new StringUPnPProperty(
						"upnp:longDescription",
						Messages.VideoItem_PropertyDescriptionLong,
						descriptionLong);
			}
		} else if ("dc:description".equals(propertyName)) {
			if (description != null) {
				return new StringUPnPProperty(
						"dc:description",
						Messages.VideoItem_PropertyDescription, description);
			}
		} else if ("dc:publisher".equals(propertyName)) {
			if (!listPublishers.isEmpty()) {
				return new StringUPnPProperty("dc:publisher",
						Messages.VideoItem_PropertyPublishers, getPublishers());
			}
		} else if ("dc:relation".equals(propertyName)) {
			if (!listRelations.isEmpty()) {
				// Relations become a single string rather than an array. For example, URIs a and b
				// become "a, b".
				StringBuilder buffer = new StringBuilder();
				for (int i = 0; i < listRelations.size(); i++) {
					buffer.append(listRelations.get(i).toString());
					// The separator is added only between entries, so a single relation gives its
					// URI text alone.
					if (i < listRelations.size() - 1) {
						buffer.append(", ");
					}
				}
				return new StringUPnPProperty("dc:relation",
						Messages.VideoItem_PropertyRelatedTo, buffer.toString());
			}
		} else if ("dc:language".equals(propertyName)) {
			if (!listLanguages.isEmpty()) {
				return new StringUPnPProperty("dc:language",
						Messages.VideoItem_PropertyLanguage, getLanguages());
			}
		}

		// Reached for names this class does not handle and for handled names whose value is
		// absent.
		return super.getProperty(propertyName);
	}
}
