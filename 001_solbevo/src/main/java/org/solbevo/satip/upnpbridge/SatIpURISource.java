/*
 * Supplies the stream URI of one channel by tuning the accessor's shared Sat>IP connection when
 * activated. activate sends SETUP and PLAY if the connection has no session, otherwise a stream
 * change with this channel's query, then stores the connection's multicast address. getURI may
 * only be called after an activation that produced a URI.
 */
package org.solbevo.satip.upnpbridge;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.solbevo.satip.IChannel;
import org.solbevo.satip.internal.SatIPConnection;
import org.solbevo.upnp.http.server.Server;
import org.solbevo.upnp.misc.IURISource;

public class SatIpURISource
  implements IURISource
{
  private static final Logger LOG = Logger.getLogger(SatIpURISource.class.getName());
  private final KnownChannelsAccessor owner;
  private final IChannel channel;
  private URI multicastUri = null;
  
  public SatIpURISource(KnownChannelsAccessor owner, IChannel channel)
  {
    this.owner = owner;
    this.channel = channel;
  }
  
  public boolean needsActivation()
  {
    return true;
  }
  
  public void activate()
    throws RuntimeException
  {
    this.multicastUri = buildStreamableUri(this.channel);
  }
  
  private URI buildStreamableUri(IChannel channel)
    throws RuntimeException
  {
    // Without a server address no tuning is attempted; the URI stays null, and getURI then throws.
    String address = Server.getServerAddress();
    if (address == null) {
      return null;
    }
    SatIPConnection connection = this.owner.getConnection();
    try
    {
      // A shared session is reused: the first activation opens and starts it, and later
      // activations of any channel only switch its stream.
      if (!connection.hasSession())
      {
        connection.sendSETUP(KnownChannelsAccessor.buildSatIPQuery(channel));
        connection.sendPLAY();
      }
      else
      {
        connection.sendStreamChange(KnownChannelsAccessor.buildSatIPQuery(channel));
      }
      URI multicastUri = connection.getMulticastAdress();
      if (multicastUri == null) {
        // A missing multicast address is only logged; null is returned, so getURI will still
        // throw.
        LOG.log(Level.WARNING, new StringBuilder().append("The SatIpConnection should be multicast, but no multicast address seems to be available?! Cannot stream ").append(channel.getProgramName()).append("...").toString());
      }
      return multicastUri;
    }
    catch (RuntimeException ex)
    {
      // Runtime exceptions pass through unchanged; checked ones are wrapped below, as activate may
      // only throw unchecked exceptions.
      throw ex;
    }
    catch (Exception ex)
    {
      throw new RuntimeException(ex);
    }
  }
  
  public URI getURI()
    throws IllegalStateException
  {
    if (this.multicastUri == null) {
      throw new IllegalStateException("must activate before");
    }
    return this.multicastUri;
  }
}
