package org.solbevo.upnp.standalone;

import java.util.Locale;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.solbevo.bonjour.BonjourDiscoveryManager;
import org.solbevo.highdpi.Configuration;
import org.solbevo.upnp.Activator;

/**
 * Window application: sets up what the window needs in the order the code expects, then opens it.
 */
public class UPnPApplication implements IApplication {

	@Override
	public Object start(IApplicationContext context) throws Exception {
		// Loading Activator starts the core bundle: discovery, events and the HTTP server.
		IPreferenceStore store = Activator.getPreferenceStore();
		// The language is applied before any Messages class loads.
		String language = store.getString(Activator.PREFERENCE_LANGUAGE_ID);
		if (!language.isEmpty()) {
			Locale.setDefault(new Locale(language));
		}
		Display display = new Display();
		Configuration.initialize(display);
		if (store.getBoolean(DoubleSizeAction.PREFERENCE_DOUBLE_SIZE)) {
			Activator.forceDoubleSizeUI();
		}
		BonjourDiscoveryManager.start();
		Activator.setExternalDeviceLogger(new UPnPDeviceFileLogger());
		UPnPWindow window = new UPnPWindow(display);
		window.setBlockOnOpen(true);
		window.open();
		((IPersistentPreferenceStore) store).save();
		display.dispose();
		return IApplication.EXIT_OK;
	}

	@Override
	public void stop() {
		// the window's own close ends the application
	}
}
