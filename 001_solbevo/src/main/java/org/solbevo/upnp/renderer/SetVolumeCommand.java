/*
 * Queued command that passes a fixed volume value to the player when the command runs.
 */
package org.solbevo.upnp.renderer;

import java.util.Collection;

import org.solbevo.upnp.misc.ILayerCommand;
import org.solbevo.upnp.misc.ILayerCommandQueueAccessor;

/**
 * Set volume.
 */
public class SetVolumeCommand implements ILayerCommand<IPlayer, IRendererEvent> {

    /**
     * Passed unchanged to setVolume; no range check happens here.
     */
    private final int volume;

    public SetVolumeCommand(int volume) {
        this.volume = volume;
    }

    public boolean prepare(ILayerCommandQueueAccessor accessor) {
        return true;
    }

    public Collection<? extends IRendererEvent> execute(IPlayer player) throws RuntimeException {
        player.setVolume(volume);
        return null;
    }
}
