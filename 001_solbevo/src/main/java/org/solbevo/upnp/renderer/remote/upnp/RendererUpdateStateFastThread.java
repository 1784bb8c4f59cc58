/*
 * Polls a UPnP renderer about once a second on a low-priority daemon thread. Each round first asks
 * for transport info, then for position info, and hands each result to the player's update
 * methods. Timeout, no-response or socket failures of the transport query are retried at once, up
 * to ten in a row. After that, or on any other RemoteException, the loop ends and the player is
 * told the connection was lost. giveUp() ends the loop at the next check of the volatile flag.
 */
package org.solbevo.upnp.renderer.remote.upnp;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sbbi.upnp.messages.ActionMessage;

import org.solbevo.upnp.command.GetPositionInfo;
import org.solbevo.upnp.command.GetTransportInfo;
import org.solbevo.upnp.command.misc.PositionInfo;
import org.solbevo.upnp.command.misc.TransportInfo;

class RendererUpdateStateFastThread extends Thread {
  /**
   * Logger
   */
  static final Logger LOG = Logger.getLogger(RendererUpdateStateFastThread.class.getName());

  private volatile boolean stop = false;
  private final UPnPRemotePlayer player;
  private final String instanceAVTransportId;
  private final GetPositionInfo getPositionInfo;
  private final GetTransportInfo commandGetTransportInfo;

  public RendererUpdateStateFastThread(UPnPRemotePlayer player, String instanceAVTransportId) throws InstantiationException {
    super("Fast update states of renderer " + player.getPlayerName());
    setDaemon(true);
    setPriority(Thread.MIN_PRIORITY);

    this.player = player;
    this.instanceAVTransportId = instanceAVTransportId;
    getPositionInfo = new GetPositionInfo(player.getDevice());
    commandGetTransportInfo = new GetTransportInfo(player.getDevice());
  }

  @Override
  public void run() {
    int errorCount = 0;

    while (!stop) {
      try {
        TransportInfo transportInfo = commandGetTransportInfo.process(instanceAVTransportId);
        player.updateGetTransportInfo(transportInfo);

        errorCount = 0;
      } catch (RemoteException ex) {
        // A retry skips the position query and the sleep. Example: ten timeouts in a row raise
        // errorCount to 10, and the eleventh fails the errorCount < 10 test and stops the thread;
        // any success resets the count to 0.
        if ((ex.getCause() instanceof SocketTimeoutException ||
            ex.getCause() instanceof ActionMessage.NoResponseException ||
            ex.getCause() instanceof SocketException) && errorCount < 10) {
          errorCount++;
          continue;
        } else {
          // The rest of this round, the position query and the sleep, still runs before the loop
          // sees the flag.
          stop = true;

          UPnPRemotePlayer.LOG.log(Level.FINE, "Problem processing command for state update of remote player. Ignore exception, because is timing related, increase error counter to " + errorCount, ex);

          player.notifyConnectionLost();
        }
      } catch (Exception ex) {
        // ignore
        ex.printStackTrace();
      }

      try {
        // Position failures are only logged and never count toward the error limit.
        PositionInfo positionInfo = getPositionInfo.process(instanceAVTransportId);
        player.updateGetPositionInfo(positionInfo);
      } catch (Exception ex) {
        // ignore
        UPnPRemotePlayer.LOG.log(Level.FINEST, "Problem processing command for state update of remote player. Ignore exception...", ex);
      }

      try {
        // An interrupt only cuts the sleep short; stopping needs giveUp().
        Thread.sleep(990);
      } catch (InterruptedException ex) {
        // ok
      }

    }
  }

  public void giveUp() {
    stop = true;
  }
}
