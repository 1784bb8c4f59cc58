package org.solbevo.upnp.standalone;

import java.util.Locale;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.ApplicationWindow;
import org.solbevo.upnp.Activator;

/**
 * Menu entry for one language, named in that language. Choosing it stores the language, which is
 * applied at the next start.
 */
public class LocaleAction extends Action {

    private final Locale locale;

    private final ApplicationWindow window;

    /**
     * @param locale the language of this entry
     * @param current whether the application runs in this language
     * @param window window
     */
    public LocaleAction(Locale locale, boolean current, ApplicationWindow window) {
        super(locale.getDisplayLanguage(locale), Action.AS_RADIO_BUTTON);
        this.locale = locale;
        this.window = window;
        setChecked(current);
    }

    /**
     * @see org.eclipse.jface.action.Action#run()
     */
    public void run() {
        // A radio entry also runs when it loses the selection to another entry.
        if (!isChecked()) {
            return;
        }
        Activator.getPreferenceStore().setValue(Activator.PREFERENCE_LANGUAGE_ID, locale.getLanguage());
        MessageDialog.openInformation(window.getShell(), null, Messages.Action_RestartRequired);
    }

}
