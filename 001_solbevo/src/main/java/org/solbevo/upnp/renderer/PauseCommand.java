/*
 * Queued command that pauses the player, skipping doPause when the player already reports a paused
 * state.
 */
package org.solbevo.upnp.renderer;

import java.util.Collection;

import org.solbevo.upnp.misc.ILayerCommand;
import org.solbevo.upnp.misc.ILayerCommandQueueAccessor;

/**
 * {@link ILayerCommand} implementation to pause an {@link IPlayer}.
 * 
 */
public class PauseCommand implements ILayerCommand<IPlayer, IRendererEvent>,
		IPlayerStateCommand {

	@Override
	public boolean prepare(ILayerCommandQueueAccessor queue) {
		return true;
	}

	@Override
	public Collection<? extends IRendererEvent> execute(IPlayer player)
			throws RuntimeException {
		if (!player.isPaused()) {
			player.doPause();
		}
		// Produces no events, returned as null.
		return null;
	}
}
