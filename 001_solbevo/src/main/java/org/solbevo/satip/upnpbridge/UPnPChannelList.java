/*
 * Root container that holds the broadcast items of one channel file. Items are appended with
 * addChannel while browseRootContent builds the list, and readers obtain them through getAllChilds
 * and getExpectedChildCount; every access to the item list is guarded by one lock. The container
 * reports itself as always resolved, restricted and not searchable, and offers a two-column view
 * of channel number and title.
 */
package org.solbevo.satip.upnpbridge;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.solbevo.upnp.Messages;
import org.solbevo.upnp.classes.IChildLoadingListener;
import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.classes.IUPnPProperty;
import org.solbevo.upnp.classes.IUPnPResource;
import org.solbevo.upnp.classes.LifecycleState;
import org.solbevo.upnp.classes.impl.AbstractBaseUPnPElement;
import org.solbevo.upnp.misc.Identifier;
import org.solbevo.upnp.misc.IterableList;
import org.solbevo.upnp.misc.IterableListImpl;
import org.solbevo.upnp.misc.ViewContentColumn;
import org.solbevo.upnp.properties.StringUPnPProperty;

public class UPnPChannelList
  extends AbstractBaseUPnPElement
  implements IUPnPContainer
{
  /**
   * Each column names the property it shows and a width; channel number gets 75 and title 225.
   */
  private final ViewContentColumn CHANNELNUMBER = new ViewContentColumn("CHANNELNUMBER", Messages.ViewMode_TitleAndChannelColChannel, "upnp:channelNr", 75, true);
  private final ViewContentColumn TITLE = new ViewContentColumn("TITLE", Messages.ViewMode_TitleColTitle, "dc:title", 225, true);
  
  /**
   * -1 means no resolve time; the only assignment, in clear, sets it back to -1, so getResolveTime
   * always reports -1.
   */
  private long resolveTime = -1L;
  private final Identifier.ContainerIdentifier id;
  private final LifecycleState lifecycle = LifecycleState.READY;
  private final Object lock = new Object();
  private final List<IUPnPObject> listChannels = new LinkedList();
  
  public UPnPChannelList(Identifier.ContainerIdentifier id)
  {
    this.id = id;
  }
  
  public IUPnPResource[] getResources()
  {
    return new IUPnPResource[0];
  }
  
  public void dispose()
  {
    super.dispose();
  }
  
  public IUPnPProperty getProperty(String propertyName)
  {
    if (propertyName == null) {
      return null;
    }
    // A new property object is built on each call, and only "dc:title" and "upnp:class" are
    // answered.
    if (("dc:title".equals(propertyName)) && (getTitle() != null)) {
      return new StringUPnPProperty("dc:title", Messages.UPnPObject_PropertyTitle, getTitle());
    }
    if (("upnp:class".equals(propertyName)) && (getUPnPCLass() != null)) {
      return new StringUPnPProperty("upnp:class", "UPnP class", getUPnPCLass());
    }
    return null;
  }
  
  public String getTitle()
  {
    return "Sat>IP server channel list";
  }
  
  public <ID extends Identifier> ID getId()
  {
    return (ID)this.id;
  }
  
  public Identifier.ContainerIdentifier getSemanticContainerId()
  {
    return null;
  }
  
  public String getCreator()
  {
    return null;
  }
  
  public String getUPnPCLass()
  {
    return "object.container.satip.channellist";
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
    Collection<IUPnPProperty> listProperties = new LinkedList();
    addPropertyIfNotNull(listProperties, "dc:title");
    // "upnp:class" is listed only while the system property "osgi.debug" is set, whatever its
    // value.
    if (System.getProperty("osgi.debug") != null) {
      addPropertyIfNotNull(listProperties, "upnp:class");
    }
    return listProperties;
  }
  
  public LifecycleState getLifecycleState()
  {
    return this.lifecycle;
  }
  
  void addChannel(IUPnPObject item)
  {
    // The lock is held for every read and write of listChannels, so an addition never overlaps a
    // reader.
    synchronized (this.lock)
    {
      this.listChannels.add(item);
    }
  }
  
  public IterableList<IUPnPObject> getAllChilds(IChildLoadingListener unblockedCaller)
  {
    synchronized (this.lock)
    {
      // The lock covers only creating the wrapper; iterating over it later happens outside the
      // lock.
      return new IterableListImpl(this.listChannels);
    }
  }
  
  public int getExpectedChildCount()
  {
    synchronized (this.lock)
    {
      return this.listChannels.size();
    }
  }
  
  public void clear()
  {
    // Only the resolve time is reset; the channel entries stay in place.
    synchronized (this.lock)
    {
      this.resolveTime = -1L;
    }
  }
  
  public boolean isResolved()
  {
    // Always true, as browseRootContent adds every entry before returning the list.
    return true;
  }
  
  public long getResolveTime()
  {
    return this.resolveTime;
  }
  
  public boolean isSearchable()
  {
    return false;
  }
  
  public ViewContentColumn[] getViewConfiguration()
  {
    // Channel number is shown first, then title.
    return new ViewContentColumn[] { this.CHANNELNUMBER, this.TITLE };
  }
}
