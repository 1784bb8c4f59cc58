/*
 * Menu action, shown with a door icon, that closes the application window it was given.
 */
package org.solbevo.upnp.standalone;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.ApplicationWindow;
import org.solbevo.upnp.ui.UIUtil;

/**
 * Action zum Beenden der Applikation.
 * 
 */
public class ExitAction extends Action {

    private final ApplicationWindow window;

    /**
     * Konstruktor.
     * 
     * @param window window
     */
    public ExitAction(ApplicationWindow window) {
        super(
                Messages.ExitAction_TITLE,
                UIUtil
                        .imageDescriptorFromPlugin("org.solbevo.upnp.standalone", "/icons/door_out.png")); //$NON-NLS-1$
        this.window = window;
    }

    /**
     * @see org.eclipse.jface.action.Action#run()
     */
    public void run() {
        // Closing the window is the whole action; no confirmation is asked first.
        window.close();
    }

}
