/*
 * Works out, off the UI thread, whether the connector's transfer and export buttons should be
 * enabled for a selection, and returns the result as one ButtonStateEvent. The constructor wraps
 * each selected object in a LimitedContentNumberParticipant, and execute asks the renderer to
 * search for playable content through each wrapper until one reports a match. prepare cancels and
 * removes every queued command of the same type, so only the newest selection is evaluated. The
 * canceled flag is shared by cancelCommand, the search loop and the wrappers, so a run that has
 * been replaced stops early and returns no event.
 */
package org.solbevo.upnp.ui.connector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.classes.IUPnPMusicTrack;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.misc.ILayerCommand;
import org.solbevo.upnp.misc.ILayerCommandQueueAccessor;
import org.solbevo.upnp.ui.ExportUtil;
import org.solbevo.upnp.ui.renderer.MediaRendererController;

public class UIMediaConnectorButtonStateCommand implements ILayerCommand<UIMediaConnectorController, IConnectorEvent> {

    private final MediaRendererController    renderer;

    private final List<LimitedContentNumberParticipant>   listSelectionParticipants;

    private boolean                         canceled               = false;

    public UIMediaConnectorButtonStateCommand(MediaRendererController renderer, Collection<IUPnPObject> listSelection) {
        this.renderer = renderer;

        // The list is built here from the collection passed in, so later changes to that
        // collection do not change what this command evaluates.
        listSelectionParticipants = new ArrayList<LimitedContentNumberParticipant>(listSelection.size()); 
        for (IUPnPObject item : listSelection) {

            LimitedContentNumberParticipant progressCheckWrapper = new LimitedContentNumberParticipant(item, 200, 4, 3);
            listSelectionParticipants.add(progressCheckWrapper);
        }
    }

    @Override
    public boolean prepare(ILayerCommandQueueAccessor queue) {
        // Each older command is cancelled as well as removed, so its wrappers see the cancel flag
        // and its execute returns an empty result instead of an outdated state.
        Collection<UIMediaConnectorButtonStateCommand> others = queue.findCommandsOfType(UIMediaConnectorButtonStateCommand.class);
        for (UIMediaConnectorButtonStateCommand olderCommand : others) {
            olderCommand.cancelCommand();
            queue.removeCommand(olderCommand);
        }

        return true;
    }

    @Override
    public Collection<? extends IConnectorEvent> execute(UIMediaConnectorController context) throws RuntimeException {
        // Transfer is disabled with no renderer, a player that is not ready, or an empty
        // selection. Otherwise it is enabled on the first match, e.g. with three selected elements
        // where only the second has playable content, the loop stops after two searches.
        boolean transferEnabled = true;
        if (this.renderer == null) {
            transferEnabled = false;
        } else if (this.renderer.isPlayerReady() == false) {
            transferEnabled = false;
        } else if (listSelectionParticipants.isEmpty() == false) {

            //enabled as soon as one selected element has playable content
            transferEnabled = false;
            // The loop also checks canceled so that a command replaced during the search skips the
            // remaining elements.
            for (int i = 0; i < listSelectionParticipants.size() && !this.canceled; ++i) {
                LimitedContentNumberParticipant progressListener = listSelectionParticipants.get(i);
                renderer.findPlayableContent(progressListener);
                if (progressListener.hasMatch()) {

                    transferEnabled = true;
                    break;
                }
            }
        } else {
            transferEnabled = false;
        }

        // A cancelled command emits nothing, so its result cannot overwrite the state computed for
        // a newer selection.
        if (canceled) {
            return Collections.emptyList();
        }

        IConnectorEvent event = new ButtonStateEvent(isExportPossible(listSelectionParticipants), transferEnabled);
        return Collections.singletonList(event);
    }

    /**
     * Package-private because it is called from prepare of a newer command of this type.
     */
    void cancelCommand() {
        this.canceled = true;
        for (LimitedContentNumberParticipant progressListener : listSelectionParticipants) {
            progressListener.setCanceled(canceled);
        }
    }

    /**
     * True only when no export is running, the list is non-empty, and every element is a container
     * or music track; a single element of any other type makes it false.
     */
    private static boolean isExportPossible(List<LimitedContentNumberParticipant> listWrapperItems) {
        if (ExportUtil.isExportRunning()) {
            return false;
        }

        if (listWrapperItems == null || listWrapperItems.isEmpty()) {
            return false;
        }

        //only containers and music tracks can be exported
        for (LimitedContentNumberParticipant entry : listWrapperItems) {
            if (!(entry.getAffectedElement() instanceof IUPnPContainer
                    || entry.getAffectedElement() instanceof IUPnPMusicTrack)) {
                return false;
            }
        }

        return true;
    }
}
