/*
 * Adds the dc:language value to the container data, reading it in initialize after Container has
 * run and exposing it through getLanguage and the dc:language property. Every other property name,
 * and the language when it is absent, is passed on to Container.
 */
package org.solbevo.upnp.classes.impl;

import java.util.Collection;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.classes.IUPnPPerson;
import org.solbevo.upnp.classes.IUPnPProperty;
import org.solbevo.upnp.properties.StringUPnPProperty;

/**
 * Implementation of the IUPnPPerson interface
 */
public class Person extends Container implements IUPnPPerson {

	/**
	 * Selects the text node of dc:language, so the value is the element's own text.
	 */
	private static final XPathExpression expressionPersonLanguage;
	private String language = null;

	static {
		XPath xpath = XPathUtil.getXPath();
		try {
			expressionPersonLanguage = xpath.compile("dc:language/text()");
		} catch (XPathExpressionException e) {
			throw new RuntimeException("Error while preparing XPath expressions for parsing of Browse() command result", e); //$NON-NLS-1$
		}
	}

	@Override
	protected void initialize(Node node) {
		super.initialize(node);

		// Read after super.initialize so the container fields are already set.
		language = XPathUtil.evaluateString(expressionPersonLanguage, node);
	}

	/**
	 * @see org.solbevo.upnp.classes.IUPnPPerson#getLanguage()
	 */
	public String getLanguage() {
		checkInitialization();
		return language;
	}

	@Override
	public Collection<IUPnPProperty> getProperties() {
		Collection<IUPnPProperty> listProperties = super.getProperties();

		// Adds dc:language after all properties collected by Container.
		addPropertyIfNotNull(listProperties, "dc:language"); //$NON-NLS-1$

		return listProperties;
	}

	@Override
	public IUPnPProperty getProperty(String propertyName) {
		checkInitialization();

		// No separate null check is needed: "dc:language".equals(null) is false, so a null name
		// goes straight to super.getProperty.
		if ("dc:language".equals(propertyName) && (language != null)) { //$NON-NLS-1$
			// Reuses the language label from the audio item messages.
			return new StringUPnPProperty("dc:language", Messages.AudioItem_PropertyLanguage, language); //$NON-NLS-1$
		}

		return super.getProperty(propertyName);
	}

}
