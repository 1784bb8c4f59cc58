package org.solbevo.upnp.standalone;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.ApplicationWindow;

/**
 * Action to open the color profile dialog.
 * 
 */
public class ColorProfileAction extends Action {

    private final ApplicationWindow window;

    /**
     * Konstruktor.
     * 
     * @param window app window
     */
    public ColorProfileAction(ApplicationWindow window) {
        super(Messages.ColorProfileAction_Title);
        this.window = window;
    }

    /**
     * open the dialog.
     */
    public void run() {
        // The dialog applies profile changes live and restores the previous profile itself on
        // cancel, so nothing is done here afterwards.
        ColorProfileDialog dialog = new ColorProfileDialog(window.getShell());
        dialog.open();
    }

}
