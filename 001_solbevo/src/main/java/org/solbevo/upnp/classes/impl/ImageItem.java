package org.solbevo.upnp.classes.impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.classes.IUPnPImageItem;
import org.solbevo.upnp.classes.IUPnPProperty;
import org.solbevo.upnp.properties.StringUPnPProperty;

/**
 * <p>
 * Image item specific implementation of {@link IUPnPImageItem}.
 * </p>
 *
 */
public class ImageItem extends Item implements IUPnPImageItem {

	/**
	 * The XPath expression to retrieve the long description of the image
	 * (upnp:longDescription element value)
	 */
	private static final XPathExpression expressionImageItemLongDescription;

	/**
	 * The XPath expression to retrieve the storage medium of the image
	 * (upnp:storageMedium element value)
	 */
	private static final XPathExpression expressionImageItemStorageMedium;

	/**
	 * The XPath expression to retrieve the image rating (upnp:rating element
	 * value)
	 */
	private static final XPathExpression expressionImageItemRating;

	/**
	 * The XPath expression to retrieve the description of the image
	 * (dc:description element value)
	 */
	private static final XPathExpression expressionImageItemDescription;

	/**
	 * The XPath expression to retrieve the image publishers (dc:publisher
	 * element values)
	 */
	private static final XPathExpression expressionImageItemPublishers;

	/**
	 * The XPath expression to retrieve the right texts of the image (dc:rights
	 * element values)
	 */
	private static final XPathExpression expressionImageItemRights;

	/**
	 * The XPath expression to retrieve the date the image was taken (date
	 * element value)
	 */
	private static final XPathExpression expressionImageItemDate;

	static {
		XPath xpath = XPathUtil.getXPath();
		try {
			expressionImageItemLongDescription = xpath
					.compile("upnp:longDescription/text()");
			expressionImageItemStorageMedium = xpath
					.compile("upnp:storageMedium/text()");
			// Rating, publishers and rights select element nodes rather than text(). Publishers
			// and rights are read as node sets, so every occurrence is collected.
			expressionImageItemRating = xpath.compile("upnp:rating");
			expressionImageItemDescription = xpath
					.compile("dc:description/text()");
			expressionImageItemPublishers = xpath.compile("dc:publisher");
			expressionImageItemDate = xpath.compile("dc:date/text()");
			expressionImageItemRights = xpath.compile("dc:rights");
		} catch (XPathExpressionException e) {
			throw new RuntimeException(
					"Error while preparing XPath expressions for parsing of Browse() command result",
					e);
		}
	}
	/**
	 * The std. length image description
	 */
	private String description = null;

	/**
	 * The storage medium of the image
	 */
	private String storageMedium = null;

	/**
	 * The extended length image description
	 */
	private String descriptionLong = null;

	/**
	 * The image rating
	 */
	private String rating = null;

	/**
	 * The date when the image was taken
	 */
	private Date date = null;

	/**
	 * The list of all publishers of the image
	 */
	private final ArrayList<String> listPublishers = new ArrayList<String>();

	/**
	 * The list of all right informations of the image
	 */
	private final ArrayList<String> listRights = new ArrayList<String>();

	@Override
	protected void initialize(final Node nodeItem) {
		super.initialize(nodeItem);

		// parse the document into the object
		descriptionLong = XPathUtil.evaluateString(
				expressionImageItemLongDescription, nodeItem);
		storageMedium = XPathUtil.evaluateString(
				expressionImageItemStorageMedium, nodeItem);
		rating = XPathUtil.evaluateString(expressionImageItemRating, nodeItem);
		description = XPathUtil.evaluateString(expressionImageItemDescription,
				nodeItem);
		// Each dc:publisher element adds one entry, and empty ones are skipped. An exception stops
		// the loop, and any entries added before it stay in the list.
		try {
			NodeList setPublishers = (NodeList) expressionImageItemPublishers
					.evaluate(nodeItem, XPathConstants.NODESET);
			for (int i = 0; i < setPublishers.getLength(); i++) {
				Node node = setPublishers.item(i);
				String value = node.getTextContent();
				if (value == null || value.length() == 0)
					continue;
				listPublishers.add(value);
			}
		} catch (Exception e) {
			// do nothing
		}
		// date stays null when no usable dc:date is found. dc:date is then left out of the
		// properties.
		date = XPathUtil.evaluateDate(expressionImageItemDate, nodeItem, null);
		// Same rules as the publishers loop: empty dc:rights values are skipped and a failure
		// keeps the partial list.
		try {
			NodeList setRelations = (NodeList) expressionImageItemRights
					.evaluate(nodeItem, XPathConstants.NODESET);
			for (int i = 0; i < setRelations.getLength(); i++) {
				Node node = setRelations.item(i);
				String value = node.getTextContent();
				if (value == null || value.length() == 0)
					continue;
				listRights.add(value);
			}
		} catch (Exception e) {
			// do nothing
		}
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
	public String[] getPublishers() {
		checkInitialization();
		// A new array is built on each call, so callers cannot change the internal list through
		// it.
		return listPublishers.toArray(new String[listPublishers.size()]);
	}

	@Override
	public String[] getRights() {
		checkInitialization();
		return listRights.toArray(new String[listRights.size()]);
	}

	@Override
	public Date getDate() {
		checkInitialization();
		return date;
	}

	@Override
	public String getRating() {
		checkInitialization();
		return rating;
	}

	@Override
	public String getStorageMedium() {
		checkInitialization();
		return storageMedium;
	}

	@Override
	public Collection<IUPnPProperty> getProperties() {
		// Entries are appended after the inherited ones, in this order.
		Collection<IUPnPProperty> listProperties = super.getProperties();
		addPropertyIfNotNull(listProperties, "dc:publisher");
		addPropertyIfNotNull(listProperties, "dc:rights");
		addPropertyIfNotNull(listProperties, "upnp:longDescription");
		addPropertyIfNotNull(listProperties, "dc:description");
		addPropertyIfNotNull(listProperties, "dc:date");
		addPropertyIfNotNull(listProperties, "upnp:rating");
		addPropertyIfNotNull(listProperties, "upnp:storageMedium");
		return listProperties;
	}

	@Override
	public IUPnPProperty getProperty(String propertyName) {
		checkInitialization();
		// An empty list counts as absent and falls through to the base class, like a null field.
		if ("dc:publisher".equals(propertyName)
				&& !listPublishers.isEmpty()) {
			return new StringUPnPProperty(
					"dc:publisher",
					Messages.ImageItem_PropertyPublishers, getPublishers());
		}
		if ("upnp:rating".equals(propertyName) && rating != null) {
			return new StringUPnPProperty("upnp:rating",
					Messages.ImageItem_PropertyRating, rating);
		}
		if ("dc:rights".equals(propertyName) && !listRights.isEmpty()) {
			return new StringUPnPProperty(
					"dc:rights",
					Messages.ImageItem_PropertyRights, getRights());
		}

		if ("upnp:longDescription".equals(propertyName)
				&& descriptionLong != null) {
			return new StringUPnPProperty(
					"upnp:longDescription",
					Messages.ImageItem_PropertyDescriptionLong, descriptionLong);
		}

		if ("dc:description".equals(propertyName)
				&& description != null) {
			return new StringUPnPProperty(
					"dc:description",
					Messages.ImageItem_PropertyDescription, description);
		}

		// Only the year is exposed, computed in the default time zone. For example, a date of
		// 2004-07-15 gives "2004".
		if ("dc:date".equals(propertyName) && date != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			return new StringUPnPProperty(
					"dc:date", Messages.ImageItem_PropertyYear,
					Integer.toString(cal.get(Calendar.YEAR)));
		}
		if ("upnp:storageMedium".equals(propertyName)
				&& storageMedium != null) {
			return new StringUPnPProperty(
					"upnp:storageMedium", Messages.ImageItem_PropertyMedium,
					storageMedium);
		}

		return super.getProperty(propertyName);
	}
}
