/*
 * Queued command that hands a stored PlayAction to the playlist's handlePlayAction. That method
 * picks how playback starts, and this command then returns a PLAYLIST_START event whatever the
 * action did.
 */
package org.solbevo.upnp.renderer;

import java.util.Collection;
import java.util.Collections;

import org.solbevo.upnp.misc.ILayerCommand;
import org.solbevo.upnp.misc.ILayerCommandQueueAccessor;

/**
 * Start player command.
 */
public class StartPlayerCommand implements ILayerCommand<IPlayer, IRendererEvent>, IPlayerStateCommand {

    /**
     * For example, AUTOSELECTION resumes a paused player or replays the last played track if it is
     * still selected and the player is stopped; otherwise it starts the playlist.
     */
    private final PlaylistController.PlayAction action;

    public StartPlayerCommand(PlaylistController.PlayAction action) {
        this.action = action;
    }

    public boolean prepare(ILayerCommandQueueAccessor accessor) {
        return true;
    }

    public Collection<? extends IRendererEvent> execute(IPlayer player) throws RuntimeException {
        player.getPlaylist().handlePlayAction(action);
        return Collections.singleton(new TypeRendererEvent(IRendererEvent.EventType.PLAYLIST_START));
    }
}
