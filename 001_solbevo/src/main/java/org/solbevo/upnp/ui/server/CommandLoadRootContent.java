/*
 * Loads the root container of the mediator's content source and reports it as a single
 * container-content event, or replaces it with a configured start folder. execute runs with the
 * mediator as context. A null device selects the local computer's root container; otherwise the
 * source accessor browses the root, forcing a reload when the trigger is SERVER.
 * handleNavigationPath then reads the start-folder path stored in preferences for the root's
 * source and resolves it, falling back to the root when resolution yields null.
 */
package org.solbevo.upnp.ui.server;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Collections;

import net.sbbi.upnp.devices.UPNPRootDevice;

import org.eclipse.jface.preference.IPreferenceStore;
import org.solbevo.upnp.Activator;
import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.classes.impl.LocalComputerUPnPContainer;
import org.solbevo.upnp.misc.IContentSourceAccessor;
import org.solbevo.upnp.misc.ILayerCommand;
import org.solbevo.upnp.misc.ILayerCommandQueueAccessor;
import org.solbevo.upnp.misc.Identifier;

public class CommandLoadRootContent implements ILayerCommand<AbstractUIServerConnectionMediator, IServerEvent> {

    private final IServerEvent.Trigger trigger;

    public CommandLoadRootContent(final IServerEvent.Trigger trigger) {
        this.trigger = trigger;
    }

    @Override
    public boolean prepare(ILayerCommandQueueAccessor queue) {
        // No preparation against the queue is needed, so the command is always accepted.
        return true;
    }

    private String determineStartFolderNavigationPath(final Identifier.DeviceIdentifier deviceId) {
        final IPreferenceStore store = Activator.getPreferenceStore();
        final String key = AbstractMediaServerController.buildUniqueStartFolderSettingKey(deviceId);
        // Without a settings key there is no stored path, and handleNavigationPath treats null
        // like an empty path.
        if (key == null) {
            return null;
        }
        return store.getString(key);
    }

    private Collection<? extends IServerEvent> handleNavigationPath(final IUPnPContainer rootContent) {
        if (rootContent == null) {
            // A null root produces null instead of an event list.
            return null;
        }
        final String navigationPath = determineStartFolderNavigationPath(rootContent.getSourceIdentifier());
        if ((navigationPath != null) && !navigationPath.isEmpty()) {
            final IUPnPContainer navigationContent = ServerHomeSettingSelectionListener
                    .resolveNavigationPath(rootContent, navigationPath);
            if (navigationContent == null) {
                // the navigation behavior failed --> simply return the root to the client
                return Collections.singletonList(new ServerEventContainerContent(rootContent, this.trigger));
            }
            return Collections.singletonList(new ServerEventContainerContent(navigationContent, this.trigger));
        }

        return Collections.singletonList(new ServerEventContainerContent(rootContent, this.trigger));

    }

    @SuppressWarnings("boxing")
    @Override
    public Collection<? extends IServerEvent> execute(final AbstractUIServerConnectionMediator context) throws RuntimeException {
        final UPNPRootDevice device = context.getDevice();
        if (device == null) {
            // handle local computer connector
            final IUPnPContainer rootContent = LocalComputerUPnPContainer.createRootContainer();
            return handleNavigationPath(rootContent);
        }
        final IContentSourceAccessor browse = context.getSourceAccessor();
        // Without an accessor the command returns null and produces no event.
        if (browse == null) {
            return null;
        }
        try {
            // Only server-triggered loads force a reload; UI-triggered and undefined ones pass
            // false.
            final boolean forceRealod = this.trigger == IServerEvent.Trigger.SERVER;
            final IUPnPContainer rootContent = browse.browseRootContent(forceRealod);
            return handleNavigationPath(rootContent);
        } catch (final RemoteException e) {
            // RemoteException is checked, so it is wrapped to fit execute, which declares only
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

}
