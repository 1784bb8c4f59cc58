package org.solbevo.upnp.ui.connector;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.solbevo.upnp.classes.IChildLoadingListener;
import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.classes.IUPnPItem;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.misc.ILayerCommand;
import org.solbevo.upnp.misc.ILayerCommandQueueAccessor;
import org.solbevo.upnp.misc.IPlayerAdapter;
import org.solbevo.upnp.misc.IterableList;
import org.solbevo.upnp.misc.PlaylistItemContext;
import org.solbevo.upnp.ui.server.MediaServerController;

public final class TransferToRendererCommand implements ILayerCommand<UIMediaConnectorController, IConnectorEvent> {
    /**
     * Listener that handles children loaded on demand from a server: each loaded child is transferred to the playlist.
     * Shows a wait state on the server GUI while large containers are loading and starts playing once loading has
     * finished, if requested and not canceled.
     */
    private class LazyLoadingListener implements IChildLoadingListener {
        private boolean showWaitCursor = false;
        private int numberOfRunningLoaders = 0;
        
        public LazyLoadingListener() {
        }
        
        @Override
        public void notifyChildItemLoaded(IUPnPContainer container, IUPnPObject child, int loadingIndex) {
            // Children that arrive after cancellation are not transferred.
            if (canceled) {
                return;
            }
            // A loaded child may itself be a container; reusing this listener tracks its loads as
            // well.
            transferSelectionRecursive(child, this);
        }
        
        @Override
        public void loadingStarted(IUPnPContainer context) {
            synchronized (this) {
                numberOfRunningLoaders++;
            }
            // The wait state is only shown for containers expecting more than 20 children. Once
            // set, the flag also applies to later loaders of this listener.
            if (context.getExpectedChildCount() > 20) {
                showWaitCursor = true;
            }
            if (showWaitCursor && (server != null)) {
                server.showWaitState();
            }
        }
        
        @Override
        public void notifyLoadingProblem(Exception problem) {
        }
        
        @Override
        public void loadingFinished(IUPnPContainer container) {
            synchronized (this) {
                numberOfRunningLoaders--;
                if (numberOfRunningLoaders > 0) {
                    return;
                }
            }
            if (showWaitCursor && (server != null)) {
                server.showNormalState();
            }
            if (canceled) {
                return;
            }
            // Playback deferred by execute starts when the last loader finishes. Clearing the flag makes
            // it happen only once.
            if (clearPlaylistAndStartPlayingImmediately) {
                transferHandler.startPlayingImmediately();
                clearPlaylistAndStartPlayingImmediately = false;
            }
        }
        
        public void cancel() {
            TransferToRendererCommand.this.canceled = true;
        }
    }
    /**
     * Shared by all instances; each command takes the next number as its transfer id, e.g. the
     * third command gets "3". The id is passed with every playlist batch.
     */
    private static long txCounter = 0;
    private final String idTx;
    private final List<IUPnPObject> listSelection;
    private final boolean filterDuplicates;
    private final MediaServerController server;
    private boolean clearPlaylistAndStartPlayingImmediately;
    private final IPlayerAdapter transferHandler;
    private boolean canceled = false;
    
    /**
     * This Command processes the transfer of selected items (which may be containers) to the {@link IPlayerAdapter}. It is
     * therefore responsible for de-referencing containers (possibly asynchronously fetching sub-content from servers).
     * 
     * @param transferHandler the destination of the transfer
     * @param listSelection
     * @param display
     * @param filterDuplicates if TRUE then identical items are filtered
     * @param server the server GUI showing the wait state, may be null
     * @param clearPlaylistBeforeAndStartPlayingImmediately the playlist is cleared first and playing will be issued immediately.
     */
    public TransferToRendererCommand(IPlayerAdapter transferHandler, List<IUPnPObject> listSelection, Display display,
            boolean filterDuplicates, MediaServerController server, boolean clearPlaylistBeforeAndStartPlayingImmediately) {
        txCounter++;
        this.idTx = Long.toString(txCounter);
        this.transferHandler = transferHandler;
        this.listSelection = listSelection;
        this.filterDuplicates = filterDuplicates;
        this.server = server;
        this.clearPlaylistAndStartPlayingImmediately = clearPlaylistBeforeAndStartPlayingImmediately;
    }
    
    void cancelCommand() {
        canceled = true;
    }
    
    @Override
    public boolean prepare(ILayerCommandQueueAccessor queue) {
        // Only a clearing command cancels others; plain appends queue behind. Each older queued
        // transfer is flagged canceled, so its pending lazy loads stop, and is removed. This
        // command itself is always accepted.
        if (clearPlaylistAndStartPlayingImmediately) {
            //1) It is a command that asks the player to start playing soon... stop other similar commands that have not yet completed
            Collection<TransferToRendererCommand> others = queue.findCommandsOfType(TransferToRendererCommand.class);
            {
                //Cancel those commands...
                for (TransferToRendererCommand olderCommand : others) {
                    olderCommand.cancelCommand();
                    queue.removeCommand(olderCommand);
                }
            }
        }
        return true;
    }
    
    @Override
    public Collection<? extends IConnectorEvent> execute(UIMediaConnectorController context) throws RuntimeException {
        // The playlist is cleared before any transfer, so the items added by this command stay.
        if (clearPlaylistAndStartPlayingImmediately) {
            //-- clear it NOW, it will not be cleared later. --
            transferHandler.clearPlaylist();
        }
        LazyLoadingListener listener = new LazyLoadingListener();
        //-- de-reference and transfer the selection --
        boolean hasAlreadyResolvedContent = false;
        for (IUPnPObject entry : listSelection) {
            // Runs for every entry, whatever the earlier results were.
            boolean cR = transferSelectionRecursive(entry, listener);
            hasAlreadyResolvedContent = (hasAlreadyResolvedContent || cR);
        }
        // Playback starts now only if some items were already available. Otherwise loadingFinished
        // in the listener starts it.
        if (clearPlaylistAndStartPlayingImmediately && hasAlreadyResolvedContent) {
            //start playing will NOT be issued when the transfers are "still in work"
            //-> Listener must do it then
            transferHandler.startPlayingImmediately();
            clearPlaylistAndStartPlayingImmediately = false;
        }
        return Collections.emptyList();
    }
    
    /**
     * Transfer of a tree of items to the playlist. Performs dereferencing and asynchronous loading.
     * @param selection a container of selection element
     * @param listener notified when children of containers are loaded asynchronously.
     * @return TRUE if content could be resolved FAST (at least a part of it)
     */
    boolean transferSelectionRecursive(IUPnPObject selection, LazyLoadingListener listener) {
        // A single item goes to the playlist as its own batch.
        if (selection instanceof IUPnPItem) {
            transfer(Collections.singletonList((IUPnPItem) selection));
            return true;
        } else if (selection instanceof IUPnPContainer) {
            //-- recurse into sub-containers, collect the direct items and transfer them in one go --
            IUPnPContainer container = (IUPnPContainer) selection;
            // Passing the listener lets the container load missing children asynchronously. The
            // returned list may hold only part of them; later ones arrive through
            // notifyChildItemLoaded.
            IterableList<IUPnPObject> itChildren = container.getAllChilds(listener);
            List<IUPnPItem> listItems = new LinkedList<IUPnPItem>();
            boolean anythingResolved = false;
            // Sub-containers are transferred depth first, before this container's direct items are
            // sent as one batch.
            for (int i = 0; i < itChildren.size(); i++) {
                IUPnPObject child = itChildren.get(i);
                if (child instanceof IUPnPContainer) {
                    boolean childResolved = transferSelectionRecursive(child, listener);
                    anythingResolved = anythingResolved || childResolved;
                } else if (child instanceof IUPnPItem) {
                    listItems.add((IUPnPItem) child);
                }
            }
            // A container without direct items reports only what its sub-containers resolved.
            if (listItems.isEmpty()) {
                return anythingResolved;
            }
            transfer(listItems);
            if (anythingResolved || !listItems.isEmpty()) {
                //-- content could have been resolved fast/at least partly --
                return true;
            } else {
                return false;
            }
        }
        // Anything that is neither an item nor a container is not transferred.
        return false;
    }
    
    private void transfer(List<IUPnPItem> audioItems) {
        // Each batch carries this command's transfer id and its duplicate-filter flag.
        transferHandler.addToPlaylist(new PlaylistItemContext(audioItems, idTx, filterDuplicates));
    }
}
