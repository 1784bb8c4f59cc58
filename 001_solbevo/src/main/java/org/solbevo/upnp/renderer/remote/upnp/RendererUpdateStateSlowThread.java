/*
 * Polls the renderer every three seconds on a low-priority daemon thread. Each round queries media
 * info, then mute and volume where the device offers them, and passes each result to the player. A
 * device that has trouble with sent metadata makes the player suppress metadata for played items.
 * Timeout or no-response failures are retried at once, up to five in a row; any other
 * RemoteException, or a sixth such failure, stops the loop and reports a lost connection. A
 * failing command skips the ones after it in that round.
 */
package org.solbevo.upnp.renderer.remote.upnp;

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

class RendererUpdateStateSlowThread extends Thread
{

    private volatile boolean stop = false;
    private final UPnPRemotePlayer player;
    private final String instanceAVTransportId;
    private final GetMediaInfo commandGetMediaInfo;
    private final GetMute commandGetMute;
    private final GetVolumeDB commandGetVolumeDB;
    private final GetVolume commandGetVolume;
    
    public RendererUpdateStateSlowThread(UPnPRemotePlayer player, UPNPDevice service, String instanceAVTransportId)
            throws InstantiationException
    {
        super("Slow update states of renderer " + player.getPlayerName());
        setDaemon(true);
        setPriority(MIN_PRIORITY);
        
        this.player = player;
        this.instanceAVTransportId = instanceAVTransportId;
        commandGetMediaInfo = new GetMediaInfo(service);
        commandGetMute = new GetMute(service);
        commandGetVolumeDB = new GetVolumeDB(service);
        commandGetVolume = new GetVolume(service);
    }

    @Override
    public void run()
    {
        int errorCount = 0;
        
        while (!stop)
        {
            try
            {
                MediaInfo mediaInfo = commandGetMediaInfo.process(instanceAVTransportId);
                if (commandGetMediaInfo.hasDeviceProblemsWithSendedMetadata())
                {
                    player.suppressSettingOfMetadataForPlayedItems(true);
                }
                player.updateGetMediaInfo(mediaInfo);
                
                if (commandGetMute.isCommandAvailable())
                {
                    player.updateGetMute( commandGetMute.process(instanceAVTransportId));
                }
                
                // Plain volume is preferred; the dB query runs only when GetVolume is unavailable.
                if (commandGetVolume.isCommandAvailable())
                {
                    int[] arrVolume = commandGetVolume.process(instanceAVTransportId);
                    // The three array entries are passed in index order 0, 1, 2.
                    player.updateGetVolume(arrVolume[0], arrVolume[1], arrVolume[2]);
                }
                else if (commandGetVolumeDB.isCommandAvailable())
                {
                    player.updateGetVolumeDB( commandGetVolumeDB.process(instanceAVTransportId));
                }
                

                errorCount = 0;
            } 
            catch (RemoteException ex)
            {
                // Unlike the fast thread, a SocketException is not retried here. Example: five
                // timeouts raise errorCount to 5, and the sixth stops the thread; a fully
                // successful round resets it to 0.
                if ((ex.getCause() instanceof SocketTimeoutException ||
                        ex.getCause() instanceof ActionMessage.NoResponseException) && errorCount < 5)
                {
                    errorCount++;
                    
                    UPnPRemotePlayer.LOG.log(Level.FINEST, "Problem processing command(s) for state update of remote player. Ignore exception, because is timing related, increase error counter to " + errorCount, ex);
                    continue;
                }
                else
                {
                    stop = true;

                    player.notifyConnectionLost();
                }                
            } 
            catch (Exception ex)
            {
                // ignore
                ex.printStackTrace();
            }
            
            try
            {
                // An interrupt ends the wait early and is printed, not treated as a stop request.
                Thread.sleep(3000);
            } 
            catch (InterruptedException ex)
            {
                // ok
                ex.printStackTrace();
            }
            
        }
    }
    
    
    /**
     * Is command available?
     * 
     * @return available
     */
    public boolean isGetMuteActionAvailable()
    {
        // Reads availability straight from the GetMute command the loop uses.
        return commandGetMute.isCommandAvailable();
    }

    
    
    
    public void giveUp()
    {
        // Only sets the flag; a round already running finishes, including its sleep, before the
        // loop ends.
        stop = true;
    }
}
