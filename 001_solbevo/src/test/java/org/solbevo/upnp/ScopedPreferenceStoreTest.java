package org.solbevo.upnp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solbevo.upnp.misc.PropertyFilePreferences;

/**
 * Settings saved by one store are read by a new store over the same directory (as at the next
 * start). UserHomeScope needs the running platform for its directory, so the test uses a scope over
 * a temporary directory.
 */
class ScopedPreferenceStoreTest {

	private static IScopeContext scope(final File dir) {
		return new IScopeContext() {
			@Override
			public String getName() {
				return "test";
			}

			@Override
			public IPath getLocation() {
				return IPath.fromFile(dir);
			}

			@Override
			public IEclipsePreferences getNode(String qualifier) {
				return new PropertyFilePreferences(dir, qualifier);
			}
		};
	}

	@Test
	void settingsSurviveReload(@TempDir Path dir) throws Exception {
		ScopedPreferenceStore store = new ScopedPreferenceStore(scope(dir.toFile()), Activator.ID);
		store.setDefault("uiRatio.left", 30);
		store.setValue("uiRatio.left", 45);
		store.setValue(Activator.PREFERENCE_PREFERRED_OUTPUT_LINE_NAME, "Mixer A");
		store.setValue(Activator.PREFERENCE_LOCALCACHE_ENABLED_ID, true);
		store.save();
		assertTrue(new File(dir.toFile(), Activator.ID + ".properties").isFile());

		ScopedPreferenceStore reloaded = new ScopedPreferenceStore(scope(dir.toFile()), Activator.ID);
		assertEquals(45, reloaded.getInt("uiRatio.left"));
		assertEquals("Mixer A", reloaded.getString(Activator.PREFERENCE_PREFERRED_OUTPUT_LINE_NAME));
		assertTrue(reloaded.getBoolean(Activator.PREFERENCE_LOCALCACHE_ENABLED_ID));

		// a value set back to its default is no longer stored
		reloaded.setDefault("uiRatio.left", 30);
		reloaded.setToDefault("uiRatio.left");
		reloaded.save();
		assertEquals(0, new ScopedPreferenceStore(scope(dir.toFile()), Activator.ID).getInt("uiRatio.left"));
	}
}
