package org.solbevo.upnp.classes.impl;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.solbevo.upnp.classes.IUPnPItem;
import org.solbevo.upnp.classes.IUPnPProperty;
import org.solbevo.upnp.classes.IUPnPResource;
import org.solbevo.upnp.properties.StringUPnPProperty;

/**
 * <p>
 * Abstract base class that implements the {@link IUPnPItem} interface and
 * represents the base for all items.
 * </p>
 *
 */
public class Item extends UPnPObject implements IUPnPItem {

	/**
	 * The XPath expression to retrieve the list of all resources available via
	 * the item (res element childs)
	 */
	private static final XPathExpression expressionItemResources;

	/**
	 * The XPath expression to retrieve the URI of an item's icon (upnp:icon
	 * element value)
	 */
	private static final XPathExpression expressionItemIcon;

	static {
		XPath xpath = XPathUtil.getXPath();
		try {
			// "./res" selects only direct res children of the item node.
			expressionItemResources = xpath.compile("./res");
			expressionItemIcon = xpath.compile("upnp:icon");
		} catch (XPathExpressionException e) {
			throw new RuntimeException(
					"Error while preparing XPath expressions for parsing of Browse() command result",
					e);
		}
	}

	/**
	 * The list of {@link IUPnPResource} objects of the item
	 */
	private final List<DidlXMLResource> listResources = new LinkedList<DidlXMLResource>();

	/**
	 * The URI to the item's icon
	 */
	private URI uriIcon = null;

	@Override
	protected void initialize(final Node nodeItem) {
		super.initialize(nodeItem);
		uriIcon = XPathUtil.evaluateURI(expressionItemIcon, nodeItem);

		// load all resources
		try {
			NodeList setResources = (NodeList) expressionItemResources
					.evaluate(nodeItem, XPathConstants.NODESET);
			for (int i = 0; i < setResources.getLength(); i++) {
				Node nodeResource = setResources.item(i);
				DidlXMLResource resource;
				// A res element that fails with InstantiationException is logged and skipped. The
				// remaining resources still load.
				try {
					resource = new DidlXMLResource(nodeResource);
					listResources.add(resource);
				} catch (InstantiationException e) {
					LOG.log(Level.WARNING,
							"The item currently in parse process cannot have an invalid resource",
							e);
				}
			}
		} catch (XPathExpressionException e) {
			// If the XPath evaluation fails, the item keeps an empty resource list.
			e.printStackTrace();
		}
	}

	@Override
	public IUPnPResource[] getResources() {
		checkInitialization();
		// Returns a new array on each call, so the internal list cannot be modified through it.
		return listResources.toArray(new IUPnPResource[listResources.size()]);
	}

	@Override
	public URI getIconURI() {
		checkInitialization();
		return uriIcon;
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	@Override
	public IUPnPProperty getProperty(String propertyName) {
		// The icon is reported only when a URI was parsed. Otherwise the base class answers.
		if ("upnp:icon".equals(propertyName) && uriIcon != null) {
			return new StringUPnPProperty("upnp:icon", "Icon uri",
					uriIcon.toString());
		}
		return super.getProperty(propertyName);
	}
}
