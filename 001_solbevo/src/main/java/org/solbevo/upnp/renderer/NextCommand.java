package org.solbevo.upnp.renderer;

import java.util.Collection;
import java.util.Collections;

import org.solbevo.upnp.misc.ILayerCommand;
import org.solbevo.upnp.misc.ILayerCommandQueueAccessor;

/**
 * Sets the next item to play on an {@link IPlayer}.
 * 
 */
public class NextCommand implements ILayerCommand<IPlayer, IRendererEvent>,
		IPlayerStateCommand {
	/**
	 * If true, the playlist controller picks the next entry; if false, the player's own doNext is
	 * used.
	 */
	private final boolean playNextFromPlaylist;

	/**
	 * Constructor.
	 * 
	 * @param playNextFromPlaylist
	 *            Need to update playlist controller.
	 */
	public NextCommand(final boolean playNextFromPlaylist) {
		this.playNextFromPlaylist = playNextFromPlaylist;
	}

	@Override
	public boolean prepare(ILayerCommandQueueAccessor queue) {
		return true;
	}

	@Override
	public Collection<? extends IRendererEvent> execute(IPlayer player)
			throws RuntimeException {
		// Go to next
		if (playNextFromPlaylist) {
			player.getPlaylist().switchToNextInPlaylist();
		} else {
			// The result of doNext is ignored.
			player.doNext();
		}
		// No events are produced either way.
		return Collections.emptyList();
	}
}
