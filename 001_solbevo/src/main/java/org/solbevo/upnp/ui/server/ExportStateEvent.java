/*
 * Event that carries whether export and transfer to a renderer are enabled. Its trigger is always
 * UI, and both flags are fixed at construction.
 */
package org.solbevo.upnp.ui.server;

class ExportStateEvent extends AbstractServerEvent {

    private final boolean exportEnabled;

    private final boolean transferToRendererEnabled;

    public ExportStateEvent(final boolean exportEnabled, final boolean transferToRendererEnabled) {
        super(IServerEvent.Trigger.UI);
        this.exportEnabled = exportEnabled;
        this.transferToRendererEnabled = transferToRendererEnabled;
    }

    public boolean isExportEnabled() {
        return this.exportEnabled;
    }

    public boolean isTransferToRendererEnabled() {
        return this.transferToRendererEnabled;
    }

}
