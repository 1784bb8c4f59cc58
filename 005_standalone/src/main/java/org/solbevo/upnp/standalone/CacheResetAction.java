package org.solbevo.upnp.standalone;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.ApplicationWindow;

/**
 * Action to open the configuration dialog of the local cache.
 * 
 */
public class CacheResetAction extends Action {

    private final ApplicationWindow window;

    /**
     * Konstruktor.
     * 
     * @param window app window
     */
    public CacheResetAction(ApplicationWindow window) {
        super(Messages.CacheResetAction_Title);
        this.window = window;
    }

    /**
     * open the dialog.
     */
    public void run() {
        // Running this only opens the cache configuration dialog; clearing the cache happens
        // there, and only when the user asks for a reset.
        CacheConfigurationDialog dialog = new CacheConfigurationDialog(window
                .getShell());
        dialog.open();
    }

}
