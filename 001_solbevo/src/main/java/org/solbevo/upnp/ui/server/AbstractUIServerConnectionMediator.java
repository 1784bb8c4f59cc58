/*
 * Mediates between the server UI and a content source, which is a UPnP device or local content
 * when the device is null. Each instance starts its own command thread in the constructor.
 * sendCommand queues commands onto that thread, and registered listeners receive the resulting
 * server events through a delivery job factory bound to the given display. It also softly
 * remembers the last selected container and hides that selection once its identifier is in the
 * modified-container set. That set's monitor is the lock for both fields. dispose stops the thread
 * first and then clears the selection state.
 */
package org.solbevo.upnp.ui.server;

import java.lang.ref.SoftReference;
import java.util.HashSet;

import net.sbbi.upnp.devices.UPNPRootDevice;

import org.eclipse.swt.widgets.Display;
import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.misc.IContentSourceAccessor;
import org.solbevo.upnp.misc.ILayerCommand;
import org.solbevo.upnp.misc.ILayerEventListener;
import org.solbevo.upnp.misc.Identifier;
import org.solbevo.upnp.misc.LayerCommunicationThread;
import org.solbevo.upnp.ui.internal.UILayerCommunicationEventDeliveryJobFactory;

abstract class AbstractUIServerConnectionMediator {

    protected final UPNPRootDevice device;

    /**
     * Stores the last selected element. When the user selects another element,
     * this stored element will be overwritten. The reference inside is a soft
     * reference, so it may be cleared when memory runs low.
     */
    protected SoftReference<IUPnPContainer> srLastSelection = null;

    /**
     * Identifiers of containers marked as modified. This set's monitor also guards
     * srLastSelection, so both must be read and written inside synchronized blocks on it.
     */
    protected final HashSet<Identifier> setModifiedContainers = new HashSet<>();

    private final LayerCommunicationThread<AbstractUIServerConnectionMediator, IServerEvent> commandThread;

    AbstractUIServerConnectionMediator(final Display display) {
        // A null device selects the local content source, and the thread name then ends in "local
        // content".
        this(null, display);
    }

    AbstractUIServerConnectionMediator(final UPNPRootDevice device, final Display display) {
        this.device = device;
        final String threadName = new StringBuilder("Server UI command processor for ")
                .append(device != null ? device.getFriendlyName() : "local content")
                .toString();
        final UILayerCommunicationEventDeliveryJobFactory<AbstractUIServerConnectionMediator, IServerEvent> jobFactory = new UILayerCommunicationEventDeliveryJobFactory<AbstractUIServerConnectionMediator, IServerEvent>(display);
        this.commandThread = new LayerCommunicationThread<>(this, threadName, jobFactory);
        // The thread is already running when subclass constructor bodies execute, so commands can
        // be queued from them.
        this.commandThread.start();
    }

    public final void addListener(final ILayerEventListener<AbstractUIServerConnectionMediator, IServerEvent> listener) {
        this.commandThread.addListener(listener);
    }

    public final void removeListener(final ILayerEventListener<AbstractUIServerConnectionMediator, IServerEvent> listener) {
        this.commandThread.removeListener(listener);
    }

    public final UPNPRootDevice getDevice() {
        return this.device;
    }

    final void sendCommand(final ILayerCommand<AbstractUIServerConnectionMediator, IServerEvent> uiServerCommand) {
        this.commandThread.addCommand(uiServerCommand);
    }

    /**
     * Subclasses supply the accessor that commands use to browse content. CommandLoadRootContent
     * treats a null accessor as nothing to load.
     */
    abstract IContentSourceAccessor getSourceAccessor();

    public final void setSelectedContainer(final IUPnPContainer selectedContainer) {
        synchronized (this.setModifiedContainers) {
            this.srLastSelection = new SoftReference<>(selectedContainer);
        }
    }

    /**
     * Returns the last selected element. If this element was marked as modified before,
     * null is returned, otherwise the element itself.
     */
    public final IUPnPContainer getLastSelectedContainer() {
        synchronized (this.setModifiedContainers) {
            if (this.srLastSelection == null) {
                return null;
            }
            final IUPnPContainer lastSelection = this.srLastSelection.get();
            // A cleared soft reference yields null. So does a container whose id was added to
            // setModifiedContainers, even though the reference still holds it.
            if ((lastSelection != null) && this.setModifiedContainers.contains(lastSelection.getId())) {
                return null;
            }
            return lastSelection;
        }
    }

    public void dispose() {
        // The thread is shut down before the selection state is cleared.
        this.commandThread.shutdown();
        synchronized (this.setModifiedContainers) {
            this.setModifiedContainers.clear();
            this.srLastSelection = null;
        }
    }

}
