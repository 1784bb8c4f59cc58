/*
 * Turns playlist and playback requests into commands queued on the player's serial command thread.
 * The one exception is the playable-content lookup, which runs directly on the calling thread.
 * Once dispose is called, every request is silently dropped, and nothing resets that.
 */
package org.solbevo.upnp.renderer;

import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.misc.ILayerCommand;
import org.solbevo.upnp.misc.IPlayerAdapter;
import org.solbevo.upnp.misc.IProgressParticipant;
import org.solbevo.upnp.misc.PlaylistItemContext;
import org.solbevo.upnp.misc.ProgressStepResult;

/**
 * Generic implementation of {@link IPlayerAdapter} which serves as a proxy to
 * (logical) command processing on the actual {@link IPlayer} implementation.
 *
 */
public class GenericPlayerAdapter implements IPlayerAdapter {
	/**
	 * Set only by dispose and never cleared; checked before any request reaches the player.
	 */
	private boolean disposed = false;
	private final AbstractPlayer player;

	/**
	 * Constructor.
	 * 
	 * @param player
	 *            Player to adhere to.
	 */
	public GenericPlayerAdapter(final AbstractPlayer player) {
		this.player = player;
	}

	public void dispose() {
		disposed = true;
	}

	@Override
	public void startPlayingImmediately() {
		startPlayer(PlaylistController.PlayAction.START_PLAYLIST);
	}

	public void startPlayer(final PlaylistController.PlayAction playAction) {
		processCommand(new StartPlayerCommand(playAction));
	}

	public void processCommand(
			ILayerCommand<IPlayer, IRendererEvent> command) {
		if (disposed) {
			return;
		}
		player.processCommand(command);
	}

	@Override
	public void clearPlaylist() {
		if (disposed) {
			return;
		}
		processCommand(new ClearPlaylistCommand());
	}

	@Override
	public void addToPlaylist(final PlaylistItemContext itemContext) {
		if (disposed) {
			return;
		}
		processCommand(new Add2PlaylistCommand(itemContext));
	}

	@Override
	public void findPlayableContent(
			final IProgressParticipant<IUPnPObject, ProgressStepResult> progressor) {
		if (disposed) {
			return;
		}
		// Not queued: runs synchronously and reports every element to the progressor before
		// returning.
		player.findPlayableContent(progressor);
	}
}
