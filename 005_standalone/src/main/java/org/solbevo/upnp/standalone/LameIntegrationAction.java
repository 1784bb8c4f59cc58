/*
 * Menu action that asks a yes/no question in a sheet-style dialog and stores the answer as the
 * boolean preference "activate.lame". run() passes the fixed title and message to open(), which
 * shows the dialog and writes the preference once it returns.
 */
package org.solbevo.upnp.standalone;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.solbevo.upnp.ui.UIUtil;

/**
 * Action zum Ein- oder Ausschalten der LAME-Integration.
 * 
 */
public class LameIntegrationAction extends Action {

    private final ApplicationWindow window;

    /**
     * Konstruktor.
     * 
     * @param window
     *            window
     */
    public LameIntegrationAction(ApplicationWindow window) {
        super(Messages.LameIntegrationAction_Title, UIUtil
                .imageDescriptorFromPlugin("org.solbevo.upnp.standalone", //$NON-NLS-1$
                        "/icons/Lamelogo.png")); //$NON-NLS-1$
        this.window = window;
    }

    /**
     * @see org.eclipse.jface.action.Action#run()
     */
    public void run() {
        // Confirmation-Dialog anzeigen
        open(
                Messages.LameIntegrationAction_ConfirmationDialogTitle,
                Messages.LameIntegrationAction_ConfirmationDialogMessage);
    }

    private void open(String title, String message) {
        // The last argument makes button index 1, the No button, the default, so pressing Enter
        // answers no.
        MessageDialog dlg = new MessageDialog(window.getShell(), title, null,
                message, MessageDialog.QUESTION, new String[] {
                        Messages.LameIntegrationAction_ConfirmationDialogButtonYes,
                        Messages.LameIntegrationAction_ConfirmationDialogButtonNo },
                1) {
            protected int getShellStyle() {
                // SWT.SHEET is added to the usual shell style, so on platforms that support sheets
                // the dialog is attached to the parent window.
                return super.getShellStyle() | SWT.SHEET;
            }
        };

        int res = dlg.open();

        // Index 0 entspricht "yes"
        IPreferenceStore store = org.solbevo.upnp.Activator.getPreferenceStore();
        // Only index 0 stores true. No, or closing the dialog without a button (which returns -1),
        // stores false, so every run overwrites the previous value.
        store.setValue("activate.lame", res == 0); //$NON-NLS-1$
    }

}
