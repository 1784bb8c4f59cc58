/*
 * Reads album metadata from the dc: and upnp: child elements of an album's XML node, and serves it
 * both through typed getters and as display properties. The XPath expressions are compiled once in
 * the static initializer and shared by all instances. initialize lets the parent Container parse
 * its part of the node first, then fills this class's lists and fields, and every getter calls
 * checkInitialization before it returns anything. getProperties takes the parent's collection and
 * adds one entry per name that getProperty resolves here. getProperty hands any other name, or a
 * name whose value is absent, to the parent.
 */
package org.solbevo.upnp.classes.impl;

import java.net.URI;
import java.net.URISyntaxException;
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
import org.solbevo.upnp.classes.IUPnPAlbum;
import org.solbevo.upnp.classes.IUPnPProperty;
import org.solbevo.upnp.properties.StringUPnPProperty;

/**
 * UPnP album implementation
 */
public class Album extends Container implements IUPnPAlbum
{

  /** Contributors of this album */
  private final ArrayList<String> listContributors = new ArrayList<String>();

  /** Publishers of this album */
  private final ArrayList<String> listPublishers = new ArrayList<String>();

  /** Related resources */
  private final ArrayList<URI> listRelations = new ArrayList<URI>();

  /** Rights info */
  private final ArrayList<String> listRights = new ArrayList<String>();

  /** Date of creation of this album */
  private Date date = null;

  /** Description of this album */
  private String description = null;

  /** Long description of this album */
  private String descriptionLong = null;

  /** Storage medium */
  private String storageMedium = null;
  
  
  // compiled XPath expressions
  private final static XPathExpression expressionAlbumContributors;
  private final static XPathExpression expressionAlbumDate;
  private final static XPathExpression expressionAlbumDescription;
  private final static XPathExpression expressionAlbumLongDescription;
  private final static XPathExpression expressionAlbumPublishers;
  private final static XPathExpression expressionAlbumRelations;
  private final static XPathExpression expressionAlbumRights;
  private final static XPathExpression expressionAlbumStorageMedium;

  /**
   * Runs once when the class is loaded. Each blank static final field above must be assigned
   * exactly once in this block. A compile failure is rethrown, so class initialization fails (the
   * JVM wraps the exception in ExceptionInInitializerError) instead of leaving an expression null
   * for later calls.
   */
  static
  {
    XPath xpath = XPathUtil.getXPath();
    try
    {
      // Multi-valued elements (contributor, publisher, relation, rights) select whole element
      // nodes and are evaluated as NODESET. Single-valued ones select text() and are read as
      // strings or a date through XPathUtil.
      expressionAlbumContributors    = xpath.compile("dc:contributor"); //$NON-NLS-N$
      expressionAlbumDate            = xpath.compile("dc:date/text()"); //$NON-NLS-N$
      expressionAlbumDescription     = xpath.compile("dc:description/text()"); //$NON-NLS-N$
      expressionAlbumLongDescription = xpath.compile("upnp:longDescription/text()"); //$NON-NLS-N$
      expressionAlbumPublishers      = xpath.compile("dc:publisher"); //$NON-NLS-N$
      expressionAlbumRelations       = xpath.compile("dc:relation"); //$NON-NLS-N$
      expressionAlbumRights          = xpath.compile("dc:rights"); //$NON-NLS-N$
      expressionAlbumStorageMedium   = xpath.compile("upnp:storageMedium/text()"); //$NON-NLS-N$
    }
    catch (XPathExpressionException e)
    {
      throw new RuntimeException("Error while preparing XPath expressions for parsing of Browse() command result", e); //$NON-NLS-N$
    }
  }
  

  @Override
  protected void initialize(Node nodeAlbum)
  {
    // The parent's parsing runs first, so this method adds only album data. Every expression is a
    // relative path such as dc:contributor, evaluated against the same album node.
    super.initialize(nodeAlbum);
    
    // read contributors
    try
    {
      // Each multi-valued element has its own try block, so a failure while reading contributors
      // still lets the date, descriptions and the other lists be parsed. Entries added before a
      // failure stay in the list.
      NodeList setContributors = (NodeList) expressionAlbumContributors.evaluate(nodeAlbum, XPathConstants.NODESET);
      for (int i = 0; i < setContributors.getLength(); i++)
      {
        Node node = setContributors.item(i);
        String value = node.getTextContent();
        // Elements with null or empty text are skipped, so an empty dc:contributor element adds no
        // blank entry.
        if (value != null && value.length() != 0)
          listContributors.add(value);
      }
    }
    catch (Exception e)
    {
      // we do not care much about this problem
    }
    // date
    date = XPathUtil.evaluateDate(expressionAlbumDate, nodeAlbum, null);
    // description
    description = XPathUtil.evaluateString(expressionAlbumDescription, nodeAlbum);
    descriptionLong = XPathUtil.evaluateString(expressionAlbumLongDescription, nodeAlbum);
    // publishers
    try
    {
      NodeList setPublishers = (NodeList) expressionAlbumPublishers.evaluate(nodeAlbum, XPathConstants.NODESET);
      for (int i = 0; i < setPublishers.getLength(); i++)
      {
        Node node = setPublishers.item(i);
        String value = node.getTextContent();
        if (value != null && value.length() != 0)
          listPublishers.add(value);
      }
    }
    catch (Exception e)
    {
      // we do not care much about this problem
    }
    // relations
    try
    {
      NodeList setRelations = (NodeList) expressionAlbumRelations.evaluate(nodeAlbum, XPathConstants.NODESET);
      for (int i = 0; i < setRelations.getLength(); i++)
      {
        Node node = setRelations.item(i);
        String value = node.getTextContent();
        // A value that is not a valid URI is skipped; later relations of this album are still read.
        if (value != null && value.length() != 0)
        {
          try
          {
            listRelations.add(new URI(value));
          }
          catch (URISyntaxException e)
          {
          }
        }
      }
    }
    catch (Exception e)
    {
      // we do not care much about this problem
    }
    // rights
    try
    {
      NodeList setRights = (NodeList) expressionAlbumRights.evaluate(nodeAlbum, XPathConstants.NODESET);
      for (int i = 0; i < setRights.getLength(); i++)
      {
        Node node = setRights.item(i);
        String value = node.getTextContent();
        if (value != null && value.length() != 0)
          listRights.add(value);
      }
    }
    catch (Exception e)
    {
      // we do not care much about this problem
    }
    // Read after all the list blocks, each of which catches its own exceptions, so this field is
    // set even when one of them failed.
    storageMedium = XPathUtil.evaluateString(expressionAlbumStorageMedium, nodeAlbum);
  }

  
  @Override
  public String[] getContributors()
  {
    // toArray with an exactly sized array returns a fresh array on every call, so callers can
    // change it without touching the stored list. With no contributors the result is an empty
    // array, not null.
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
  public String getDescription()
  {
    checkInitialization();
    return description;
  }

  @Override
  public String getLongDescription()
  {
    checkInitialization();
    return descriptionLong;
  }

  @Override
  public String[] getPublishers()
  {
    checkInitialization();
    return listPublishers.toArray(new String[listPublishers.size()]);
  }

  @Override
  public URI[] getRelations()
  {
    checkInitialization();
    return listRelations.toArray(new URI[listRelations.size()]);
  }

  @Override
  public String[] getRights()
  {
    checkInitialization();
    return listRights.toArray(new String[listRights.size()]);
  }

  @Override
  public String getStorageMedium()
  {
    checkInitialization();
    return storageMedium;
  }
  
  /**
   * Each name added here has a matching branch in getProperty below. A new album field must be
   * added in both places before it appears among the properties.
   */
  @Override
  public Collection<IUPnPProperty> getProperties()
  {
    // get parent's properties
    Collection<IUPnPProperty> listProperties = super.getProperties();

    // add all relevant properties
    addPropertyIfNotNull(listProperties, "dc:contributor"); //$NON-NLS-N$
    addPropertyIfNotNull(listProperties, "dc:date"); //$NON-NLS-N$
    addPropertyIfNotNull(listProperties, "upnp:longDescription"); //$NON-NLS-N$
    addPropertyIfNotNull(listProperties, "dc:description"); //$NON-NLS-N$
    addPropertyIfNotNull(listProperties, "dc:publisher"); //$NON-NLS-N$
    addPropertyIfNotNull(listProperties, "dc:relation"); //$NON-NLS-N$
    addPropertyIfNotNull(listProperties, "dc:rights"); //$NON-NLS-N$
    addPropertyIfNotNull(listProperties, "upnp:storageMedium"); //$NON-NLS-N$

    return listProperties;
  }
  
  @Override
  public IUPnPProperty getProperty(String propertyName)
  {
    // Every branch also needs a non-empty list or a non-null field. An absent value therefore
    // falls through to super.getProperty instead of producing an empty property.
    checkInitialization();

    // resolve properties
    if ("dc:contributor".equals(propertyName) && (!listContributors.isEmpty())) //$NON-NLS-N$
      return new StringUPnPProperty("dc:contributor", Messages.Album_PropertyContributors, getContributors()); //$NON-NLS-N$
    // Only the year is shown. A date of 15 June 2004 yields the string 2004, computed by a
    // Calendar in the default time zone.
    if ("dc:date".equals(propertyName) && (date != null)) //$NON-NLS-N$
    {
      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      return new StringUPnPProperty("dc:date", Messages.Album_PropertyYear,  Integer.toString(cal.get(Calendar.YEAR))); //$NON-NLS-N$
    }
    if ("upnp:longDescription".equals(propertyName) && (descriptionLong != null)) //$NON-NLS-N$
      return new StringUPnPProperty("upnp:longDescription", Messages.Album_PropertyDescriptionLong, descriptionLong); //$NON-NLS-N$
    if ("dc:description".equals(propertyName) && (description != null)) //$NON-NLS-N$
      return new StringUPnPProperty("dc:description", Messages.Album_PropertyDescription, description); //$NON-NLS-N$
    if ("dc:publisher".equals(propertyName) && (!listPublishers.isEmpty())) //$NON-NLS-N$
      return new StringUPnPProperty("dc:publisher", Messages.Album_PropertyPublishers, getPublishers()); //$NON-NLS-N$
    if ("dc:relation".equals(propertyName) && (!listRelations.isEmpty())) //$NON-NLS-N$
    {
      // special builder to print all relations in a way that does not hurt user
      StringBuilder buffer = new StringBuilder();
      // The relations are joined with a comma and a space between them and no trailing separator.
      // Two URIs a and b become "a, b", and a single URI is shown alone.
      for (int i = 0; i < listRelations.size(); i++)
      {
        buffer.append(listRelations.get(i).toString());
        if (i < listRelations.size() - 1)
          buffer.append(", ");
      }
      return new StringUPnPProperty("dc:relation", Messages.Album_PropertyRelatedTo, buffer.toString()); //$NON-NLS-N$
    }
    if ("dc:rights".equals(propertyName) && (!listRights.isEmpty())) //$NON-NLS-N$
      return new StringUPnPProperty("dc:rights", Messages.Album_PropertyRights, getRights()); //$NON-NLS-N$
    // Storage medium is the last name resolved here. Anything not matched above, such as dc:title,
    // is answered by the parent Container.
    if ("upnp:storageMedium".equals(propertyName) && (storageMedium != null)) //$NON-NLS-N$
      return new StringUPnPProperty("upnp:storageMedium", Messages.Album_PropertyMedium,  storageMedium); //$NON-NLS-N$
    
    // parents may know
    return super.getProperty(propertyName);
  }
}
