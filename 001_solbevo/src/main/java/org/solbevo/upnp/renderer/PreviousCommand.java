/*
 * Queued command that steps back one track. With the flag set, it asks the player's playlist to
 * switch to the previous entry; otherwise it sends the player's own previous action.
 */
package org.solbevo.upnp.renderer;

import java.util.Collection;
import java.util.Collections;

import org.solbevo.upnp.misc.ILayerCommand;
import org.solbevo.upnp.misc.ILayerCommandQueueAccessor;

/**
 * Previous command.
 */
public class PreviousCommand implements ILayerCommand<IPlayer, IRendererEvent>, IPlayerStateCommand {

    /**
     * Chooses between playlist navigation and the device's own previous action.
     */
    private final boolean playPreviousFromPlaylist;

    public PreviousCommand(boolean playPreviousFromPlaylist) {
        this.playPreviousFromPlaylist = playPreviousFromPlaylist;
    }

    public boolean prepare(ILayerCommandQueueAccessor accessor) {
        return true;
    }

    public Collection<? extends IRendererEvent> execute(IPlayer player) throws RuntimeException {
        if (playPreviousFromPlaylist == true) {
            player.getPlaylist().switchToPreviousInPlaylist();
        } else {
            player.doPrevious();
        }
        // Returns an empty list rather than null, with no events of its own.
        return Collections.emptyList();
    }
}
