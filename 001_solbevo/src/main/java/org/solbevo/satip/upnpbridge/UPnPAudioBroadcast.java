/*
 * Represents one radio channel as a UPnP audioBroadcast item. Its title, creator and channel
 * number are copied from the channel into a property collection at construction, and getters that
 * read these go through determineSinglePropertyValue on that collection. The single resource is a
 * StreamResource driven by the given URI source, so the stream address is only obtained when that
 * source is activated. Radio-specific fields such as band, call sign and station ID have no
 * backing data and return null.
 */
package org.solbevo.satip.upnpbridge;

import java.net.URI;
import java.util.Collection;
import java.util.LinkedList;

import org.solbevo.satip.IChannel;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.ProtocolDefinition;
import org.solbevo.upnp.classes.IUPnPAudioBroadcast;
import org.solbevo.upnp.classes.IUPnPProperty;
import org.solbevo.upnp.classes.IUPnPResource;
import org.solbevo.upnp.classes.LifecycleState;
import org.solbevo.upnp.classes.impl.AbstractBaseUPnPElement;
import org.solbevo.upnp.classes.impl.StreamResource;
import org.solbevo.upnp.misc.IURISource;
import org.solbevo.upnp.misc.Identifier;
import org.solbevo.upnp.properties.IntegerUPnPProperty;
import org.solbevo.upnp.properties.StringUPnPProperty;

public class UPnPAudioBroadcast
  extends AbstractBaseUPnPElement
  implements IUPnPAudioBroadcast
{
  private final Collection<IUPnPProperty> assignedProperties;
  private final StreamResource resource;
  private final Identifier id;
  
  public UPnPAudioBroadcast(Identifier id, IChannel channel, IURISource uriSource, ProtocolDefinition protocolDefinition)
    throws Exception
  {
    this.id = id;
    // Properties are a copy taken now; later changes to the channel are not reflected.
    this.assignedProperties = buildProperties(channel);
    this.resource = new StreamResource(uriSource, protocolDefinition);
  }
  
  private Collection<IUPnPProperty> buildProperties(IChannel channel)
  {
    Collection<IUPnPProperty> properties = new LinkedList();
    properties.add(new StringUPnPProperty("dc:title", Messages.UPnPObject_PropertyTitle, channel.getProgramName()));
    properties.add(new StringUPnPProperty("dc:creator", Messages.UPnPObject_PropertyCreator, channel.getProviderName()));
    // The channel number is stored as an Integer, which getChannelNr relies on when casting.
    properties.add(new IntegerUPnPProperty("upnp:channelNr", "Program", Integer.valueOf(channel.getProgramNumber())));
    return properties;
  }
  
  public void dispose()
  {
    super.dispose();
  }
  
  public String getRadioBand()
  {
    return null;
  }
  
  public String getLanguage()
  {
    return null;
  }
  
  public String getRadioCallSign()
  {
    return null;
  }
  
  public String getRadioStationID()
  {
    return null;
  }
  
  public String[] getGenres()
  {
    return null;
  }
  
  public String[] getRights()
  {
    return null;
  }
  
  public String getLongDescription()
  {
    return (String)determineSinglePropertyValue("upnp:longDescription");
  }
  
  public String[] getPublishers()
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
    // A new array is returned each call, always holding the same single resource.
    return new IUPnPResource[] { this.resource };
  }
  
  public URI getIconURI()
  {
    return null;
  }
  
  /**
   * An empty or missing program name falls back to the channel number, e.g. program number 5 gives
   * title "5".
   */
  public String getTitle()
  {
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
  
  /**
   * The semantic container is the physical parent, which browseRootContent sets to the channel
   * list; its identifier is assumed to be a ContainerIdentifier.
   */
  public Identifier.ContainerIdentifier getSemanticContainerId()
  {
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
    // Fixed UPnP class string identifying this item as an audio broadcast.
    return "object.item.audioItem.audioBroadcast";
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
    // The cast and unboxing work because buildProperties always adds "upnp:channelNr" as an
    // Integer.
    return ((Integer)determineSinglePropertyValue(
      "upnp:channelNr")).intValue();
  }
  
  /**
   * Matches ids case-insensitively and returns the first hit; a null name matches nothing, since
   * equalsIgnoreCase(null) is false.
   */
  public IUPnPProperty getProperty(String propertyName)
  {
    for (IUPnPProperty property : this.assignedProperties) {
      if (property.getId().equalsIgnoreCase(propertyName)) {
        return property;
      }
    }
    return null;
  }
}
