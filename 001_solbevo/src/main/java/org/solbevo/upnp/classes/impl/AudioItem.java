/*
 * Reads audio item metadata from the upnp: and dc: child elements of an item's XML node, and
 * serves it through typed getters and as display properties. The XPath expressions are compiled
 * once in the static initializer and shared by all instances. initialize parses the parent Item's
 * data first, then this class's lists and strings, and each getter calls checkInitialization
 * before returning. getProperties extends the parent's collection with one entry per name that
 * getProperty resolves here. getProperty passes any other name, or a name whose value is absent,
 * to the parent.
 */
package org.solbevo.upnp.classes.impl;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.classes.IUPnPAudioItem;
import org.solbevo.upnp.classes.IUPnPProperty;
import org.solbevo.upnp.properties.StringUPnPProperty;

/**
 * UPnP audioItem implementation
 */
public class AudioItem extends Item implements IUPnPAudioItem
{

  /** Genres */
  private final List<String> listGenres = new LinkedList<String>();
  
  /** Description of item */
  private String description = null;
  
  /** Long description of item */
  private String descriptionLong = null;
  
  /** Language of item */
  private String language = null;
  
  /** Publishers of item */
  private final List<String> listPublishers = new LinkedList<String>();
  
  /** Related documents  */
  private final List<URI> listRelations = new LinkedList<URI>();
  
  /** Rights of item */
  private final List<String> listRights = new LinkedList<String>();

  // compiled XPath expressions
  private final static XPathExpression expressionAudioItemGenres;
  private final static XPathExpression expressionAudioItemDescription;
  private final static XPathExpression expressionAudioItemLongDescription;
  private final static XPathExpression expressionAudioItemLanguage;
  private final static XPathExpression expressionAudioItemPublishers;
  private final static XPathExpression expressionAudioItemRelations;
  private final static XPathExpression expressionAudioItemRights;
  
  /**
   * Runs once at class load and assigns each blank static final field exactly once. A compile
   * failure is rethrown, so the class fails to initialize rather than keeping a null expression.
   */
  static
  {
    XPath xpath = XPathUtil.getXPath();

    try
    {
      // Genres, publishers, relations and rights can repeat, so they select whole nodes for
      // NODESET evaluation. Description, long description and language select text() and are read
      // as single strings.
      expressionAudioItemGenres           = xpath.compile("upnp:genre"); //$NON-NLS-N$
      expressionAudioItemDescription      = xpath.compile("dc:description/text()"); //$NON-NLS-N$
      expressionAudioItemLongDescription  = xpath.compile("upnp:longDescription/text()"); //$NON-NLS-N$
      expressionAudioItemLanguage         = xpath.compile("dc:language/text()"); //$NON-NLS-N$
      expressionAudioItemPublishers       = xpath.compile("dc:publisher"); //$NON-NLS-N$
      expressionAudioItemRelations        = xpath.compile("dc:relation"); //$NON-NLS-N$
      expressionAudioItemRights           = xpath.compile("dc:rights"); //$NON-NLS-N$
    }
    catch (XPathExpressionException e)
    {
      throw new RuntimeException("Error while preparing XPath expressions for parsing of Browse() command result", e); //$NON-NLS-N$
    }
  }
  
  @Override
  protected void initialize(Node nodeItem)
  {
    // The parent Item is initialized from the same node first, so this method adds only the
    // audio-specific fields.
    super.initialize(nodeItem);
    
    // Each list has its own try block, so a failure while reading genres leaves the descriptions
    // and the other lists to be parsed. Genres added before the failure are kept.
    try
    {
      // read genres
      NodeList setGenres = (NodeList) expressionAudioItemGenres.evaluate(nodeItem, XPathConstants.NODESET);
      for (int i = 0; i < setGenres.getLength(); i++)
      {
        Node node = setGenres.item(i);
        String part = node.getTextContent();
        // Null or empty text is skipped, so an empty upnp:genre element adds no blank genre.
        if (part != null && part.length() != 0)
          listGenres.add(part);
      }
    }
    catch (Exception e)
    {
      // no genre? no problem!
    }
    
    // read description
    description = XPathUtil.evaluateString(expressionAudioItemDescription, nodeItem);
    descriptionLong = XPathUtil.evaluateString(expressionAudioItemLongDescription, nodeItem);
    language = XPathUtil.evaluateString(expressionAudioItemLanguage, nodeItem);
    
    // get publishers
    try
    {
      NodeList setPublishers = (NodeList) expressionAudioItemPublishers.evaluate(nodeItem, XPathConstants.NODESET);
      for (int i = 0; i < setPublishers.getLength(); i++)
      {
        Node node = setPublishers.item(i);
        String part = node.getTextContent();
        if (part != null && part.length() != 0)
          listPublishers.add(part);
      }
    }
    catch (Exception e)
    {
      // no publishers? no problem!
    }
    
    // get relations
    try
    {
      // A value that is not a valid URI is skipped; later relations of this item are still read.
      NodeList setRelations = (NodeList) expressionAudioItemRelations.evaluate(nodeItem, XPathConstants.NODESET);
      for (int i = 0; i < setRelations.getLength(); i++)
      {
        Node node = setRelations.item(i);
        String part = node.getTextContent();
        if (part != null && part.length() != 0)
        {
          try
          {
            listRelations.add(new URI(part));
          }
          catch (URISyntaxException e)
          {
          }
        }
      }
    }
    catch (Exception e)
    {
      // no relations? no problem!
    }

    // get rights
    try
    {
      // This local variable reuses the name setRelations, but it holds the nodes of
      // expressionAudioItemRights, and they go into listRights.
      NodeList setRelations = (NodeList) expressionAudioItemRights.evaluate(nodeItem, XPathConstants.NODESET);
      for (int i = 0; i < setRelations.getLength(); i++)
      {
        Node node = setRelations.item(i);
        String part = node.getTextContent();
        if (part != null && part.length() != 0)
          listRights.add(part);
      }
    }
    catch (Exception e)
    {
      // no rights? no problem!
    }
  }

  @Override
  public String getDescription()
  {
    checkInitialization();
    return description;
  }

  @Override
  public String[] getGenres()
  {
    checkInitialization();
    // A new array is returned on each call, so changing it does not affect the stored list. With
    // no genres the result is an empty array, not null.
    return listGenres.toArray(new String[listGenres.size()]);
  }

  @Override
  public String getLanguage()
  {
    checkInitialization();
    return language;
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
  
  /**
   * These names match the branches of getProperty one to one, and there is no date here, unlike
   * Album. A new field needs an entry in both methods to be listed.
   */
  @Override
  public Collection<IUPnPProperty> getProperties()
  {
    // get parent's properties
    Collection<IUPnPProperty> listProperties = super.getProperties();

    // add all relevant properties
    addPropertyIfNotNull(listProperties, "upnp:genre"); //$NON-NLS-N$
    addPropertyIfNotNull(listProperties, "dc:publisher"); //$NON-NLS-N$
    addPropertyIfNotNull(listProperties, "dc:relation"); //$NON-NLS-N$
    addPropertyIfNotNull(listProperties, "dc:rights"); //$NON-NLS-N$
    addPropertyIfNotNull(listProperties, "upnp:longDescription"); //$NON-NLS-N$
    addPropertyIfNotNull(listProperties, "dc:description"); //$NON-NLS-N$
    addPropertyIfNotNull(listProperties, "dc:language"); //$NON-NLS-N$

    return listProperties;
  }
  
  @Override
  public IUPnPProperty getProperty(String propertyName)
  {
    // Each branch also requires a non-empty list or a non-null string. An absent value falls
    // through to super.getProperty rather than yielding an empty property.
    checkInitialization();
    
    // resolve properties
    if ("upnp:genre".equals(propertyName) && (!listGenres.isEmpty())) //$NON-NLS-N$
      return new StringUPnPProperty("upnp:genre", Messages.AudioItem_PropertyGenres, getGenres()); //$NON-NLS-N$
    if ("dc:publisher".equals(propertyName) && (!listPublishers.isEmpty())) //$NON-NLS-N$
      return new StringUPnPProperty("dc:publisher", Messages.AudioItem_PropertyPublishers, getPublishers()); //$NON-NLS-N$
    if ("dc:relation".equals(propertyName) && (!listRelations.isEmpty())) //$NON-NLS-N$
    {
      // special builder to print all relations in a way that does not hurt user
      StringBuilder buffer = new StringBuilder();
      // The relations are joined with a comma and a space only between entries. Three URIs a, b
      // and c give "a, b, c".
      for (int i = 0; i < listRelations.size(); i++)
      {
        buffer.append(listRelations.get(i).toString());
        if (i < listRelations.size() - 1)
          buffer.append(", ");
      }
      return new StringUPnPProperty("dc:relation", Messages.AudioItem_PropertyRelatedTo, buffer.toString()); //$NON-NLS-N$
    }
    if ("dc:rights".equals(propertyName) && (!listRights.isEmpty())) //$NON-NLS-N$
      return new StringUPnPProperty("dc:rights", Messages.AudioItem_PropertyRights, getRights()); //$NON-NLS-N$
    if ("upnp:longDescription".equals(propertyName) && descriptionLong != null) //$NON-NLS-N$
      return new StringUPnPProperty("upnp:longDescription", Messages.AudioItem_PropertyDescriptionLong, descriptionLong); //$NON-NLS-N$
    if ("dc:description".equals(propertyName) && description != null) //$NON-NLS-N$
      return new StringUPnPProperty("dc:description", Messages.AudioItem_PropertyDescription, description); //$NON-NLS-N$
    // Language is the last name resolved here. Every other name goes to Item's getProperty.
    if ("dc:language".equals(propertyName) && language != null) //$NON-NLS-N$
      return new StringUPnPProperty("dc:language", Messages.AudioItem_PropertyLanguage, language); //$NON-NLS-N$

    // parents may know
    return super.getProperty(propertyName);
  }
}
