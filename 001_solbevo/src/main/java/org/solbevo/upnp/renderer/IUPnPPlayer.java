package org.solbevo.upnp.renderer;

import java.rmi.RemoteException;

import net.sbbi.upnp.devices.UPNPRootDevice;

import org.solbevo.upnp.classes.IUPnPItem;
import org.solbevo.upnp.misc.ICommandFilter;
import org.solbevo.upnp.misc.ILayerEventListener;

/**
 * Represents a player which handles a remote UPnP rendering device.
 */
public interface IUPnPPlayer
{
	/** Minimum volume value. */
	public static final int VOLUME_MIN = 0;
	/** Maximum possible value. */
	public static final int VOLUME_MAX = 100;

	/**
	 * Retrieves the name of the player.
	 * @return Name of the player.
	 */
	public String getPlayerName();

	/**
	 * Adds a listener interface to the list of listeners for updates.
	 * @param listener Listener.
	 */
	public void addUpdateListener( ILayerEventListener<IUPnPPlayer, IRendererEvent> listener );

	/**
	 * Removes the given listener from the list of listeners for updates.
	 * @param listener Listener.
	 */
	public void removeUpdateListener( ILayerEventListener<IUPnPPlayer, IRendererEvent> listener );

	/**
	 * Determines if the player is currently executing commands according to the
	 * given filter.
	 *
	 * @param filter Filter that determines which commands must be checked for
	 * execution. The filter also controls which command will break or ignore
	 * the current command run.
	 * @return Result value if the given commands are executed by the current
	 * thread.
	 */
	public boolean isProcessingCommands( ICommandFilter<IUPnPPlayer, IRendererEvent> filter );

	/**
	 * Returns true if the player is connected to the rendering device.
	 *
	 * @return Player connected?
	 */
	public boolean isConnected();

	/**
	 * Initializes and connects the player with the remote rendering device.
	 */
	public void connect() throws RemoteException;

	/**
	 * Disconnects the player from the remote rendering device.
	 */
	public void disconnect();

	/**
	 * Tells whether the device offers reading the mute state. Check it before isMuted, which
	 * throws IllegalStateException when the UPnP action cannot be executed.
	 */
	public boolean isGetMuteActionAvailable();

	/**
	 * Tells whether the device offers setting the mute state. doMute reports through its return
	 * value whether the operation was executed.
	 */
	public boolean isSetMuteActionAvailable();

	/**
	 * Checks, if the Previous action is available.
	 *
	 * @return Previous action available?
	 */
	public boolean isPreviousActionAvailable();

	/**
	 * Activates or deactivates the mute mode of the player.
	 *
	 * @param mute True to activate the mute mode, false to deactivate it.
	 * @return Operation executed?
	 */
	public boolean doMute( boolean mute );

	/**
	 * Returns the current mute status of the player.
	 *
	 * @return Current mute status.
	 * @exception IllegalStateException Thrown, if the UPnP action could not be
	 * executed.
	 */
	public boolean isMuted() throws IllegalStateException;

	/**
	 * Checks if the player is prepared for playout. This means an item is
	 * selected for playout (not necessarily running, e.g. in pause).
	 *
	 * @return Item ready and prepared for playout?
	 */
	public boolean isPlayerOK();

	/**
	 * Number of tracks in the current playout. Track numbers from getCurrentTrackNumber start at
	 * 1, so with 5 tracks the current number lies between 1 and 5.
	 */
	public int getNumberOfTracks();

	/**
	 * Returns the number of the current track. The track numbering starts from
	 * 1.
	 *
	 * @return Current track number.
	 */
	public int getCurrentTrackNumber();

	/**
	 * Retrieves the playout time of the current selected track.
	 * @return Playout time in milliseconds.
	 */
	public long getCurrentTrackDurationInMillis();

	/**
	 * Returns the playtime of the currently playing track.
	 *
	 * @return Playtime in milliseconds.
	 */
	public long getCurrentTrackTimeInMillis();

	/**
	 * Returns metadata of the current track.
	 *
	 * @return Metadata of the current track.
	 */
	public IUPnPItem getCurrentTrackMetaData();

	/**
	 * Returns the metadata of the track following the current track.
	 * @return Metadata of the following track.
	 */
	public IUPnPItem getNextTrackMetaData();

	/**
	 * Checks, if the Pause action is available.
	 *
	 * @return Pause action available?
	 */
	public boolean isPauseActionAvailable();

	/**
	 * Checks, if the volume setting action is available.
	 * @return Volume action available?
	 */
	public boolean isVolumeSettingAvailable();

	/**
	 * Sets the volume.
	 *
	 * @param newVolume New volume value in the range of {@link #VOLUME_MIN}
	 * and {@link #VOLUME_MAX}.
	 * @return Operation executed?
	 */
	public boolean setVolume( int newVolume );

	/**
	 * Pauses the playing of the currently selected track.
	 *
	 * @return Pause successful?
	 */
	public boolean doPause();

	/**
	 * Returns the paused state of the player.
	 *
	 * @return True if the player playout is paused.
	 */
	public boolean isPaused();

	/**
	 * Checks if the player is stopped.
	 *
	 * @return Stopped?
	 */
	public boolean isStopped();

	/**
	 * Returns true, if the player is currently playing or recording contents.
	 * Returns false, if the player is not ready or currently paused.
	 *
	 * @return Media playing or recording or false, if not ready or paused.
	 */
	public boolean isPlayingOrRecording();

	/**
	 * Checks, if the player is currently initializing or waiting for playback.
	 *
	 * @return Transitioning media?
	 */
	public boolean isTransitioning();

	/**
	 * Moves to the previous track available.
	 *
	 * @return Operation executed?
	 */
	public boolean doPrevious();

	/**
	 * Sets the next track to play.
	 *
	 * @param newNextItem Metadata of the next track.
	 * @return Operation executed?
	 */
	public boolean setNextItem( IUPnPItem newNextItem );

	/**
	 * Starts the playing from the current selected track.
	 *
	 * @return Operation executed?
	 */
	public boolean doPlay();

	/**
	 * Moves to the next track available.
	 *
	 * @return Operation executed?
	 */
	public boolean doNext();

	/**
	 * Returns the volume of the player.
	 *
	 * @return Volume.
	 */
	public int getCurrentVolume();

	/**
	 * Checks if the Seek action is available.
	 * @return Seek action available?
	 */
	public boolean isSeekActionAvailable();

	/**
	 * Seeks to the indicated position within the track currently playing.
	 * @param positionInMillis Position within the track in milliseconds.
	 * @return Operation executed?
	 */
	public boolean seek( long positionInMillis );

	/**
	 * Stops the playing of the currently selected track.
	 *
	 * @return Stop successful?
	 */
	public boolean doStop();

	/**
	 * Retrieves the current playlist.
	 * @return Playlist.
	 */
	public PlaylistController getPlaylist();

	/**
	 * Returns the UPnP root device representing the player.
	 * @return Root device.
	 */
	public UPNPRootDevice getDevice();
}
