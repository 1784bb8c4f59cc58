/*
 * Menu action that opens the About dialog on the shell of the main window, and appends the
 * platform product name to its label when a product is defined.
 */
package org.solbevo.upnp.standalone;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.solbevo.upnp.standalone.about.AboutDialog;
import org.solbevo.upnp.ui.UIUtil;

/**
 * Action to open the About Dialog.
 * 
 */
public class AboutAction extends Action {
    private final UPnPWindow window;

    public AboutAction(UPnPWindow window) {
        super(Messages.AboutAction_TITLE, UIUtil.imageDescriptorFromPlugin(
                "org.solbevo.upnp.standalone", "/icons/logo16.png")); //$NON-NLS-1$
        // When no product is returned, the plain title passed to the super constructor stays as
        // the label.
        IProduct product = Platform.getProduct();
        if (product != null) {
            setText(Messages.AboutAction_TITLE + " " + product.getName());
        }
        this.window = window;
    }

    public void run() {
        new AboutDialog(window.getShell()).open();
    }
}
