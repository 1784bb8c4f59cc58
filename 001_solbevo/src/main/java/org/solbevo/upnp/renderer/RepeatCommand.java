/*
 * Queued command that stores the repeat flag in the player's playlist, which decides whether
 * playback wraps to the first track after the last one.
 */
package org.solbevo.upnp.renderer;

import java.util.Collection;

import org.solbevo.upnp.misc.ILayerCommand;
import org.solbevo.upnp.misc.ILayerCommandQueueAccessor;

/**
 * Repeat command.
 */
public class RepeatCommand implements ILayerCommand<IPlayer, IRendererEvent>, IPlayerStateCommand {
    /**
     * True switches wrapping on, false switches it off.
     */
    private final boolean on;

    public RepeatCommand(boolean on) {
        this.on = on;
    }

    public boolean prepare(ILayerCommandQueueAccessor accessor) {
        return true;
    }

    public Collection<? extends IRendererEvent> execute(IPlayer player) throws RuntimeException {
        player.getPlaylist().setRepeatingOn(on);
        return null;
    }
}
