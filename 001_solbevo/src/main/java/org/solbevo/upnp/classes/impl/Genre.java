/*
 * Reads a genre container from a Browse() result node, adding a short and a long description to
 * the container's fields. Two XPath expressions are compiled once per class and evaluated in
 * initialize after the container's own parsing. The getters and getProperty call
 * checkInitialization before reading the stored values. getProperty answers the two description
 * names itself only when the value was found, and passes every other name to the container.
 */
package org.solbevo.upnp.classes.impl;

import java.util.Collection;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.classes.IUPnPGenre;
import org.solbevo.upnp.classes.IUPnPProperty;
import org.solbevo.upnp.misc.ViewContentColumn;
import org.solbevo.upnp.properties.StringUPnPProperty;

/**
 * <p>
 * Genre specific implementation of {@link IUPnPGenre}
 * </p>
 *
 */
public class Genre extends Container implements IUPnPGenre {

	/**
	 * The XPath expression to retrieve the genre's description (dc:description
	 * element value)
	 */
	private static final XPathExpression expressionGenreDescription;

	/**
	 * The XPath expression to retrieve the genre's long description
	 * (upnp:longDescription) element value
	 */
	private static final XPathExpression expressionGenreLongDescription;

	static {
		XPath xpath = XPathUtil.getXPath();
		try {
			expressionGenreDescription = xpath
					.compile("dc:description/text()");
			expressionGenreLongDescription = xpath
					.compile("upnp:longDescription/text()");
		} catch (XPathExpressionException e) {
			// A compile failure stops class initialization, so no instance ever runs with unset
			// expressions.
			throw new RuntimeException(
					"Error while preparing XPath expressions for parsing of Browse() command result",
					e);
		}
	}

	/**
	 * The genre's description
	 */
	private String description = null;

	/**
	 * The genre's long description
	 */
	private String descriptionLong = null;

	@Override
	protected void initialize(Node node) {
		// The container's parsing runs first, so the inherited fields are set before the
		// genre-specific ones.
		super.initialize(node);
		description = XPathUtil.evaluateString(expressionGenreDescription, node);
		descriptionLong = XPathUtil.evaluateString(
				expressionGenreLongDescription, node);
	}

	@Override
	public String getDescription() {
		checkInitialization();
		return description;
	}

	@Override
	public String getLongDescription() {
		checkInitialization();
		return descriptionLong;
	}

	@Override
	public Collection<IUPnPProperty> getProperties() {
		Collection<IUPnPProperty> listProperties = super.getProperties();
		// These are appended after the inherited properties, long description before short
		// description.
		addPropertyIfNotNull(listProperties, "upnp:longDescription");
		addPropertyIfNotNull(listProperties, "dc:description");
		return listProperties;
	}

	@Override
	public IUPnPProperty getProperty(String propertyName) {
		checkInitialization();
		// If the name matches but the value is null, the lookup falls through to the container's
		// getProperty instead of returning an empty property.
		if ("upnp:longDescription".equals(propertyName)
				&& descriptionLong != null) {
			return new StringUPnPProperty(
					"upnp:longDescription",
					Messages.Genre_PropertyDescriptionLong, descriptionLong);
		}
		if ("dc:description".equals(propertyName)
				&& description != null) {
			return new StringUPnPProperty("dc:description",
					Messages.Genre_PropertyDescription, description);
		}
		return super.getProperty(propertyName);
	}

	@Override
	public ViewContentColumn[] getViewConfiguration() {
		// Genre lists show only the title column, whatever the container's default view holds.
		return new ViewContentColumn[] { TITLE };
	}
}
