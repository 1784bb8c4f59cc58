/*
 * Polls a remote renderer in a loop on a low-priority daemon thread, reading media info, mute
 * state and volume about every three seconds and handing each result to the owning
 * RemoteAudioPlayer. Runs of timeout and no-response failures are retried before the player is
 * told the connection is lost. giveUp ends the loop from another thread.
 */
package org.solbevo.upnp.renderer.remote;

import java.net.SocketTimeoutException;
import java.rmi.RemoteException;
import java.util.logging.Level;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.messages.ActionMessage;

import org.solbevo.upnp.command.GetMediaInfo;
import org.solbevo.upnp.command.GetMute;
import org.solbevo.upnp.command.GetVolume;
import org.solbevo.upnp.command.GetVolumeDB;
import org.solbevo.upnp.command.misc.MediaInfo;

/**
 * Thread to process the commands GetMediaInfo and GetMute for the remote player.
 */
class RendererUpdateStateSlowThread extends Thread {
  /**
   * Volatile so the loop sees giveUp called on another thread; run also sets it itself once the
   * connection is judged lost.
   */
  private volatile boolean stop = false;
  private final RemoteAudioPlayer player;
  private final String instanceAVTransportId;
  // commands to execute
  private final GetMediaInfo commandGetMediaInfo;
  private final GetMute commandGetMute;
  private final GetVolumeDB commandGetVolumeDB;
  private final GetVolume commandGetVolume;

  /**
   * Thread to get slow changing properties from the remote player.
   * 
   * @param player
   * @param device
   * @param instanceAvtransport
   * @throws InstantiationException
   */
  public RendererUpdateStateSlowThread(RemoteAudioPlayer player, UPNPDevice device, String instanceAvtransport) throws InstantiationException {
    // priority lower then default priority
    super("Slow update states of renderer " + player.getPlayerName());
    // Daemon so a still-running poller does not keep the JVM alive on its own.
    this.setDaemon(true);
    this.setPriority(Thread.MIN_PRIORITY);
    this.player = player;
    this.instanceAVTransportId = instanceAvtransport;

    commandGetMediaInfo = new GetMediaInfo(device);
    commandGetMute = new GetMute(device);
    commandGetVolumeDB = new GetVolumeDB(device);
    commandGetVolume = new GetVolume(device);
  }

  @Override
  public void run() {
    int errorCount = 0;
    while (!stop) {
      try {
        // get info about media state of remote device
        MediaInfo mediaInfo = commandGetMediaInfo.process(instanceAVTransportId);

        // Once the media info command flags trouble with sent metadata, the player is told to stop
        // sending it; nothing here ever turns that back off.
        if (commandGetMediaInfo.hasDeviceProblemsWithSendedMetadata()) {
          player.suppressSettingOfMetadataForPlayedItems(true);
        }

        player.updateGetMediaInfo(mediaInfo);

        if (commandGetMute.isCommandAvailable()) {
          // read current mute state from remote player
          boolean mute = commandGetMute.process(instanceAVTransportId);
          player.updateGetMute(mute);
        }

        // Linear volume wins when both commands exist, and its three returned values go to the
        // player in order; the DB reading is only a fallback.
        if (commandGetVolume.isCommandAvailable()) {
          int[] volume = commandGetVolume.process(instanceAVTransportId);
          player.updateGetVolume(volume[0], volume[1], volume[2]);
        } else if (commandGetVolumeDB.isCommandAvailable()) {
          int volumeDB = commandGetVolumeDB.process(instanceAVTransportId);
          player.updateGetVolumeDB(volumeDB);
        }

        // Reached only after every query of the pass succeeded, so the counter counts consecutive
        // failed passes.
        errorCount = 0;
      } catch (RemoteException ex) {
        // skip timeout and no response exceptions (up to 5 times in a row)
        if (ex.getCause() instanceof SocketTimeoutException || ex.getCause() instanceof ActionMessage.NoResponseException) {
          // Example: counts 0 to 4 each increment and continue, which skips the sleep and retries
          // at once; the sixth failure in a row finds 5 and falls through. A remote failure with
          // any other cause stops polling on its first occurrence.
          if (errorCount < 5) {
            errorCount++;
            RemoteAudioPlayer.LOG.log(Level.FINEST, "Problem processing command(s) for state update of remote player. Ignore exception, because is timing related, increase error counter to " + errorCount, ex);
            continue;
          }
        }

        // Stopping before notifying keeps the loop from polling again once the player has been
        // told the connection is gone.
        stop = true;
        player.notifyConnectionLost();
      } catch (Exception ex) {
        // Non-remote failures are only printed; the loop then sleeps and polls again.
        ex.printStackTrace();
      }

      try {
        Thread.sleep(3000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Asks the command object directly, so the answer does not depend on the thread having run.
   */
  public boolean isGetMuteActionAvailable() {
    return commandGetMute.isCommandAvailable();
  }

  public void giveUp() {
    stop = true;
  }
}
