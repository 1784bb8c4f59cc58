package org.solbevo.upnp.standalone;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.ApplicationWindow;

/**
 * Action zu Ein- oder Ausschalten der Größe.
 * 
 */
public class DoubleSizeAction extends Action {

    /**
     * Key in den Programmdaten, um die Größe zu speichern.
     */
    public static final String PREFERENCE_DOUBLE_SIZE = "doublesize"; //$NON-NLS-1$

    /**
     * Static, so the restart notice appears at most once per application run, whichever instance
     * triggers it.
     */
    private static boolean isChangeMessageShown = false;

    private final ApplicationWindow window;

    /**
     * Konstruktor.
     * 
     * @param window window
     */
    public DoubleSizeAction(ApplicationWindow window) {
        super(Messages.DoubleSizeAction_Title, Action.AS_CHECK_BOX);
        this.window = window;

        // status aus programmdaten lesen
        IPreferenceStore store = org.solbevo.upnp.Activator.getPreferenceStore();
        boolean doubleSize = store.getBoolean(PREFERENCE_DOUBLE_SIZE);
        setChecked(doubleSize);
    }

    /**
     * @see org.eclipse.jface.action.Action#run()
     */
    public void run() {
        // nur einmal pro Applikationstart
        if (!isChangeMessageShown) {
            isChangeMessageShown = true;

            // Message anzeigen
            Runnable runnable = new Runnable() {
                public void run() {
                    MessageDialog.openInformation(null, null,
                            Messages.Action_RestartRequired);
                }
            };

            // Queued with asyncExec, so the notice opens after run() returns and the preference
            // below is already stored.
            window.getShell().getDisplay().asyncExec(runnable);
        }

        // Status speichern für den nächsten Start
        IPreferenceStore store = org.solbevo.upnp.Activator.getPreferenceStore();
        // For a checkbox action the checked state is already toggled when run() is called, so this
        // stores the new state.
        store.setValue(PREFERENCE_DOUBLE_SIZE, isChecked());
    }

}
