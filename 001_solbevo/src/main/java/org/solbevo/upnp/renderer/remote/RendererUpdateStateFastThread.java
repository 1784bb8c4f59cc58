package org.solbevo.upnp.renderer.remote;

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

/**
 * Thread to process the commands GetPositionInfo and GetTransportinfo to the remote player.
 * 
 * The update is triggered every second.
 */
class RendererUpdateStateFastThread extends Thread {
  /**
   * Logger is declared here, but the messages in this class are logged through
   * RemoteAudioPlayer.LOG.
   */
  static final Logger LOG = Logger.getLogger(RendererUpdateStateFastThread.class.getName());
  private volatile boolean stop = false;
  private final RemoteAudioPlayer player;
  private final String instanceAVTransportId;
  // commands to execute
  private final GetPositionInfo getPositionInfo;
  private final GetTransportInfo commandGetTransportInfo;

  /**
   * Thread to get fast changing properties from the remote player
   * 
   * @param player
   * @param instanceAVTransportId
   * @throws InstantiationException
   */
  public RendererUpdateStateFastThread(RemoteAudioPlayer player, String instanceAVTransportId) throws InstantiationException {
    // priority lower then default priority
    super("Fast update states of renderer " + player.getPlayerName());
    // Daemon, so a running poll loop does not keep the JVM alive.
    this.setDaemon(true);
    this.setPriority(Thread.MIN_PRIORITY);
    this.player = player;
    this.instanceAVTransportId = instanceAVTransportId;

    getPositionInfo = new GetPositionInfo(player.getDevice());
    commandGetTransportInfo = new GetTransportInfo(player.getDevice());
  }

  @Override
  public void run() {
    int errorCount = 0;
    // Ends only when stop is set, by giveUp or by the connection-lost branch below. An interrupt
    // alone does not end it.
    while (!stop) {
      try {
        // get info about transport state of remote device
        TransportInfo transportInfo = commandGetTransportInfo.process(instanceAVTransportId);
        player.updateGetTransportInfo(transportInfo);
        // Reset on success, so only failures in a row count toward the limit.
        errorCount = 0;
      } catch (RemoteException ex) {
        // skip timeout, no response and socket exceptions (up to 10 times in a row)
        if (ex.getCause() instanceof SocketTimeoutException ||
            ex.getCause() instanceof ActionMessage.NoResponseException ||
            ex.getCause() instanceof SocketException) {
          // Up to 10 transient failures in a row are tolerated, and the 11th stops the thread. The
          // continue also skips the position query and the sleep, so the retry is immediate.
          if (errorCount < 10) {
            errorCount++;
            continue;
          }
        }

        // Reached by any other RemoteException, or by the 11th transient failure in a row.
        stop = true;
        RemoteAudioPlayer.LOG.log(Level.FINE, "Problem processing command for state update of remote player. Ignore exception, because is timing related, increase error counter to "+errorCount, ex);

        player.notifyConnectionLost();
      } catch (Exception ex) {
        ex.printStackTrace();
      }

      // failures of this command are ignored and do not mark the connection as lost
      try {
        PositionInfo positionInfo = getPositionInfo.process(instanceAVTransportId);
        player.updateGetPositionInfo(positionInfo);
      } catch (Exception ex) {
        RemoteAudioPlayer.LOG.log(Level.FINEST, "Problem processing command for state update of remote player. Ignore exception...", ex);
      }

      try {
        // 990 ms plus the time of the two commands gives roughly one update per second.
        Thread.sleep(990);
      } catch (InterruptedException e) {
      }
    }
  }

  /**
   * Takes effect only when the loop checks stop again, after the current command or sleep
   * finishes.
   */
  public void giveUp() {
    stop = true;
  }
}
