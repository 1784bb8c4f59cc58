/*
 * Plays audio items on the local sound output through a SoundPlayer that playItem creates fresh
 * for each track and processPlayerStop shuts down. A read-write lock guards the player reference:
 * the write lock is taken only to replace or clear it, and the read lock is held for each call
 * into it. connect starts a background thread that, while a player exists, fires volume, position
 * and mute update events about once a second. Stream switches come back through
 * UPnPStreamNotificator objects attached to each added stream. setNextItem queues a follow-up
 * stream on the running player, so playback can move on without building a new player.
 */
package org.solbevo.upnp.renderer.builtin;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.solbevo.common.ICommonDevice;
import org.solbevo.upnp.Activator;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.ProtocolDefinition;
import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.classes.IUPnPAudioItem;
import org.solbevo.upnp.classes.IUPnPItem;
import org.solbevo.upnp.classes.IUPnPResource;
import org.solbevo.upnp.command.misc.PositionInfo;
import org.solbevo.upnp.misc.ILayerCommunicationEventDeliveryJobFactory;
import org.solbevo.upnp.misc.IURISource;
import org.solbevo.upnp.misc.ProtocolScope;
import org.solbevo.upnp.renderer.AbstractPlayer;
import org.solbevo.upnp.renderer.IPlayer;
import org.solbevo.upnp.renderer.IRendererEvent;
import org.solbevo.upnp.renderer.IRendererEvent.EventType;
import org.solbevo.upnp.renderer.MessageException;
import org.solbevo.upnp.renderer.PlaylistController;
import org.solbevo.upnp.renderer.TypeRendererEvent;

/**
 * This class implements a player to play audio streams. This player uses the default audio device to play the streams it
 * gets. This is handled by a {@link SoundPlayer} object.
 * 
 */
public class BuiltinAudioPlayer extends AbstractPlayer {

	/**
	 * Callback attached to each stream passed to SoundPlayer.addStream. When the player switches
	 * to that stream, it copies the item and its parsed resource duration into the shared
	 * positionInfo. firstTrack is true for the stream added by playItem and false for one queued
	 * by setNextItem.
	 */
	private class UPnPStreamNotificator implements IStreamNotificator {

		private final IUPnPAudioItem item;
		private final IUPnPResource resource;
		private final boolean firstTrack;

		public UPnPStreamNotificator(IUPnPAudioItem item, IUPnPResource resource, boolean firstTrack) {
			this.item = item;
			this.resource = resource;
			this.firstTrack = firstTrack;
		}

		@Override
		public void streamChangedToNext() {
			positionInfo.TrackMetaData = this.item;
			positionInfo.TrackDuration = UPnPUtil.parseDurationToMillis(this.resource.getDuration());
			// The stream started by playItem only refreshes transport state. A queued stream
			// instead tells the playlist controller that the track advanced on its own.
			if (firstTrack) {
				processPlaylistStateChange();
				fireStateChange(new TypeRendererEvent(EventType.UPDATE_TRANSPORT_INFO));
			} else {
				playlistController.handleAutoNext();
			}
		}

	}

	/**
	 * Runs as a daemon at minimum priority, so it never keeps the JVM alive and yields to the
	 * audio work.
	 */
	private class Updater extends Thread {

		private volatile boolean stop = false;

		private Updater() {
			super("Builtin player updater");
			this.setDaemon(true);
			this.setPriority(MIN_PRIORITY);
		}

		@Override
		public void run() {
			stop = false;
			while (!stop) {
				try {
					// An interrupt is ignored, and the loop simply rechecks stop. After giveUp the
					// thread therefore ends within about one sleep cycle.
					sleep(990);
				} catch (InterruptedException e) {
				}
				// No events are sent while no SoundPlayer exists.
				if (isStopped()) {
					continue;
				}

				fireStateChange(new TypeRendererEvent(EventType.UPDATE_VOLUME_CURRENT));
				fireStateChange(new TypeRendererEvent(EventType.UPDATE_POSITION_INFO));
				fireStateChange(new TypeRendererEvent(EventType.UPDATE_MUTE));
			}
		}

		/**
		 * Stops the updater
		 */
		public void giveUp() {
			stop = true;
		}

	}

	/**
	 * Name of this player
	 */
	public static final String NAME = Messages.BuiltinAudioPlayer_PlayerName;

	static final Logger LOG = Logger.getLogger(BuiltinAudioPlayer.class.getName());
	private final PositionInfo positionInfo = new PositionInfo();
	/**
	 * There is one thread object per instance, and a Thread can be started only once. A second
	 * connect therefore fails inside start and surfaces as a RemoteException.
	 */
	private final Updater threadUpdater = new Updater();
	/**
	 * Holds the last item given to setNextItem, even when it could not be queued on the player.
	 */
	private IUPnPAudioItem nextItem = null;
	private final PlaylistController playlistController = new PlaylistController<BuiltinAudioPlayer>(this);
	private boolean isConnected = false;
	private final Collection<ProtocolDefinition> protocols = new ArrayList<ProtocolDefinition>(3);
	/**
	 * Null whenever playback is stopped, and isStopped is derived from it. It is replaced or
	 * cleared only under the write lock.
	 */
	private SoundPlayer player = null;

	private final ReadWriteLock lock = new ReentrantReadWriteLock();

	/**
	 * Holds the last value passed to setVolume, or null before the first call. It outlives player
	 * replacement and is readable in the package through getVolume.
	 */
	private Integer volume = null;
	/**
	 * Set once a line reports no MUTE control. From then on, both mute-action queries return false
	 * for this instance.
	 */
	private boolean overrideDisabledMute = false;

	/**
	 * @param jobFactory
	 */
	public BuiltinAudioPlayer(ILayerCommunicationEventDeliveryJobFactory<IPlayer, IRendererEvent> jobFactory) {
		super(jobFactory, NAME);
		// The same three protocols are returned for every scope by getSupportedProtocols.
		this.protocols.add(ProtocolDefinition.PROTOCOL_MPEG_AUDIO);
		this.protocols.add(ProtocolDefinition.PROTOCOL_OGG_AUDIO);
		this.protocols.add(ProtocolDefinition.PROTOCOL_FLAC_AUDIO);
	}

	@Override
	public ICommonDevice getDevice() {
		return null;
	}

	@Override
	protected Collection<ProtocolDefinition> getSupportedProtocols(ProtocolScope scope) {
		return this.protocols;
	}

	@Override
	public PlaylistController getPlaylist() {
		return this.playlistController;
	}

	@Override
	public boolean isConnected() {
		return isConnected;
	}

	@Override
	public void connect() throws RemoteException {
		try {
			threadUpdater.start();
			this.isConnected = true;
		} catch (Exception ex) {
			throw new RemoteException("Couldn't initialize player", ex);
		}
	}

	@Override
	public void disconnect() {
		try {
			// The playlist is cleared first, then the updater is told to stop, and only then is
			// the current player shut down and its events fired.
			this.playlistController.clearPlaylist();
			this.threadUpdater.giveUp();
			this.processPlayerStop();
			this.isConnected = false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean doMute(boolean flag) {
		this.lock.readLock().lock();
		try {
			if (player == null) {
				return false;
			}

			DataLine line = player.getLine();
			if (line == null) {
				return false;
			}
			// A missing MUTE control shows an error status and disables the mute actions for good.
			if (!line.isControlSupported(BooleanControl.Type.MUTE)) {
				Activator.showStatus(new Status(IStatus.ERROR, "org.solbevo.upnp",
						Messages.SoundManager_MuteNotPossible));
				this.overrideDisabledMute = true;
				return false;
			}
			BooleanControl control = (BooleanControl) line.getControl(BooleanControl.Type.MUTE);
			if (control == null) {
				return false;
			}
			control.setValue(flag);
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "Problem muting", ex);
			return false;
		} finally {
			this.lock.readLock().unlock();
			// The finally block fires UPDATE_MUTE on every path, including the early returns where
			// nothing changed.
			fireStateChange(new TypeRendererEvent(EventType.UPDATE_MUTE));
		}
		return true;
	}

	@Override
	public boolean doNext() {
		fireStateChange(new TypeRendererEvent(EventType.UPDATE_TRANSPORT_INFO));
		return false;
	}

	@Override
	public boolean doPause() {
		this.lock.readLock().lock();
		try {
			if (player == null) {
				return false;
			}

			// Pausing is pause(true), and doPlay resumes with pause(false). Neither starts a
			// track; playItem must have created the player first.
			player.pause(true);
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "Problem pausing", ex);
			return true; // its ok
		} finally {
			this.lock.readLock().unlock();
			fireStateChange(new TypeRendererEvent(EventType.UPDATE_TRANSPORT_INFO));
		}
		return true;
	}

	@Override
	public boolean doPlay() {
		this.lock.readLock().lock();
		try {
			if (player == null) {
				return false;
			}

			player.pause(false);
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "Problem starting play", ex);
			return false;
		} finally {
			this.lock.readLock().unlock();
			fireStateChange(new TypeRendererEvent(EventType.UPDATE_TRANSPORT_INFO));
		}
		return true;
	}

	@Override
	public boolean doPrevious() {
		fireStateChange(new TypeRendererEvent(EventType.UPDATE_TRANSPORT_INFO));
		return false;
	}

	@Override
	protected boolean processPlayerStop() {
		// Shutdown runs under the write lock, so no read-locked call is in the middle of using the
		// player. Events are fired only after the lock is released.
		this.lock.writeLock().lock();
		try {
			if (player != null) {
				player.shutdown();
			}
			player = null;
		} finally {
			this.lock.writeLock().unlock();
		}
		this.positionInfo.TrackMetaData = null;
		// The value -1 matches the reset done at the start of playItem.
		this.positionInfo.TrackDuration = -1;
		fireStateChange(new TypeRendererEvent(EventType.UPDATE_TRANSPORT_INFO));
		fireStateChange(new TypeRendererEvent(EventType.UPDATE_POSITION_INFO));
		return true;
	}

	@Override
	public long getCurrentTrackDurationInMillis() {
		return this.positionInfo.TrackDuration;
	}

	@Override
	public IUPnPItem getCurrentTrackMetaData() {
		return this.positionInfo.TrackMetaData;
	}

	@Override
	public int getCurrentTrackNumber() {
		return -1;
	}

	@Override
	public long getCurrentTrackTimeInMillis() {
		this.lock.readLock().lock();
		try {
			if (player == null) {
				// Returns 0 when there is no player, but -1 when the player throws.
				return 0;
			}
			return player.getTimeMillisInStream();
		} catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		} finally {
			this.lock.readLock().unlock();
		}
	}

	@Override
	public IUPnPItem getNextTrackMetaData() {
		return this.nextItem;
	}

	@Override
	public int getNumberOfTracks() {
		return -1;
	}

	@Override
	public boolean isGetMuteActionAvailable() {
		if (this.overrideDisabledMute) {
			return false;
		}
		return true;
	}

	@Override
	public boolean isMuted() throws IllegalStateException {
		this.lock.readLock().lock();
		try {
			if (player == null) {
				return false;
			}

			DataLine line = player.getLine();
			if (line == null) {
				return false;
			}
			if (!line.isControlSupported(BooleanControl.Type.MUTE)) {
				return false;
			}
			BooleanControl control = (BooleanControl) line.getControl(BooleanControl.Type.MUTE);
			if (control == null) {
				return false;
			}
			return control.getValue();
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "Problem determining mute state", ex);
			return false;
		} finally {
			this.lock.readLock().unlock();
		}
	}

	@Override
	public boolean isPauseActionAvailable() {
		return true;
	}

	@Override
	public boolean isTransitioning() {
		return false;
	}

	@Override
	public boolean isPaused() {
		this.lock.readLock().lock();
		try {
			if (player == null) {
				return false;
			}
			return player.isPaused();
		} finally {
			this.lock.readLock().unlock();
		}
	}

	@Override
	public boolean isPlayerOK() {
		return true;
	}

	@Override
	public boolean isPlayingOrRecording() {
		// isStopped reads the field without the lock, while isPaused takes the read lock on its
		// own.
		if (isStopped() || isPaused()) {
			return false;
		}
		return true;
	}

	@Override
	public boolean isSetMuteActionAvailable() {
		if (this.overrideDisabledMute) {
			return false;
		}
		if (player != null) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isStopped() {
		if (this.player == null) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isVolumeSettingAvailable() {
		// Volume is offered only while actually playing, not when paused or stopped. A line then
		// qualifies if it has either a master gain or a volume control.
		if (!isPlayingOrRecording()) {
			return false;
		}
		this.lock.readLock().lock();
		try {
			if (player == null) {
				return false;
			}
			DataLine line = player.getLine();
			if (line == null) {
				return true;
			}
			if (line.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
				return true;
			}
			if (line.isControlSupported(FloatControl.Type.VOLUME)) {
				return true;
			}
			return false;
		} finally {
			this.lock.readLock().unlock();
		}
	}

	@Override
	public boolean setNextItem(IUPnPItem item) {
		if (item == null) {
			return false;
		}
		if (!(item instanceof IUPnPAudioItem)) {
			return false;
		}
		// The item is stored before the playback and resource checks. getNextTrackMetaData
		// therefore reports it even when this method returns false.
		this.nextItem = (IUPnPAudioItem) item;

		if (!isPlayingOrRecording()) {
			return false;
		}

		IUPnPResource[] arrResources = item.getResources();
		if (arrResources == null || arrResources.length < 1) {
			return false;
		}
		IURISource uriSource = arrResources[0].getURISource();
		if (uriSource == null) {
			return false;
		}
		// Unlike playItem, a source that needs activation is not activated here. The item is
		// simply not queued.
		if (uriSource.needsActivation()) {
			return false;
		}

		this.lock.readLock().lock();
		try {
			URL url = uriSource.getURI().toURL();
			if (url == null) {
				return false;
			}
			if (player == null) {
				return false;
			}
			// Earlier queued streams are cleared, so at most one follow-up stream is pending. Its
			// limit is 10000, against 15000 for the first stream in playItem.
			player.clearAvailableStreamList();
			return player.addStream(url, new UPnPStreamNotificator((IUPnPAudioItem) item, arrResources[0], false),
					10000);
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "Problem setting next item " + uriSource, ex);
			return false;
		} finally {
			this.lock.readLock().unlock();
		}
	}

	@Override
	public boolean playItem(IUPnPItem item) throws MessageException {
		// Sequence: reset position info, check the first resource, stop any old player, build a
		// new one under the write lock, then add the stream under the read lock. The old player is
		// stopped only after the resource checks pass.
		this.positionInfo.TrackMetaData = null;
		this.positionInfo.TrackDuration = -1;

		IUPnPResource[] arrResources = item.getResources();
		if (arrResources == null || arrResources.length < 1) {
			return false;
		}
		IURISource uriSource = arrResources[0].getURISource();
		if (uriSource == null) {
			return false;
		}

		processPlayerStop();
		// creates the player thread. This may fail, if the desired audio line isn't available
		this.lock.writeLock().lock();
		try {
			player = new SoundPlayer(this);
			player.start();
		} catch (MessageException ex) {
			throw ex;
		} catch (LineUnavailableException e) {
			// A missing audio line is reported to the caller as a MessageException rather than as
			// a false return.
			throw new MessageException(Messages.BuiltinAudioPlayer_MessageExceptionNoAudioDeviceAvailable);
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Problem preparing player", ex);
			return false;
		} finally {
			this.lock.writeLock().unlock();
		}

		try {
			this.lock.readLock().lock();
			try {
				if (uriSource.needsActivation()) {
					uriSource.activate();
				}
				URL url = uriSource.getURI().toURL();
				if (url == null) {
					return false;
				}

				// The cast assumes an audio item. Any other item throws here, and the catch below
				// stops the new player and returns false.
				if (!player.addStream(url, new UPnPStreamNotificator((IUPnPAudioItem) item, arrResources[0], true),
						15000)) {
					throw new RuntimeException("Stream not handable");
				}
				this.positionInfo.TrackMetaData = item;
				// Metadata is also set here right away, so it is filled even before the
				// notificator reports the stream switch.
				this.positionInfo.TrackDuration = UPnPUtil.parseDurationToMillis(arrResources[0].getDuration());
			} finally {
				this.lock.readLock().unlock();
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Problem setting " + uriSource + " as stream to player", e);
			// Any failure after the player was built shuts it down again, so no player is left
			// running without a stream.
			processPlayerStop();
			return false;
		}
		return true;
	}

	@Override
	public int getCurrentVolume() {
		this.lock.readLock().lock();
		try {
			if (player == null) {
				return 0;
			}
			// Both a missing player and a null volume from the player are reported as 0.
			Integer v = player.getVolume();
			if (v == null) {
				return 0;
			}
			return v;
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Problems determining volume", ex);
			return 0;
		} finally {
			this.lock.readLock().unlock();
		}
	}

	@Override
	public boolean setVolume(int value) {
		// The value is stored before the player check, so it is kept even when there is nothing to
		// apply it to. The update event fires on every path.
		this.volume = value;
		this.lock.readLock().lock();
		try {
			if (player == null) {
				return false;
			}
			return player.setVolume(value);
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Problems setting volume", ex);
		} finally {
			this.lock.readLock().unlock();
			fireStateChange(new TypeRendererEvent(EventType.UPDATE_VOLUME_CURRENT));

		}
		// Reached only when the player threw; the exception is logged and false is returned.
		return false;
	}

	Integer getVolume() {
		return this.volume;
	}

	@Override
	public boolean isPreviousActionAvailable() {
		return false;
	}
	
	@Override
	public boolean isSeekActionAvailable() {
		this.lock.readLock().lock();
		// Seeking is offered only while a player exists and that player reports support for it.
		try {
			if (player == null) {
				return false;
			}
			return player.isSeekSupported();
		} finally {
			this.lock.readLock().unlock();
		}
	}

	@Override
	public boolean seek(long relTimeValue) {
		this.lock.readLock().lock();
		try {
			if (player == null) {
				return false;
			}
			return player.seek(relTimeValue);
		} finally {
			this.lock.readLock().unlock();
		}
	}

}
