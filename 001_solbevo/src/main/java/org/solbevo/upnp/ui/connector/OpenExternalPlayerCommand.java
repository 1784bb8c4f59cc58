/*
 * Command that opens one item in an external local player. Its prepare refuses while another
 * command of this type is queued, and its execute produces no events.
 */
package org.solbevo.upnp.ui.connector;

import java.util.Collection;

import org.solbevo.upnp.classes.IUPnPItem;
import org.solbevo.upnp.elp.IExternalLocalPlayerAdapter;
import org.solbevo.upnp.misc.ILayerCommand;
import org.solbevo.upnp.misc.ILayerCommandQueueAccessor;

public class OpenExternalPlayerCommand implements ILayerCommand<UIMediaConnectorController, IConnectorEvent> {
    private final IExternalLocalPlayerAdapter player;
    private final IUPnPItem item;
    
    public OpenExternalPlayerCommand(IExternalLocalPlayerAdapter player, IUPnPItem item) {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public boolean prepare(ILayerCommandQueueAccessor queue) {
        //prevent double-clicks
        Collection<OpenExternalPlayerCommand> others = queue.findCommandsOfType(OpenExternalPlayerCommand.class);
        if (!others.isEmpty()) {
            return false;
        }
        return true;
    }
    
    @Override
    public Collection<? extends IConnectorEvent> execute(UIMediaConnectorController context) throws RuntimeException {
        player.open(item);
        // Returns null rather than an empty collection, so there are no events to deliver.
        return null;
    }
}
