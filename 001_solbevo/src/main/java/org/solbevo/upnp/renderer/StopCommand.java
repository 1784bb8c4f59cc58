/*
 * Queued command that stops the player when it runs and then reports no events.
 */
package org.solbevo.upnp.renderer;

import java.util.Collection;
import java.util.Collections;

import org.solbevo.upnp.misc.ILayerCommand;
import org.solbevo.upnp.misc.ILayerCommandQueueAccessor;

/**
 * Stop command.
 */
public class StopCommand implements ILayerCommand<IPlayer, IRendererEvent>, IPlayerStateCommand {

	public StopCommand() {
	}

	public boolean prepare(ILayerCommandQueueAccessor accessor) {
		return true;
	}

	public Collection<? extends IRendererEvent> execute(IPlayer player) throws RuntimeException {
		player.doStop();
		// Returns an empty list, not null, unlike the mute toggle command.
		return Collections.emptyList();
	}
}
