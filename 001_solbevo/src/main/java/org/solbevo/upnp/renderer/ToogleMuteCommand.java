/*
 * Queued command that inverts the player's mute state by reading isMuted and passing the opposite
 * value to doMute.
 */
package org.solbevo.upnp.renderer;

import java.util.Collection;

import org.solbevo.upnp.misc.ILayerCommand;
import org.solbevo.upnp.misc.ILayerCommandQueueAccessor;

/**
 * Toggle mute command.
 */
public class ToogleMuteCommand implements ILayerCommand<IPlayer, IRendererEvent>, IPlayerStateCommand {

    public ToogleMuteCommand() {
    }

    public boolean prepare(ILayerCommandQueueAccessor accessor) {
        return true;
    }

    public Collection<? extends IRendererEvent> execute(IPlayer player) throws RuntimeException {
        // The state is read when the command runs, so two queued toggles cancel out.
        player.doMute(player.isMuted() == false);
        return null;
    }
}
