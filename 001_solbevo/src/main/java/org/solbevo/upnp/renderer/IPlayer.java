package org.solbevo.upnp.renderer;

import java.rmi.RemoteException;

import org.solbevo.common.ICommonDevice;
import org.solbevo.upnp.classes.IUPnPItem;
import org.solbevo.upnp.misc.ICommandFilter;
import org.solbevo.upnp.misc.ILayerEventListener;

/**
 * Interface providing to the UI the means to remote control the consumer
 * renderer.
 * 
 */
public interface IPlayer {
	// ---------------------------------------------------------------------
	// Constants
	// ---------------------------------------------------------------------
	/** Minimum value of the volume slider. */
	public static final int VOLUME_MIN = 0;

	/** Maximum value of the volume slider. */
	public static final int VOLUME_MAX = 100;

	// ---------------------------------------------------------------------
	// Methods
	// ---------------------------------------------------------------------
	public String getPlayerName();

	/**
	 * Adds supplied {@link ILayerEventListener} to receive important updates
	 * from the renderer.
	 * 
	 * @param listener
	 *            Listener to receive updates.
	 */
	public void addUpdateListener(
			final ILayerEventListener<IPlayer, IRendererEvent> listener);

	/**
	 * Removes supplied {@link ILayerEventListener} from update list.
	 * 
	 * @param listener
	 *            Listener to remove.
	 */
	public void removeUpdateListener(
			final ILayerEventListener<IPlayer, IRendererEvent> listener);

	/**
	 * Checks whether the player is currently processing commands.
	 * 
	 * @param filter
	 *            Filter which commands to consider. May be <code>null</code>.
	 * @return <code>true</code> if a command is currently being processed.
	 */
	public boolean isProcessingCommands(
			final ICommandFilter<IPlayer, IRendererEvent> filter);

	/**
	 * @return <code>true</code> if client is connected to server.
	 */
	public boolean isConnected();

	/**
	 * Initializes the player - If this method is called twice, the second
	 * invocation should turn to a no-op. After this method is executed,
	 * {@link #isConnected()} should reflect connectivity state.
	 * 
	 * @throws RemoteException
	 *             If something goes wrong during connecting to the player.
	 */
	public void connect() throws RemoteException;

	/** Frees up any resources allocated by the player. */
	public void disconnect();

	/**
	 * @return <code>true</code> if remote retrieval of player mute state is
	 *         available/possible.
	 */
	public boolean isGetMuteActionAvailable();

	/**
	 * @return <code>true</code> if remote setting of player mute state is
	 *         available/possible.
	 */
	public boolean isSetMuteActionAvailable();

	/**
	 * @return <code>true</code> if switching to the previous track in the queue
	 *         is available/possible.
	 */
	public boolean isPreviousActionAvailable();

	/**
	 * Sets the mute state to the value according to the state of the flag.
	 * 
	 * @param on
	 *            <code>true</code> if mute mode should be activated,
	 *            <code>false</code> otherwise.
	 * @return <code>true</code> if the mute mode was successfully set as
	 *         requested.
	 */
	public boolean doMute(boolean on);

	/**
	 * 
	 * @return Gets the mute state of the player.
	 * @throws IllegalStateException
	 *             If mute state cannot be retrieved.
	 */
	public boolean isMuted() throws IllegalStateException;

	/**
	 * The player is in a "usable"/available state.
	 * 
	 * @return <code>true</code> if the player is OK.
	 */
	public boolean isPlayerOK();

	/**
	 * @return Handles the number of tracks. Cannot be negative. May be
	 *         NO_VALUE, in that case it should represent an undefined state or
	 *         unknown count.
	 */
	public int getNumberOfTracks();

	/**
	 * @return Handles the track number.. NO_VALUE represents a state when
	 *         currently not a single track is played.
	 */
	public int getCurrentTrackNumber();

	/**
	 * @return Handles track duration. NO_VALUE represents unknown duration.
	 */
	public long getCurrentTrackDurationInMillis();

	/**
	 * @return Handles track time. NO_VALUE represents unknown track time.
	 */
	public long getCurrentTrackTimeInMillis();

	/**
	 * @return Meta data of the current track.
	 */
	public IUPnPItem getCurrentTrackMetaData();

	/**
	 * @return Meta data of the next track.
	 */
	public IUPnPItem getNextTrackMetaData();

	/**
	 * @return <code>true</code> if command for pausing playback from player
	 *         side is available/possible.
	 */
	public boolean isPauseActionAvailable();

	/**
	 * @return <code>true</code> if the volume can be set on the player.
	 */
	public boolean isVolumeSettingAvailable();

	/**
	 * Sets the volume of the player according to the given level.
	 * 
	 * @param level
	 *            Percentage of maximum player level.
	 * @return <code>true</code> if the volume was set successfully.
	 */
	public boolean setVolume(final int level);

	/**
	 * This command pauses a running player. If no player is running the command
	 * has no effect.
	 * 
	 * @return <code>true</code> if the player was signaled to pause or was
	 *         already in a state of pause.
	 */
	public boolean doPause();

	/**
	 * @return <code>true</code> if player is in paused state.
	 */
	public boolean isPaused();

	/**
	 * @return <code>true</code> if player is in a non-running state
	 */
	public boolean isStopped();

	/**
	 * @return <code>true</code> if the player's state is characterized upstream
	 *         as currently transmitting/receiving data.
	 */
	boolean isPlayingOrRecording();

	/**
	 * @return <code>true</code> if player is in an intermediate transmitting
	 *         state.
	 */
	public boolean isTransitioning();

	/**
	 * Signals the player to switch to the previous track in the list of tracks
	 * available.
	 * 
	 * @return <code>true</code> if switching to the previous track was
	 *         successful.
	 */
	public abstract boolean doPrevious();

	/**
	 * Tries to signal to the player to set the URI the player should play next,
	 * so that a potentially gapless switching between tracks will take place.
	 * 
	 * @param nextTrack
	 *            Next track.
	 * @return <code>true</code> if the next track including delivery mode was
	 *         set successfully.
	 */
	public abstract boolean setNextItem(final IUPnPItem nextTrack);

	/**
	 * Plays the currently selected track.
	 * 
	 * @return <code>true</code> if play was successful, else <code>false</code>
	 */
	public abstract boolean doPlay();

	/**
	 * @return <code>true</code> if the player was able to play the next track,
	 *         <code>false</code> if no further track is available to be played
	 *         or if playing the next track was not successful.
	 */
	public abstract boolean doNext();

	/**
	 * @return <code>true</code> if the current player state allows to
	 *         "seek/skip" to another position of the current track.<br/>
	 *         Must be implemented by every {@link IPlayer}.
	 */
	public abstract boolean isSeekActionAvailable();

	/**
	 * @return Current volume as set on the player, <code>-1</code> if volume
	 *         can not be retrieved.
	 */
	int getCurrentVolume();

	/**
	 * Seek to a specific track time.
	 * 
	 * @param relTimeValue
	 *            Time to seek to.
	 * @return <code>true</code> if the player was able to seek to the time
	 *         indicated.
	 */
	public boolean seek(final long relTimeValue);

	/**
	 * Signals to the player that it should stop playing. If the player is not
	 * running/not available the command must have no effect.
	 * 
	 * @return <code>true</code> if the player actually stopped playing. If the
	 *         player could not be asked to stop or any other error condition was
	 *         encountered, the command returns <code>false</code>.
	 */
	public boolean doStop();

	/**
	 * @return Retrieves the current playlist, if any.
	 */
	public PlaylistController getPlaylist();

	/**
	 * @return Retrieves a descriptive data container for the consumer device
	 *         this player was/is attached to.
	 */
	public ICommonDevice getDevice();
}
