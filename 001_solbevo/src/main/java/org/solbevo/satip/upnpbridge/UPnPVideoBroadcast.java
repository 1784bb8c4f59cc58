/*
 * Represents one TV channel as a UPnP videoBroadcast item, built the same way as the audio
 * variant. Title, creator and channel number are copied from the channel into a fixed property
 * collection at construction, and the getters for them look values up there through
 * determineSinglePropertyValue. The item carries exactly one StreamResource, which asks the given
 * URI source for the stream address when needed. Genres, producers, publishers, languages,
 * relations and icon have no backing data and return null.
 */
package org.solbevo.satip.upnpbridge;

import java.net.URI;
import java.util.Collection;
import java.util.LinkedList;

import org.solbevo.satip.IChannel;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.ProtocolDefinition;
import org.solbevo.upnp.classes.IUPnPProperty;
import org.solbevo.upnp.classes.IUPnPResource;
import org.solbevo.upnp.classes.IUPnPVideoBroadcast;
import org.solbevo.upnp.classes.LifecycleState;
import org.solbevo.upnp.classes.impl.AbstractBaseUPnPElement;
import org.solbevo.upnp.classes.impl.StreamResource;
import org.solbevo.upnp.misc.IURISource;
import org.solbevo.upnp.misc.Identifier;
import org.solbevo.upnp.properties.IntegerUPnPProperty;
import org.solbevo.upnp.properties.StringUPnPProperty;

public class UPnPVideoBroadcast
  extends AbstractBaseUPnPElement
  implements IUPnPVideoBroadcast
{
  private final Collection<IUPnPProperty> assignedProperties;
  private final StreamResource resource;
  private final Identifier id;
  
  public UPnPVideoBroadcast(Identifier id, IChannel channel, IURISource uriSource, ProtocolDefinition protocolDefinition)
    throws Exception
  {
    this.id = id;
    // Built once; later changes to the channel do not reach this item.
    this.assignedProperties = buildProperties(channel);
    // The protocol definition tells clients the stream format; browseRootContent passes MPEG-2
    // transport stream.
    this.resource = new StreamResource(uriSource, protocolDefinition);
  }
  
  private Collection<IUPnPProperty> buildProperties(IChannel channel)
  {
    Collection<IUPnPProperty> properties = new LinkedList();
    properties.add(new StringUPnPProperty("dc:title", Messages.UPnPObject_PropertyTitle, channel.getProgramName()));
    properties.add(new StringUPnPProperty("dc:creator", Messages.UPnPObject_PropertyCreator, channel.getProviderName()));
    // Stored as an Integer so getChannelNr can cast it directly.
    properties.add(new IntegerUPnPProperty("upnp:channelNr", "Program", Integer.valueOf(channel.getProgramNumber())));
    return properties;
  }
  
  public void dispose()
  {
    super.dispose();
  }
  
  public String[] getGenres()
  {
    return null;
  }
  
  public String getLongDescription()
  {
    return (String)determineSinglePropertyValue("upnp:longDescription");
  }
  
  public String[] getProducers()
  {
    return null;
  }
  
  public String[] getPublishers()
  {
    return null;
  }
  
  public String[] getLanguages()
  {
    return null;
  }
  
  public URI[] getRelations()
  {
    return null;
  }
  
  public String getDescription()
  {
    return (String)determineSinglePropertyValue("dc:description");
  }
  
  public IUPnPResource[] getResources()
  {
    // A fresh one-element array on each call, wrapping the same resource.
    return new IUPnPResource[] { this.resource };
  }
  
  public URI getIconURI()
  {
    return null;
  }
  
  public String getTitle()
  {
    // Falls back to the channel number when the program name is null or empty, e.g. program number
    // 12 gives "12".
    String title = (String)determineSinglePropertyValue("dc:title");
    if ((title != null) && (!title.isEmpty())) {
      return title;
    }
    return Integer.toString(getChannelNr());
  }
  
  public <ID extends Identifier> ID getId()
  {
    return (ID)this.id;
  }
  
  public Identifier.ContainerIdentifier getSemanticContainerId()
  {
    // An item not yet placed in a container has no semantic container; otherwise the parent's
    // identifier is used, cast to ContainerIdentifier.
    if (getPhysicalParentContainer() == null) {
      return null;
    }
    return (Identifier.ContainerIdentifier)getPhysicalParentContainer().getId();
  }
  
  public String getCreator()
  {
    return (String)determineSinglePropertyValue("dc:creator");
  }
  
  public String getUPnPCLass()
  {
    // Fixed UPnP class string identifying this item as a video broadcast.
    return "object.item.videoItem.videoBroadcast";
  }
  
  public boolean isRestricted()
  {
    return true;
  }
  
  public String toXML()
  {
    return null;
  }
  
  public Collection<IUPnPProperty> getProperties()
  {
    return this.assignedProperties;
  }
  
  public LifecycleState getLifecycleState()
  {
    return LifecycleState.READY;
  }
  
  public String getRegion()
  {
    return (String)determineSinglePropertyValue("upnp:region");
  }
  
  public int getChannelNr()
  {
    // Safe to unbox because "upnp:channelNr" is always added as an Integer in buildProperties.
    return ((Integer)determineSinglePropertyValue(
      "upnp:channelNr")).intValue();
  }
  
  public IUPnPProperty getProperty(String propertyName)
  {
    // Lookup is case-insensitive over the three stored properties; an unknown or null name returns
    // null.
    for (IUPnPProperty property : this.assignedProperties) {
      if (property.getId().equalsIgnoreCase(propertyName)) {
        return property;
      }
    }
    return null;
  }
}
