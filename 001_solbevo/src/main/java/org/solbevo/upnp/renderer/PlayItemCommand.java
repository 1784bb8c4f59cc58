/*
 * Queued command that stops the player and then starts the playlist at a stored track index.
 * execute first tries to bring the player to a stopped state. If that fails, it reports an error
 * status and returns no events. Otherwise it asks the player's playlist to start the track. A
 * MessageException from that call is shown as a status, or as an error dialog on the UI thread. An
 * UPDATE_TRANSPORT_INFO event is returned in both of those cases.
 */
package org.solbevo.upnp.renderer;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.solbevo.upnp.Activator;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.misc.ILayerCommand;
import org.solbevo.upnp.misc.ILayerCommandQueueAccessor;

/**
 * Plays the playlist item at the given index.
 */
class PlayItemCommand implements ILayerCommand<IPlayer, IRendererEvent>, IPlayerStateCommand {

    /**
     * Playlist index handed unchanged to startPlayer; no range check happens here.
     */
    private final int track;

    /**
     * Counts stop attempts made by the loop in execute, which stops at 5.
     */
    private int restartCounter = 0;

    public PlayItemCommand(int track) {
        this.track = track;
    }

    /**
     * Removes nothing from the queue and always returns true.
     */
    public boolean prepare(ILayerCommandQueueAccessor accessor) {
        return true;
    }

    public Collection<? extends IRendererEvent> execute(IPlayer player) throws RuntimeException {
        // Tries at most five stops, 300 ms apart, so it waits about 1.5 s before giving up. An
        // interrupt ends the loop and keeps the thread's interrupt flag set.
        while(!player.isStopped() && restartCounter < 5) {
            player.doStop();
            restartCounter++;
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        // Checked again because the loop also ends on the attempt limit or an interrupt, and the
        // player may still be running then.
        if(! player.isStopped() ) {
            Activator
                    .showStatus(new Status(IStatus.ERROR, "org.solbevo.upnp", "Client is playing something and cannot be stopped")); //$NON-NLS-1$ //$NON-NLS-2$
            return Collections.emptyList();
        }

        try {
            player.getPlaylist().startPlayer(track);
        } catch (final MessageException ex) {
            // Display.getCurrent() is null off the SWT UI thread, so the error goes to the status
            // reporter there.
            if(Display.getCurrent() == null ) {
                Activator
                        .showStatus(new Status(IStatus.ERROR, "org.solbevo.upnp", ex.getMessage())); //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                Runnable runnable = new Runnable() {
                    public void run() {
                        MessageDialog.openError(null, Messages.UIItemPlayer_MessageDialogErrorText,
                                ex.getMessage());
                    }
                };
                // asyncExec runs the dialog later on the display's event loop, so execute does not
                // block on it.
                Display.getCurrent().asyncExec(runnable);
            }
        }

        // Reached after a successful start and after a caught MessageException alike.
        return Collections.singleton(new TypeRendererEvent(IRendererEvent.EventType.UPDATE_TRANSPORT_INFO));
    }
}
