/*
 * Immutable event carrying two flags fixed at construction: whether export and whether transfer to
 * the renderer should be enabled.
 */
package org.solbevo.upnp.ui.connector;

public class ButtonStateEvent implements IConnectorEvent {
    private final boolean exportEnabled;
    private final boolean transferToRendererEnabled;
    
    public ButtonStateEvent(boolean exportEnabled, boolean transferToRendererEnabled) {
        this.exportEnabled = exportEnabled;
        this.transferToRendererEnabled = transferToRendererEnabled;
    }
    
    public boolean isExportEnabled() {
        return exportEnabled;
    }
    
    public boolean isTransferToRendererEnabled() {
        return transferToRendererEnabled;
    }
}
