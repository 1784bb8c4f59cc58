package org.solbevo.upnp.standalone;

import java.lang.reflect.Field;
import java.util.Locale;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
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
		// Loading Activator starts the core bundle: discovery, events and the HTTP server. The device
		// logger is set at once, so the devices that answer first are logged too.
		Activator.setExternalDeviceLogger(new UPnPDeviceFileLogger());
		IPreferenceStore store = Activator.getPreferenceStore();
		// The language is applied before any Messages class loads.
		String language = store.getString(Activator.PREFERENCE_LANGUAGE_ID);
		if (!language.isEmpty()) {
			Locale.setDefault(new Locale(language));
			// The language menu marks the entry of osgi.nl. NLS keeps the file suffixes of the first
			// locale it saw (the framework's, before this start), so they are dropped to be built anew.
			System.setProperty("osgi.nl", language);
			Field suffixes = NLS.class.getDeclaredField("nlSuffixes");
			suffixes.setAccessible(true);
			suffixes.set(null, null);
		}
		Display display = new Display();
		Configuration.initialize(display);
		if (store.getBoolean(DoubleSizeAction.PREFERENCE_DOUBLE_SIZE)) {
			Activator.forceDoubleSizeUI();
		}
		BonjourDiscoveryManager.start();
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
