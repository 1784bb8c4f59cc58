/*
 * Queued command that shuffles the player's playlist and then returns an UPDATE_TRANSPORT_INFO
 * event.
 */
package org.solbevo.upnp.renderer;

import java.util.Collection;
import java.util.Collections;

import org.solbevo.upnp.misc.ILayerCommand;
import org.solbevo.upnp.misc.ILayerCommandQueueAccessor;

/**
 * Shuffle command.
 */
public class ShuffleCommand implements ILayerCommand<IPlayer, IRendererEvent>, IPlayerStateCommand {
    public ShuffleCommand() {
    }

    public boolean prepare(ILayerCommandQueueAccessor accessor) {
        return true;
    }

    public Collection<? extends IRendererEvent> execute(IPlayer player) throws RuntimeException {
        // shuffle's boolean result is ignored, so the event is returned even when fewer than two
        // items meant nothing was shuffled.
        player.getPlaylist().shuffle();
        return Collections.singleton(new TypeRendererEvent(IRendererEvent.EventType.UPDATE_TRANSPORT_INFO));
    }
}
