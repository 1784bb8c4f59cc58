/*
 * Publishes the channel list saved for one Sat>IP device as a browsable UPnP content source. The
 * constructor builds a device identifier, locates an XML channel file named from the device USN
 * under a "satip" directory, and opens one multicast SatIPConnection. browseRootContent parses
 * that file and builds a new UPnPChannelList. It puts each TV channel into it as a
 * UPnPVideoBroadcast and each radio channel as a UPnPAudioBroadcast, and gives every entry a
 * SatIpURISource that tunes the shared connection when played. buildSatIPQuery gives the string
 * used both as an entry identifier and as the tuning request.
 */
package org.solbevo.satip.upnpbridge;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sbbi.upnp.devices.UPNPRootDevice;

import org.solbevo.satip.ChannelListReaderWriter;
import org.solbevo.satip.IChannel;
import org.solbevo.satip.IStream;
import org.solbevo.satip.ServiceTypeClassification;
import org.solbevo.satip.internal.SatIPConnection;
import org.solbevo.upnp.Activator;
import org.solbevo.upnp.ProtocolDefinition;
import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.internal.ParseContentResult;
import org.solbevo.upnp.misc.IContentSourceAccessor;
import org.solbevo.upnp.misc.Identifier;

public class KnownChannelsAccessor
  implements IContentSourceAccessor
{
  private static final Logger LOG = Logger.getLogger(KnownChannelsAccessor.class.getName());
  private final Identifier.DeviceIdentifier deviceId;
  private final File fileConfig;
  private final SatIPConnection connection;
  private UPnPChannelList channelList = null;
  
  public KnownChannelsAccessor(UPNPRootDevice device)
  {
    // The second part joins UDN, "#" and friendly name, so UDN "U" and name "N" give "U#N".
    this.deviceId = new Identifier.DeviceIdentifier(device.getFriendlyName(), device.getUDN().concat("#").concat(device.getFriendlyName()));
    File dirEezUPnP = Activator.determineEezupnpUserDirectory();
    File dirSatIp = new File(dirEezUPnP, "satip");
    // Ensures the channel file has a parent directory; if it already exists mkdirs returns false,
    // which is ignored.
    dirSatIp.mkdirs();
    // The USN is turned into a valid file name and given ".xml"; the file is only located here and
    // is read later by loadChannels.
    this.fileConfig = new File(dirSatIp, UPnPUtil.convertToValidFilename(device.getUSN()).concat(".xml"));
    // One connection per accessor, reached by every SatIpURISource of this accessor through
    // getConnection, so all entries share its session.
    this.connection = new SatIPConnection(device, SatIPConnection.SocketType.Multicast);
  }
  
  public void dispose()
  {
    this.connection.dispose();
  }
  
  public File getChannelListConfigurationFile()
  {
    return this.fileConfig;
  }
  
  public Identifier.DeviceIdentifier getSourceIdentifier()
  {
    return this.deviceId;
  }
  
  public boolean isSupportedSortingCriterion(String suggestedCriterion)
  {
    return false;
  }
  
  public ParseContentResult browseDirectChildren(IUPnPContainer parentContainer, int indexStart, int count, String sortCriteriaExpression)
    throws RemoteException
  {
    return null;
  }
  
  public IUPnPContainer browseRootContent(boolean forceReload)
    throws RemoteException
  {
    // Any previous list is disposed; in both cases a fresh list is built from
    // the file below.
    if (this.channelList != null)
    {
      this.channelList.dispose();
      this.channelList = null;
    }
    try
    {
      // Parsing happens before the new list exists, so a parse failure leaves channelList null and
      // surfaces as the RemoteException below.
      Collection<IChannel> channels = loadChannels();
      this.channelList = new UPnPChannelList(new Identifier.ContainerIdentifier(this.fileConfig.getName()));
      // The list is prepared with no parent, making it the root; each entry below is prepared with
      // the list as parent before being added.
      this.channelList.prepareHierarchy(this, null);
      for (IChannel channel : channels)
      {
        // Each entry gets its own URI source, bound to this accessor and therefore to the shared
        // connection.
        SatIpURISource source = new SatIpURISource(this, channel);
        if (isServiceType(channel, ServiceTypeClassification.TV))
        {
          // The identifier is the same query string that SatIpURISource later sends to tune this
          // channel.
          UPnPVideoBroadcast videoEntry = new UPnPVideoBroadcast(new Identifier(buildSatIPQuery(channel)), channel, source, ProtocolDefinition.PROTOCOL_MP2T);
          
          videoEntry.prepareHierarchy(this, this.channelList);
          this.channelList.addChannel(videoEntry);
        }
        else if (isServiceType(channel, ServiceTypeClassification.RADIO))
        {
          UPnPAudioBroadcast audioEntry = new UPnPAudioBroadcast(new Identifier(buildSatIPQuery(channel)), channel, source, ProtocolDefinition.PROTOCOL_MP2T);
          
          audioEntry.prepareHierarchy(this, this.channelList);
          this.channelList.addChannel(audioEntry);
        }
        else
        {
          // Channels whose service type classifies as neither TV nor radio are only logged at FINE
          // and left out of the list.
          LOG.log(Level.FINE, new StringBuilder().append("Ignore channel ").append(channel.getProgramName()).append(", because no radio/tv channel").toString());
        }
      }
      return this.channelList;
    }
    catch (Exception ex)
    {
      // Any failure, including IOException from parsing and exceptions from entry constructors, is
      // wrapped; entries added before the failure stay in channelList.
      throw new RemoteException("Problem accessing channel list", ex);
    }
  }
  
  public Collection<IChannel> loadChannels()
    throws RuntimeException, IOException
  {
    ChannelListReaderWriter writer = new ChannelListReaderWriter();
    // The file is parsed again on every call; nothing is cached here.
    return writer.parseChannels(this.fileConfig.toURI().toURL());
  }
  
  public boolean isSearchingSupported()
  {
    return false;
  }
  
  public boolean isSupportedSearchCriterion(String suggestedCriterion)
  {
    return false;
  }
  
  public static boolean isServiceType(IChannel channel, ServiceTypeClassification serviceType)
  {
    // Compares the classification derived from the channel's raw service type with the requested
    // enum constant.
    if (ServiceTypeClassification.determineFromServiceType(channel.getServiceType()) == serviceType) {
      return true;
    }
    return false;
  }
  
  public static String buildSatIPQuery(IChannel channel)
  {
    // Example: partial query "X", providing sources {1, 3} and stream PIDs 0, 17, 18 give
    // "X&src=1&pids=0,17,18"; only the first source is used, and with no streams the result ends
    // in "&pids=".
    StringBuilder buffer = new StringBuilder(channel.getPartialQueryPart());
    if (channel.getProvidingSources().length > 0) {
      buffer.append(new StringBuilder().append("&src=").append(Integer.toString(channel.getProvidingSources()[0])).toString());
    }
    buffer.append("&pids=");
    // The counter only ensures commas go between PIDs and not before the first.
    int i = 0;
    for (IStream sd : channel.getStreamDefinitions())
    {
      if (i > 0) {
        buffer.append(',');
      }
      buffer.append(sd.getElementaryPID());
      i++;
    }
    return buffer.toString();
  }
  
  /**
   * Package-private so SatIpURISource can tune through the shared connection.
   */
  SatIPConnection getConnection()
  {
    return this.connection;
  }
}
