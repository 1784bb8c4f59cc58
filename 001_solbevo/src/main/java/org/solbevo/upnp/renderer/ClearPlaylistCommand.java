/*
 * Stops the player through the inherited stop command, then empties the playlist and reports the
 * stop events followed by PLAYLIST_CLEARED.
 */
package org.solbevo.upnp.renderer;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * {@link ILayerCommand} implementation to stop the player and clear the
 * playlist.
 *
 */
class ClearPlaylistCommand extends StopCommand {
	
	public ClearPlaylistCommand() {
		super();
	}
	
	@Override
	public Collection<? extends IRendererEvent> execute(IPlayer player) throws RuntimeException {
		Collection<? extends IRendererEvent> result = super.execute(player);
		
		// Copied into a list because nothing can be added to a wildcard-typed collection.
		List<IRendererEvent> events = new LinkedList<>(result);

		player.getPlaylist().clearPlaylist();

		events.add(new TypeRendererEvent(
				IRendererEvent.EventType.PLAYLIST_CLEARED));

		return events;
	}
}
