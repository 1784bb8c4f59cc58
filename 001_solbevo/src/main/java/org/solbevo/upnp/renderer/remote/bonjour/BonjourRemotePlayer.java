/*
 * Adapts a Bonjour device to the shared player interface: connect() opens a BonjourConnection and
 * initialises a default protocol configuration, and disconnect() clears the playlist and tears the
 * session down. Playback, volume, mute, seek and pause requests are not carried out and report
 * false. State arrives through the package-level update methods instead. They store TransportInfo,
 * PositionInfo and MediaInfo snapshots, drop unchanged ones and fire renderer events, and the
 * query getters read those snapshots. Media info changes are also checked against the playlist to
 * notice a renderer that moved on to the queued track by itself.
 */
package org.solbevo.upnp.renderer.remote.bonjour;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.solbevo.bonjour.BonjourDevice;
import org.solbevo.bonjour.rtsp.BonjourConnection;
import org.solbevo.common.ICommonDevice;
import org.solbevo.upnp.ProtocolDefinition;
import org.solbevo.upnp.classes.IUPnPItem;
import org.solbevo.upnp.command.misc.MediaInfo;
import org.solbevo.upnp.command.misc.PositionInfo;
import org.solbevo.upnp.command.misc.TransportInfo;
import org.solbevo.upnp.misc.ILayerCommunicationEventDeliveryJobFactory;
import org.solbevo.upnp.misc.ProtocolScope;
import org.solbevo.upnp.profile.upnp.service.DefaultProtocolConfiguration;
import org.solbevo.upnp.renderer.AbstractPlayer;
import org.solbevo.upnp.renderer.IPlayer;
import org.solbevo.upnp.renderer.IRendererEvent;
import org.solbevo.upnp.renderer.MessageException;
import org.solbevo.upnp.renderer.PlaylistController;
import org.solbevo.upnp.renderer.TypeRendererEvent;
import org.solbevo.upnp.states.TransportState;
import org.solbevo.upnp.states.TransportStatus;

/**
 * Player for a Bonjour device.
 */
public class BonjourRemotePlayer extends AbstractPlayer
{
    
    /**
     * Logger
     */
    static final Logger LOG = Logger.getLogger(BonjourRemotePlayer.class.getName());

    
    
    /**
     * Device given at construction; its friendly name names the player, and connect() builds each
     * new connection from it.
     */
    private final BonjourDevice device;
    
    /**
     * Set by connect() only once the connection is open and the protocols are initialised; an
     * IOException while opening leaves it false.
     */
    private boolean isConnected = false;

    /**
     * Last mute state reported through updateGetMute(); doMute() never changes it.
     */
    private boolean isMuted = false;
    
    /**
     * Created uninitialised in the constructor and filled by connect(); getSupportedProtocols()
     * answers from it.
     */
    private final DefaultProtocolConfiguration protocolConfiguration;
    
    /**
     * Replaced whole by updateGetTransportInfo(); the state getters compare its
     * CurrentTransportState and CurrentTransportStatus.
     */
    private TransportInfo transportInfo = new TransportInfo();

    /**
     * Replaced whole by updateGetPositionInfo(); track number, times and current track metadata
     * are read from it.
     */
    private PositionInfo positionInfo = new PositionInfo();

    /**
     * Has no initializer; reset() in the constructor gives it an empty MediaInfo, so
     * getNumberOfTracks() and getNextTrackMetaData() have an object before the first update.
     */
    private MediaInfo mediaInfo;
    
    /**
     * Playlist bound to this player; disconnect() empties it, and media info updates drive its
     * auto-next handling.
     */
    private final PlaylistController playlist = new PlaylistController<BonjourRemotePlayer>(this);

    private boolean suppressMetadata = false;
    
    /**
     * Null until the first connect(); each connect() replaces it with a new connection.
     */
    private BonjourConnection connection;
    
    
    
    /**
     * Creates player
     *
     * @param device
     * @param jobFactory 
     */
    public BonjourRemotePlayer(BonjourDevice device, ILayerCommunicationEventDeliveryJobFactory<IPlayer, IRendererEvent> jobFactory) throws InstantiationException
    {
        // The device's friendly name becomes the player name passed to the base class.
        super(jobFactory, device.getFriendlyName());
        this.device = device;
        // Gives all three state snapshots fresh empty objects before any update arrives.
        reset();
        
        this.protocolConfiguration = new DefaultProtocolConfiguration();
    }

    void suppressSettingOfMetadataForPlayedItems(boolean suppress)
    {
        this.suppressMetadata = suppress;
    }

    @Override
    public PlaylistController getPlaylist()
    {
        return playlist;
    }
    
    @Override
    public boolean isConnected()
    {
        return isConnected;
    }

    @Override
    public void connect() throws RemoteException
    {
        
        // create connection here
        connection =  new BonjourConnection(device);
        // A failure to open is rethrown as a RemoteException with the IOException as its cause.
        // The method then leaves before configuring, so isConnected stays false.
        try
        {
            connection.openConnection();
        }
        catch (IOException ex)
        {
            throw new RemoteException("Couldn't open connection to Bonjour device", ex);
        }
        
        
        // configure here
        protocolConfiguration.initialize(Collections.emptyList());

        
        // The flag is raised last, so isConnected() reports true only after both the connection
        // and the protocol configuration are ready.
        isConnected = true;
    }

    @Override
    public void disconnect()
    {
        // Calling this again, or before connect(), does nothing. Otherwise it clears the playlist,
        // tears the session down and drops the flag.
        if (!isConnected)
            return;

        playlist.clearPlaylist();
        // TEARDOWN is sent on the still-open connection before dispose() is called on it.
        connection.sendTEARDOWN();
        connection.dispose();

        isConnected = false;
    }

    
    
    
    /**
     * Mute, previous, pause, seek and volume capabilities all report false. The matching actions
     * doMute, doPrevious, doPause, seek and setVolume return false without contacting the device.
     */
    @Override
    public boolean isGetMuteActionAvailable()
    {
        return false;
    }
    
    
    @Override
    public boolean isSetMuteActionAvailable()
    {
        return false;
    }

    @Override
    public boolean isPreviousActionAvailable()
    {
        return false;
    }

    @Override
    public boolean doMute(boolean mute)
    {
        return false;
    }

    
    /**
     * Returns the last value stored by updateGetMute(); it starts false.
     */
    @Override
    public boolean isMuted()
        throws IllegalStateException
    {
        return isMuted;
    }

    
    
    /**
     * A null item returns false straight away; any other item also returns false, so nothing is
     * queued as next.
     */
    @Override
    public synchronized boolean setNextItem(IUPnPItem nextItem)
    {
        if (nextItem == null)
            return false;

        
        return false; // TODO handle 'next'
    }

    

    
    /////////////////////////////////////////////// I N T E R N A L    U P D A T E

    
    
    void notifyConnectionLost()
    {
        // Only fires an event; isConnected is left unchanged, so disconnect() will still tear the
        // connection down.
        fireStateChange(new TypeRendererEvent(IRendererEvent.EventType.NOTIFY_CONNECTION_LOST));
    }

    
    
    
    void updateGetPositionInfo(PositionInfo info)
    {
        // A null info is ignored and the previous snapshot kept. Every non-null one replaces it
        // and fires UPDATE_POSITION_INFO, even if its values are unchanged.
        if (info == null)
            return;

        this.positionInfo = info;
        fireStateChange(new TypeRendererEvent(IRendererEvent.EventType.UPDATE_POSITION_INFO));
    }

    void updateGetMute(boolean mute)
    {
        // Fires UPDATE_MUTE only on a real change; repeated reports of the same value are dropped.
        if (this.isMuted == mute)
            return;

        this.isMuted = mute;
        fireStateChange(new TypeRendererEvent(IRendererEvent.EventType.UPDATE_MUTE));
    }

    void updateGetVolume(int volNormal, int volMinimum, int volMaximum)
    {
        // TODO impl
    }
    
    void updateGetVolumeDB(int volDbIs)
    {
        // TODO impl
    }

    void updateGetTransportInfo(TransportInfo info)
    {
        if (info == null)
            return;

        // Counts as unchanged only when speed, transport state and status all equal the stored
        // ones; a null stored speed always lets the new info through. E.g. two polls both
        // reporting PLAYING, OK and speed "1" fire one event, not two.
        if (this.transportInfo.CurrentSpeed != null && this.transportInfo.CurrentSpeed.equals(info.CurrentSpeed) &&
                this.transportInfo.CurrentTransportState.equals(info.CurrentTransportState) &&
                this.transportInfo.CurrentTransportStatus.equals(info.CurrentTransportStatus))
        {
            return; // NO changes
        }
        
        this.transportInfo = info;
        
        // The inherited playlist handling runs after the new info is stored and before listeners
        // get UPDATE_TRANSPORT_INFO.
        processPlaylistStateChange();
        
        fireStateChange(new TypeRendererEvent(IRendererEvent.EventType.UPDATE_TRANSPORT_INFO));
    }

    
    void updateGetMediaInfo(MediaInfo info)
    {
        if (info == null)
            return;

        // The old value is kept for comparison; the new one is stored before any check, and with
        // no earlier value nothing is compared or fired.
        MediaInfo mediaInfoOld = this.mediaInfo;
        
        this.mediaInfo = info;
        
        if (mediaInfoOld == null)
            return;

        
        // If the URI queued as next before is now the current one, the renderer has advanced by
        // itself, e.g. old NextURI b.mp3 and new CurrentURI b.mp3, so the playlist's auto-next
        // step runs.
        if (mediaInfoOld.NextURI != null && info.CurrentURI != null && mediaInfoOld.NextURI.equals(info.CurrentURI))
        {
            LOG.log(Level.FINE, (new StringBuilder("Possible track change from ").append(info.CurrentURI).append(" to ").append(info.NextURI)).toString());
            playlist.handleAutoNext();
        }                

        // Two triggers: a changed track count or media duration, or a NextURIMetaData that
        // appeared, vanished or changed its id. Either one checks the playlist index and fires
        // UPDATE_MEDIA_INFO once.
        if (mediaInfoOld.NrTracks != info.NrTracks || mediaInfoOld.MediaDuration != info.MediaDuration)
        {
            validatePlaylistIndex_wosync();
            fireStateChange(new TypeRendererEvent(IRendererEvent.EventType.UPDATE_MEDIA_INFO));
        }
        else if ( (mediaInfoOld.NextURIMetaData == null && info.NextURIMetaData != null) || 
                (mediaInfoOld.NextURIMetaData != null && info.NextURIMetaData == null) || 
                (mediaInfoOld.NextURIMetaData != null && info.NextURIMetaData != null && !mediaInfoOld.NextURIMetaData.getId().equals(info.NextURIMetaData.getId())))
        {
            validatePlaylistIndex_wosync();
            fireStateChange(new TypeRendererEvent(IRendererEvent.EventType.UPDATE_MEDIA_INFO));
        }
    }

    /**
     * Compares the id of the renderer's current track with the playlist entry at the current play
     * index. A match, a missing id or a missing entry ends the check. If the id instead matches
     * the playlist's next item, PLAYLIST_ENTRY_AUTOCHANGE is fired so listeners learn the renderer
     * moved on.
     */
    private void validatePlaylistIndex_wosync()
    {
        // zusatzpruefung fuer NextUPnPItem call, falls dieser nicht angekuendigt wurde
        IUPnPItem currentTrack = getCurrentTrackMetaData();
        
        if (currentTrack == null || currentTrack.getId() == null)
        {
            return;
        }

        
        int currentPlayedIndex = playlist.getCurrentPlayIndex();

        IUPnPItem itemInternal = playlist.getItem(currentPlayedIndex);
        
        if (itemInternal == null)
            return;

        if (currentTrack.getId().equals(itemInternal.getId()))
            return; // OK
        else
        {
            //
            // NOT same, versuche naechstes

            IUPnPItem itemInternalNext = playlist.getNextItem();

            if (itemInternalNext != null)
            {
                if (currentTrack.getId().equals(itemInternalNext.getId()))
                    fireStateChange(new TypeRendererEvent(IRendererEvent.EventType.PLAYLIST_ENTRY_AUTOCHANGE));
            }
        }        
    }
    

    

    
    @Override
    public boolean isPlayerOK()
    {
        // Reports OK only when the last transport status equals TransportStatus.OK.
        return transportInfo.CurrentTransportStatus.equals(TransportStatus.OK);
    }
    
    
    @Override
    public int getNumberOfTracks()
    {
        return mediaInfo.NrTracks;
    }

    
    @Override
    public int getCurrentTrackNumber()
    {
       return positionInfo.Track;
    }

    @Override
    public long getCurrentTrackDurationInMillis()
    {
        // Non-positive durations are reported as -1, e.g. a TrackDuration of 0 returns -1 while
        // 245000 returns 245000.
        if (positionInfo.TrackDuration > 0)
            return positionInfo.TrackDuration;
        
        else
            return -1L;
    }
    
    
    
    @Override
    public long getCurrentTrackTimeInMillis()
    {
        // Relative time from the last position snapshot, returned as is.
        return positionInfo.RelTime;
    }

    @Override
    public IUPnPItem getCurrentTrackMetaData()
    {
        return positionInfo.TrackMetaData;
    }

    @Override
    public IUPnPItem getNextTrackMetaData()
    {
        return mediaInfo.NextURIMetaData;
    }
    
    

    @Override
    public boolean isPauseActionAvailable()
    {
        return false;
    }
    
    
    @Override
    public boolean isVolumeSettingAvailable()
    {
        return false;
    }


    @Override
    public boolean setVolume(int volume)
    {
        return false;
    }

    
    
    @Override
    public boolean doPause()
    {
        if (!isPauseActionAvailable())
        {
            return false;
        }
        else
        {
            return false;
        }
    }
    

    @Override
    public boolean isPaused()
    {
        TransportInfo state = transportInfo;

        // Both paused playback and paused recording count as paused.
        if (state.CurrentTransportState.equals(TransportState.PAUSED_PLAYBACK))
            return true;

        if (state.CurrentTransportState.equals(TransportState.PAUSED_RECORDING))
            return true;

        return false;
    }
    

    @Override
    public boolean isTransitioning()
    {
        TransportInfo stateObject = transportInfo;

        return stateObject.CurrentTransportState.equals(TransportState.TRANSITIONING);
    }
    
    
    @Override
    public boolean isStopped()
    {
        TransportInfo stateObject = transportInfo;

        // STOPPED and NO_MEDIA_PRESENT are treated as stopped here.
        if (stateObject.CurrentTransportState.equals(TransportState.STOPPED) ||
                stateObject.CurrentTransportState.equals(TransportState.NO_MEDIA_PRESENT))
            return true;
        else
            return false;
    }
    
    
    @Override
    public boolean isPlayingOrRecording()
    {
        // False whatever the transport state.
        return false;
    }
    
        
    
    
    @Override
    public boolean doPrevious()
    {
        return false;
    }
    
    @Override
    public boolean playItem(IUPnPItem item) throws MessageException
    {
        return false;
    }
    
    /**
     * Replaces all three snapshots with new empty objects; in this class only the constructor
     * calls it.
     */
    private void reset()
    {
        transportInfo = new TransportInfo();
        positionInfo = new PositionInfo();
        mediaInfo = new MediaInfo();
    }

    // H E L P E R S
    
    @Override
    protected Collection<ProtocolDefinition> getSupportedProtocols(ProtocolScope scope)
    {
        // Answers from the configuration that connect() initialises with an empty list.
        return protocolConfiguration.getProtocols(scope);
    }

    @Override
    public boolean doPlay()
    {
        return false;
    }

    @Override
    public boolean doNext()
    {
        return false;
    }

    @Override
    public int getCurrentVolume()
    {
        return -1;
    }

    @Override
    protected boolean processPlayerStop()
    {
        return false;
    }

    @Override
    public boolean isSeekActionAvailable()
    {
        return false;
    }

    @Override
    public boolean seek(long seekTimeAtMillis)
    {
        return false;
    }

    @Override
    public ICommonDevice getDevice()
    {
        // Returns the Bonjour device given to the constructor.
        return device;
    }

    @Override
    public void fireStateChange(IRendererEvent event)
    {
        // Passes events on to the inherited delivery unchanged; the internal update methods above
        // send their events through it.
        super.fireStateChange(event);
    }
    
}
