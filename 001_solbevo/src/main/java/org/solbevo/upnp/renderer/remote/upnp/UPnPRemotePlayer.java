package org.solbevo.upnp.renderer.remote.upnp;

import java.net.URI;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sbbi.upnp.devices.UPNPRootDevice;

import org.solbevo.upnp.ProtocolDefinition;
import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.classes.IUPnPItem;
import org.solbevo.upnp.classes.IUPnPResource;
import org.solbevo.upnp.classes.impl.ILocalElement;
import org.solbevo.upnp.command.GetCurrentConnectionIDs;
import org.solbevo.upnp.command.GetCurrentConnectionInfo;
import org.solbevo.upnp.command.GetProtocolInfo;
import org.solbevo.upnp.command.Next;
import org.solbevo.upnp.command.Pause;
import org.solbevo.upnp.command.Play;
import org.solbevo.upnp.command.Previous;
import org.solbevo.upnp.command.Seek;
import org.solbevo.upnp.command.SetAVTransportURI;
import org.solbevo.upnp.command.SetMute;
import org.solbevo.upnp.command.SetNextAVTransportURI;
import org.solbevo.upnp.command.Stop;
import org.solbevo.upnp.command.misc.MediaInfo;
import org.solbevo.upnp.command.misc.PositionInfo;
import org.solbevo.upnp.command.misc.TransportInfo;
import org.solbevo.upnp.http.server.Server;
import org.solbevo.upnp.internal.DefaultContentURIModificator;
import org.solbevo.upnp.misc.ILayerCommunicationEventDeliveryJobFactory;
import org.solbevo.upnp.misc.IURISource;
import org.solbevo.upnp.misc.ProtocolScope;
import org.solbevo.upnp.profile.ProfileAccess;
import org.solbevo.upnp.profile.upnp.service.DefaultProtocolConfiguration;
import org.solbevo.upnp.profile.upnp.service.IAVTransportServiceProfile;
import org.solbevo.upnp.profile.upnp.service.IConnectionManagerServiceProfile;
import org.solbevo.upnp.renderer.AbstractPlayer;
import org.solbevo.upnp.renderer.IPlayer;
import org.solbevo.upnp.renderer.IRendererEvent;
import org.solbevo.upnp.renderer.MessageException;
import org.solbevo.upnp.renderer.PlaylistController;
import org.solbevo.upnp.renderer.TypeRendererEvent;
import org.solbevo.upnp.states.TransportState;
import org.solbevo.upnp.states.TransportStatus;

/**
 * This class can communicate with remote devices and support some of theire
 * commands (play, pause, stop, next, previous, ...)
 */

public class UPnPRemotePlayer extends AbstractPlayer {

    // ========================================================================
    // Class attributes and constants
    // ========================================================================
    static final Logger LOG = Logger.getLogger(UPnPRemotePlayer.class.getName());

    // ========================================================================
    // Class fields
    // ========================================================================
    /**
     * Device which this player belongs to
     */
    private final UPNPRootDevice device;
    /**
     * Set by connect() and cleared by disconnect().
     */
    private boolean isConnected = false;

    private RendererUpdateStateSlowThread updaterSlow = null;
    private RendererUpdateStateFastThread updaterFast = null;

    /**
     * Cached mute status. If someone asks for the current mute status the
     * last known state is returned; it is updated via updateGetMute().
     */
    private boolean isMuted = false;

    /**
     * Configuration interface used for configuring the supported protocols
     */
    private final DefaultProtocolConfiguration protocolConfiguration;

    /**
     * Cached transport info state, updated via updateGetTransportInfo().
     */
    private TransportInfo transportInfo = new TransportInfo();

    /**
     * Cached position info state, updated via updateGetPositionInfo().
     */
    private PositionInfo positionInfo = new PositionInfo();

    /**
     * Assigned by reset() in the constructor and replaced only by non-null updates.
     */
    private MediaInfo mediaInfo;

    /**
     * Duration controller makes it possible to determine the exact values of
     * POSITION_INFO#RelTime even if the device creates incorrect values for
     * RelTime (too slow, too fast, ...). This controller needs the media
     * duration which should not be provided by POSITION_INFO#TrackDuration
     * but at least by the media source
     */
    private DurationController durationController = null;
    /**
     * Duration controller for the item queued via setNextItem(). It becomes durationController
     * once the device switches to it.
     */
    private DurationController durationControllerNext = null;

    /**
     * InstanceID of the service which is actually "listened" by this renderer
     */
    private String instanceAVTransportIdListening = null;

    // Commands
    private final Stop commandStop;
    private final Previous commandPrevious;
    private final Play commandPlay;
    private final Pause commandPause;
    private final Next commandNext;
    private final SetMute commandSetMute;
    private final Seek commandSeek;
    private final SetAVTransportURI commandSetAVTransportURI;
    private final SetNextAVTransportURI commandSetNextAVTransportURI;
    private final GetProtocolInfo commandGetProtocolInfo;
    private final VolumeController volumeController;

    /**
     * True only while the device accepted a next URI through SetNextAVTransportURI.
     */
    private boolean automaticTrackChangeByDevicePossible = false;

    /**
     * This class provides access to a playlist.
     */
    private final PlaylistController playlist = new PlaylistController<UPnPRemotePlayer>(this);

    /**
     * Flag whether metadata for media items should be sent to the device.
     */
    private boolean suppressMetadata = false;

    private final IConnectionManagerServiceProfile profileConnectionManagerService;
    private final IAVTransportServiceProfile profileTransportService;

    // ========================================================================
    // Class Code
    // ========================================================================

    /**
     * Creates and initializes this remote renderer.
     * @param device UPNP device object which provides access to the services
     * @param jobFactory this class delivers event notifications in-order
     * based on this job factory. this ensures that functions which send
     * notifications, must do not wait on each other concerning these events.
     * Therefore this class fires listener notifications using a dedicated thread.
     * @throws InstantiationException
     */
    public UPnPRemotePlayer(UPNPRootDevice device, ILayerCommunicationEventDeliveryJobFactory<IPlayer, IRendererEvent> jobFactory) throws InstantiationException {
        super(jobFactory, device.getFriendlyName());
        this.device = device;
        // Fills transportInfo, positionInfo and mediaInfo before any getter can run, so they are
        // non-null from construction on.
        reset();

        // initialize device actions
        this.commandStop = new Stop(device);
        this.commandPrevious = new Previous(device);
        this.commandPlay = new Play(device);
        this.commandPause = new Pause(device);
        this.commandSeek = new Seek(device);
        this.commandNext = new Next(device);
        this.commandSetMute = new SetMute(device);
        this.commandSetAVTransportURI = new SetAVTransportURI(device);
        this.commandSetNextAVTransportURI = new SetNextAVTransportURI(device);
        this.commandGetProtocolInfo = new GetProtocolInfo(device);
        this.volumeController = new VolumeController(this);

        // profiling is used to determine a more detailed definition of special services
        this.profileConnectionManagerService =
            ProfileAccess.determineConnectionManagerServiceProfile(this.commandGetProtocolInfo.getService());
        this.profileTransportService =
                ProfileAccess.determineAVTransportServiceProfile(this.commandSetAVTransportURI.getService());
        this.protocolConfiguration = new DefaultProtocolConfiguration();
        
    }

    /**
     * If set to "true" the transport components will simply not send
     * metadata of media items to the device along with the uri.
     * @param suppressMetadata
     */
    void suppressSettingOfMetadataForPlayedItems(boolean suppressMetadata) {
        this.suppressMetadata = suppressMetadata;
    }

    @Override
    public PlaylistController getPlaylist() {
        return this.playlist;
    }

    @Override
    public boolean isConnected() {
        return this.isConnected;
    }

    @Override
    public void connect() throws RemoteException {

        try {
            // determine actual AVTransport InstanceID Listened
            this.instanceAVTransportIdListening = "0";


            // determine a listened AVTRansportInstanceID if it exists
            GetCurrentConnectionIDs commandGetCurrentConnectionIDs =
                new GetCurrentConnectionIDs(this.device);

            GetCurrentConnectionInfo commandGetCurrentConnectionInfo =
                new GetCurrentConnectionInfo(this.device);
            
            String[] arrConnectionIds = commandGetCurrentConnectionIDs.process();

            if (arrConnectionIds!=null &&
                    arrConnectionIds.length>0) {

                try {
                    GetCurrentConnectionInfo.ConnectionInfo infoObject =
                            commandGetCurrentConnectionInfo.process(arrConnectionIds[0]);
                    if ("OK".equalsIgnoreCase(infoObject.Status)) {
                        if (infoObject.AVTransportID!=null &&
                                infoObject.AVTransportID.length()>0 &&
                                !infoObject.AVTransportID.equals("-1")) {
                            this.instanceAVTransportIdListening = infoObject.AVTransportID;
                        }
                    }
                } catch (Exception ex) { }
            }

            GetProtocolInfo.ProtocolInfo protocolInfo =
                    this.commandGetProtocolInfo.process();
            if (protocolInfo!=null && protocolInfo.arrSink!=null) {
                this.protocolConfiguration.initialize(protocolInfo.arrSink);
            }
            // Runs even when the device returned no sink protocols, so the profile can still
            // adjust the configuration.
            this.profileConnectionManagerService.redefineSupportedProtocols(this.protocolConfiguration);

            LOG.log(Level.FINE, "Supported remote (server based) protocols: "+
                    UPnPUtil.listToString(this.protocolConfiguration.getProtocols(ProtocolScope.SERVER)));

            // setup volume controller
            this.volumeController.setup(this.instanceAVTransportIdListening);

            // start updater thread
            this.updaterSlow =
                    new RendererUpdateStateSlowThread(this, this.device, this.instanceAVTransportIdListening);
            this.updaterSlow.start();

            this.updaterFast =
                    new RendererUpdateStateFastThread(this, this.instanceAVTransportIdListening);
            this.updaterFast.start();

            // determine if gapless playing is possible
            if (this.commandSetNextAVTransportURI.isCommandAvailable())
                LOG.log(Level.FINE, "Maybe the device '"+this.device.getModelName()+
                                    "' does support gapless playing!");
        } catch (InstantiationException ex) {
            ex.printStackTrace();
            if (this.updaterSlow != null)
                this.updaterSlow.giveUp();
            this.updaterSlow = null;
            throw new RemoteException("Couldn't connect to device", ex);
        }

        // set state to connected
        this.isConnected = true;

        // notify newly established connection
        Server.notifyNewRendererConnection(this.device);
    }

    @Override
    public void disconnect() {
        // Repeated calls do nothing once disconnected.
        if (!this.isConnected) return;

        // clear the playlist
        this.playlist.clearPlaylist();

        // notify lost connection
        Server.notifyLostRendererConnection(this.device);

        // reset connection state to false
        this.isConnected = false;
        
        // stop updaters
        if (this.updaterSlow != null)
            this.updaterSlow.giveUp();
        // Nulling the slow updater makes isGetMuteActionAvailable() report false after disconnect.
        this.updaterSlow = null;

        if (this.updaterFast!= null)
            this.updaterFast.giveUp();
        this.updaterFast = null;
    }

    @Override
    public boolean isGetMuteActionAvailable() {
        // Mute reading depends on the slow updater, which exists only while connected.
        if (this.updaterSlow == null) return false;
        return this.updaterSlow.isGetMuteActionAvailable();
    }

    @Override
    public boolean isSetMuteActionAvailable() {
        return this.commandSetMute.isCommandAvailable();
    }

    @Override
    public boolean isPreviousActionAvailable() {
        return true;
    }

    @Override
    public boolean doMute(boolean flag) {
        // Returns false when the device has no SetMute action. Otherwise the mute command goes to
        // the listened AVTransport instance.
        if (!isSetMuteActionAvailable()) return false;
        try {
            this.commandSetMute.process(this.instanceAVTransportIdListening, flag);
            return true;
        } catch (RemoteException ex) {
            return false;
        }
    }

    @Override
    public boolean isMuted() throws IllegalStateException {
        // Returns the cached state kept by updateGetMute(); the device is not queried.
        return this.isMuted;
    }

    @Override
    public synchronized boolean setNextItem(IUPnPItem item) {
        if (item==null) return false;
        try {
            if (!this.commandSetNextAVTransportURI.isCommandAvailable()) return false;
            IUPnPResource resource =
                this.commandSetNextAVTransportURI.process(this.instanceAVTransportIdListening, item);

            // Device-driven track change is expected only when the device accepted a next
            // resource. The matching duration controller waits in durationControllerNext until
            // updateGetMediaInfo() sees the change.
            this.automaticTrackChangeByDevicePossible = resource != null;
            if (resource!=null)
                this.durationControllerNext = new DurationController(resource);
            else
                this.durationControllerNext = null;

            return this.automaticTrackChangeByDevicePossible;
        } catch (RemoteException ex) {
            // On failure neither a pending auto-change nor a next duration controller is kept.
            LOG.log(Level.SEVERE, "Couldn't set NextAVTransportURI", ex);
            this.automaticTrackChangeByDevicePossible=false;
            this.durationControllerNext = null;
            return false;
        }
    }

    void notifyConnectionLost() {
        this.fireStateChange(new TypeRendererEvent(IRendererEvent.EventType.NOTIFY_CONNECTION_LOST));
    }

    void updateGetPositionInfo(PositionInfo positionInfo) {
        // A null update is ignored and the previous position info kept.
        if (positionInfo == null) return;
        this.positionInfo = positionInfo;
        this.fireStateChange(new TypeRendererEvent(IRendererEvent.EventType.UPDATE_POSITION_INFO));
    }

    void updateGetMute(boolean state) {
        // Listeners are notified only when the mute state actually changes.
        if (this.isMuted==state) return;
        this.isMuted = state;
        this.fireStateChange(new TypeRendererEvent(IRendererEvent.EventType.UPDATE_MUTE));
    }

    void updateGetVolume(int value, int min, int max) {
        this.volumeController.updateGetVolume(value, min, max);
    }

    void updateGetVolumeDB(int value) {
        this.volumeController.updateGetVolumeDB(value);
    }

    /**
     * Skips the update when speed, state and status all match the cached values. While the cached
     * CurrentSpeed is null the update is never suppressed. processPlaylistStateChange() runs
     * before listeners hear of the new state.
     */
    void updateGetTransportInfo(TransportInfo transportInfo) {
        if (transportInfo == null) return;

        // compare with existing values
        if (this.transportInfo.CurrentSpeed!=null &&
            this.transportInfo.CurrentSpeed.equals(transportInfo.CurrentSpeed) &&
            this.transportInfo.CurrentTransportState.equals(transportInfo.CurrentTransportState) &&
            this.transportInfo.CurrentTransportStatus.equals(transportInfo.CurrentTransportStatus))
            return;

        this.transportInfo = transportInfo;
        this.processPlaylistStateChange();

        this.fireStateChange(new TypeRendererEvent(IRendererEvent.EventType.UPDATE_TRANSPORT_INFO));
    }

    /**
     * A null update is ignored. The first media info only primes the cache without firing events.
     */
    void updateGetMediaInfo(MediaInfo mediaInfo) {
        if (mediaInfo == null) return;
        MediaInfo mediaInfoOld = this.mediaInfo;
        this.mediaInfo = mediaInfo;
        if (mediaInfoOld==null) return;

        // An earlier NextURI that now shows up as CurrentURI means the device advanced on its own
        // to the item queued via setNextItem(). The pending duration controller is then promoted,
        // so time correction follows the new track, and the playlist is moved forward. An empty
        // NextURI (no next item) never counts, nor one equal to the CurrentURI beside it (a device
        // may keep its old NextURI after SetAVTransportURI), or every poll would move it on.
        if (this.automaticTrackChangeByDevicePossible &&
                mediaInfoOld.NextURI!=null && mediaInfoOld.NextURI.length()>0 &&
                !mediaInfoOld.NextURI.equals(mediaInfoOld.CurrentURI) &&
                mediaInfo.CurrentURI!=null &&
                mediaInfoOld.NextURI.equals(mediaInfo.CurrentURI)) {

            // equal -> most likely the track has changed by the UPnP device
            // because we did set the NextURI before
            this.durationController = this.durationControllerNext;
            this.durationControllerNext = null;
            LOG.log(Level.FINE, "Possible track change from "+mediaInfo.CurrentURI+
                            " to "+mediaInfo.NextURI);
            this.playlist.handleAutoNext();
        }

        // UPDATE_MEDIA_INFO fires when the track count or media duration changed. Otherwise it
        // fires when next-track metadata appeared, disappeared or changed its id.
        if (mediaInfoOld.NrTracks!=mediaInfo.NrTracks ||
            mediaInfoOld.MediaDuration != mediaInfo.MediaDuration) {

            this.validatePlaylistIndex_wosync();
            this.fireStateChange(new TypeRendererEvent(IRendererEvent.EventType.UPDATE_MEDIA_INFO));

        } else if ((mediaInfoOld.NextURIMetaData==null && mediaInfo.NextURIMetaData!=null) ||
                (mediaInfoOld.NextURIMetaData!=null && mediaInfo.NextURIMetaData==null) ||
                (mediaInfoOld.NextURIMetaData!=null &&
                    mediaInfo.NextURIMetaData!=null &&
                    !mediaInfoOld.NextURIMetaData.getId().equals(mediaInfo.NextURIMetaData.getId()))) {

            this.validatePlaylistIndex_wosync();
            this.fireStateChange(new TypeRendererEvent(IRendererEvent.EventType.UPDATE_MEDIA_INFO));
        }
    }

    /**
     * Compares the given currently played item (CurrentTrackURIMetaData) with
     * the registered playlist (internal). If the given item does not equal
     * the one saved in the internal playlist it will check if the next item
     * matching our current item and raises event PLAYLIST_ENTRY_AUTOCHANGE (in
     * this case without comparing indexes)
     */
    private void validatePlaylistIndex_wosync() {

        // Nothing is checked when the device reports no current item or an item without id.
        IUPnPItem currentTrack = getCurrentTrackMetaData();
        if (currentTrack == null || currentTrack.getId()==null)
            return; 

        int currentPlayedIndex = this.playlist.getCurrentPlayIndex();
        IUPnPItem itemInternal = this.playlist.getItem(currentPlayedIndex);
        if (itemInternal == null) {
            return; // return since there is no internal item on this position
        } else if (currentTrack.getId().equals(itemInternal.getId())) {
            return;
        } else {

            // index of playlist is not correct, check if the current track
            // is the same track as the next one that was set to the playlist
            IUPnPItem itemInternalNext = this.playlist.getNextItem();

            // PLAYLIST_ENTRY_AUTOCHANGE fires only when the device's current item matches the
            // internal next item. Any other mismatch is left alone.
            if (itemInternalNext != null &&
                currentTrack.getId().equals(itemInternalNext.getId())) {

                this.fireStateChange(new TypeRendererEvent(IRendererEvent.EventType.PLAYLIST_ENTRY_AUTOCHANGE));
            }
        }
    }

    @Override
    public boolean isPlayerOK() {
        return this.transportInfo.CurrentTransportStatus.equals(TransportStatus.OK);
    }

    @Override
    public int getNumberOfTracks() {
        return this.mediaInfo.NrTracks;
    }

    @Override
    public int getCurrentTrackNumber() {
        return this.positionInfo.Track;
    }

    @Override
    public long getCurrentTrackDurationInMillis() {
        // The device-reported duration wins when positive. Otherwise the duration controller's
        // value is used, else -1. Example: TrackDuration 0 and controller 215000 gives 215000.
        if (this.positionInfo.TrackDuration > 0)
            return this.positionInfo.TrackDuration;
        if (this.durationController!=null &&
                this.durationController.getCurrentTrackDurationInMillis()>0) {
            return this.durationController.getCurrentTrackDurationInMillis();
        }
        return -1;
    }

    @Override
    public long getCurrentTrackTimeInMillis() {
        // Corrected time is used only for devices advertising the dlna:X_DLNADOC capability and
        // with a known positive duration. Otherwise the device's RelTime is returned as reported.
        if (this.device.getDeviceCapability("dlna:X_DLNADOC")!=null &&
                this.durationController!=null &&
                    this.durationController.getCurrentTrackDurationInMillis() > 0) {
            // correct the reported relative time using the known track duration
            return this.durationController.calculateCorrectTime(this.positionInfo.RelTime, isPlayingOrRecording());
        }
        return this.positionInfo.RelTime;
    }

    @Override
    public IUPnPItem getCurrentTrackMetaData() {
        return this.positionInfo.TrackMetaData;
    }

    @Override
    public IUPnPItem getNextTrackMetaData() {
        return this.mediaInfo.NextURIMetaData;
    }

    @Override
    public boolean isPauseActionAvailable() {
        return this.commandPause.isCommandAvailable();
    }

    @Override
    public boolean isVolumeSettingAvailable() {
        return this.volumeController.isVolumeSettingAvailable();
    }

    @Override
    public boolean setVolume(int value) {
        return this.volumeController.setVolume(value);
    }

    @Override
    public boolean doPause() {
        if (!isPauseActionAvailable())
            return false;
        try {
            return this.commandPause.process(this.instanceAVTransportIdListening);
        } catch (RemoteException ex) {
            return false;
        }
    }

    @Override
    public boolean isPaused() {
        if (this.transportInfo.CurrentTransportState.equals(TransportState.PAUSED_PLAYBACK)) return true;
        if (this.transportInfo.CurrentTransportState.equals(TransportState.PAUSED_RECORDING)) return true;
        return false;
    }

    @Override
    public boolean isTransitioning() {
        return this.transportInfo.CurrentTransportState.equals(
                TransportState.TRANSITIONING);
    }

    @Override
    public boolean isStopped() {
        // NO_MEDIA_PRESENT counts as stopped regardless of what the profile's state tracker says.
        if (this.transportInfo.CurrentTransportState.equals(TransportState.NO_MEDIA_PRESENT))
            return true;
        return this.profileTransportService.getTransportStateTracker().isStopped(this.transportInfo.CurrentTransportState);
    }

    @Override
    public boolean isPlayingOrRecording() {
        if (this.profileTransportService.getTransportStateTracker().isPlaying(this.transportInfo.CurrentTransportState))
            return true;
        return this.profileTransportService.getTransportStateTracker().isRecording(this.transportInfo.CurrentTransportState);
    }

    @Override
    public boolean doPrevious() {
        try {
            return this.commandPrevious.process(this.instanceAVTransportIdListening);
        } catch (RemoteException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean playItem(IUPnPItem item) throws MessageException {

        try {
            this.durationController = null;
            String metaData = null;
            // With metadata suppressed, the URI is sent to the device with null metadata.
            if (!suppressMetadata)
                metaData = item.toXML();

            URI uri = null;

            // Local elements are matched against LOCAL-scope protocols, everything else against
            // SERVER scope. No supported protocol means the item is not played.
            ProtocolScope scope = item instanceof ILocalElement ? ProtocolScope.LOCAL : ProtocolScope.SERVER;
            AbstractPlayer.ResourceProtocol match = AbstractPlayer.selectProtocolSupportingResource(item, getSupportedProtocols(scope));
            if (match==null) return false;
            uri = this.prepareResourceURI(match.getResource(), match.getProtocol(), scope);
            if (!this.commandSetAVTransportURI.process(this.instanceAVTransportIdListening, uri, metaData))
                return false;
            // Clears cached transport, position and media info only after the device accepted the
            // new URI, so state from the previous track is not reported for this one.
            reset();
            if (!doPlay()) return false;
            // Created only after Play succeeded. durationController was cleared at the start, so
            // any failure leaves the player without a controller.
            this.durationController = new DurationController(match.getResource());
            return true;
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Couldn't play "+item.getTitle(), ex);
            return false;
        }
    }

    private URI prepareResourceURI(IUPnPResource resource, ProtocolDefinition protocol, ProtocolScope scope) throws RuntimeException {
        // Returns null when there is no resource or URI source.
        if (resource==null) return null;
        IURISource uriSource = resource.getURISource();
        if (uriSource==null) return null;
        // The URI source is activated before its URI is read.
        if (uriSource.needsActivation()) uriSource.activate();
        URI uri = uriSource.getURI();
        // Without a matched protocol, the resource's own protocol info is used for the URI
        // modification.
        if (protocol==null) protocol = resource.getProtocolInfo();
        DefaultContentURIModificator modificator = new DefaultContentURIModificator(uri, scope, protocol);
        // A failing profile is only logged. The URI is still built from the modificator.
        try {
            this.profileConnectionManagerService.modifyContentURI(modificator);
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Profile working unexpecting", ex);
        }
        return modificator.buildModifiedURI();
    }

    /**
     * Resets the media and transport informations and cleans up objects
     */
    private void reset() {
        this.transportInfo = new TransportInfo();
        this.positionInfo = new PositionInfo();
        this.mediaInfo = new MediaInfo();
    }

    @Override
    protected Collection<ProtocolDefinition> getSupportedProtocols(ProtocolScope scope) {
        return this.protocolConfiguration.getProtocols(scope);
    }

    @Override
    public boolean doPlay() {
        try {
            // Speed "1" requests normal playback speed as defined by the UPnP AVTransport Play
            // action.
            return this.commandPlay.process(this.instanceAVTransportIdListening, "1");
        } catch (RemoteException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean doNext() {
        try {
            return this.commandNext.process(this.instanceAVTransportIdListening);
        } catch (RemoteException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public int getCurrentVolume() {
        return this.volumeController.getVolume();
    }

    @Override
    protected boolean processPlayerStop() {
        try {
            boolean stopped =
                this.commandStop.process(this.instanceAVTransportIdListening);
            if (stopped || isStopped()) return true;
            return false;
        } catch (RemoteException ex) {
            LOG.log(Level.FINE, "Problem stopping device", ex);
            return false;
        }
    }

    @Override
    public boolean isSeekActionAvailable() {
        if (!this.commandSeek.isCommandAvailable()) return false;
        if (!this.commandSeek.isSupportedSeekMode(Seek.MODE_REL_TIME)) return false;
        // Seeking is offered when no duration controller exists, but not when the controller knows
        // of no valid duration.
        if (this.durationController!=null &&
                this.durationController.getCurrentTrackDurationInMillis()<0)
            return false;
        return true;
    }

    @Override
    public boolean seek(long relTimeValue) {
        try {
            if (this.durationController!=null) {
                // The duration controller is told about the seek before the command is sent, so
                // its time correction restarts from the new position.
                this.durationController.notifySeek(relTimeValue);
            }
            String timeString = UPnPUtil.convertTimeMillisToString(relTimeValue, true);
            return this.commandSeek.process(this.instanceAVTransportIdListening, Seek.MODE_REL_TIME, timeString);
        } catch (RemoteException ex) {
            LOG.log(Level.FINE, "Seek failed", ex);
            return false;
        }
    }

    @Override
    public UPNPRootDevice getDevice() {
        return this.device;
    }

    @Override
    public void fireStateChange(IRendererEvent event) {
        super.fireStateChange(event);
    }
}
