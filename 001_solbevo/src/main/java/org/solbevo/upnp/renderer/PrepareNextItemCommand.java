package org.solbevo.upnp.renderer;

import java.util.Collection;

import org.solbevo.upnp.misc.ILayerCommand;
import org.solbevo.upnp.misc.ILayerCommandQueueAccessor;

/**
 * Passes the next playlist item to the player once it is playing.
 */
class PrepareNextItemCommand implements ILayerCommand<IPlayer, IRendererEvent> {

    private final PlaylistController playlistController;

    public PrepareNextItemCommand(PlaylistController playlistController) {
        this.playlistController = playlistController;
    }

    public boolean prepare(ILayerCommandQueueAccessor accessor) {
        // Only the newest pending instance is kept, so only the latest playlist state is sent.
        Collection<PrepareNextItemCommand> others = accessor.findCommandsOfType(PrepareNextItemCommand.class);
        for(PrepareNextItemCommand olderCommand:others) {
            accessor.removeCommand(olderCommand);
        }

        return true;
    }

    public Collection<? extends IRendererEvent> execute(IPlayer player) throws RuntimeException {
        if (player == null) {
            return null;
        }

        int count = 0;
        // Polls at most 10 times, 500 ms apart (about 5 s). An interrupt ends the wait.
        while (true) {
            if (count >= 10) {
                break;
            }
            count++;

            try {
                Thread.sleep(500); // wait for player to start
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }

            if (player.isPlayingOrRecording() == true) {
                break;
            }
        }
        // After the tenth check, no next item is set unless the player is playing.
        if (count > 9 && !player.isPlayingOrRecording()) {
            return null;
        }

        // This may pass null when there is no next item.
        player.setNextItem(playlistController.getNextItem());
        return null;
    }
}
