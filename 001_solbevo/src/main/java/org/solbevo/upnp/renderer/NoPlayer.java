/*
 * Player used when no renderer is present: it reports itself disconnected and not OK, and its
 * playback, volume, seek and mute actions all return false. Most queries answer null or -1.
 * Because isConnected is false, fireStateChange drops every event. Because getPlaylist is null,
 * doStop returns false and processPlaylistStateChange returns at once. The inherited constructor
 * still starts a command thread.
 */
package org.solbevo.upnp.renderer;

import java.rmi.RemoteException;
import java.util.Collection;

import org.solbevo.common.ICommonDevice;
import org.solbevo.upnp.ProtocolDefinition;
import org.solbevo.upnp.classes.IUPnPItem;
import org.solbevo.upnp.misc.ILayerCommunicationEventDeliveryJobFactory;
import org.solbevo.upnp.misc.ProtocolScope;

/**
 * Dummy implementation of the {@link IPlayer}, implemented for the "no player"
 * scenario.
 *
 */
public final class NoPlayer extends AbstractPlayer {
	private static final String NAME = "Dummy";

	public NoPlayer(final ILayerCommunicationEventDeliveryJobFactory<IPlayer, IRendererEvent> jobFactory) {
		// Passes the fixed name, which also becomes part of the command thread's name.
		super(jobFactory, NAME);
	}

	@Override
	public ICommonDevice getDevice() {
		return null;
	}

	@Override
	public boolean isPlayerOK() {
		return false;
	}

	@Override
	public int getNumberOfTracks() {
		// -1 stands for an unknown count; duration, track time and volume report -1 the same way.
		return -1;
	}

	@Override
	public long getCurrentTrackDurationInMillis() {
		return -1;
	}

	@Override
	public long getCurrentTrackTimeInMillis() {
		return -1;
	}

	@Override
	public IUPnPItem getCurrentTrackMetaData() {
		return null;
	}

	@Override
	public IUPnPItem getNextTrackMetaData() {
		return null;
	}

	@Override
	public boolean isPauseActionAvailable() {
		return false;
	}

	@Override
	public boolean isVolumeSettingAvailable() {
		return false;
	}

	@Override
	public boolean doPause() {
		return false;
	}

	/* (non-Javadoc)
	 * @see org.solbevo.upnp.renderer.IPlayer#isPaused()
	 */
	@Override
	public boolean isPaused() {
		return false;
	}

	@Override
	public boolean isStopped() {
		return false;
	}

	@Override
	public boolean isPlayingOrRecording() {
		return false;
	}

	@Override
	public void connect() throws RemoteException {
		// no-op
	}

	@Override
	public void disconnect() {
		// no-op
	}

	@Override
	public boolean isConnected() {
		// Being false makes AbstractPlayer.fireStateChange return early, so no renderer event from
		// this player reaches listeners.
		return false;
	}

	@Override
	public boolean isMuted() throws IllegalStateException {
		return false;
	}

	@Override
	public boolean doMute(boolean on) {
		return false;
	}

	@Override
	public boolean isGetMuteActionAvailable() {
		return false;
	}

	@Override
	public boolean isSetMuteActionAvailable() {
		return false;
	}

	@Override
	public int getCurrentTrackNumber() {
		return 1;
	}

	@Override
	public boolean isPreviousActionAvailable() {
		return false;
	}

	@Override
	public boolean doPrevious() {
		return false;
	}

	@Override
	public boolean setNextItem(final IUPnPItem nextTrack) {
		return false;
	}

	@Override
	public boolean setVolume(final int level) {
		return false;
	}

	@Override
	public boolean doPlay() {
		return false;
	}

	@Override
	public boolean doNext() {
		return false;
	}

	@Override
	public boolean isSeekActionAvailable() {
		return false;
	}

	@Override
	public boolean seek(long relTimeValue) {
		return false;
	}

	@Override
	protected Collection<ProtocolDefinition> getSupportedProtocols(
			ProtocolScope scope) {
		// With null protocols, selectProtocolSupportingResource returns null, so
		// findPlayableContent marks every plain item unplayable, while albums, genres and artists
		// still count as matches.
		return null;
	}

	@Override
	protected boolean processPlayerStop() {
		// Not reached through doStop, which returns false earlier because getPlaylist is null.
		return false;
	}

	@Override
	public boolean playItem(IUPnPItem item) throws MessageException {
		return false;
	}

	@Override
	public PlaylistController getPlaylist() {
		return null;
	}

	@Override
	public int getCurrentVolume() {
		return -1;
	}

	@Override
	public boolean isTransitioning() {
		return false;
	}

}
