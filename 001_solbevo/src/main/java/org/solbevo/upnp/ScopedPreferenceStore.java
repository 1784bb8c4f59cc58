package org.solbevo.upnp;

import java.io.IOException;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.jface.preference.PreferenceStore;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Preference store over the node of a qualifier in a scope: its values are read when created,
 * and written back to the node (which persists them) on save.
 */
class ScopedPreferenceStore extends PreferenceStore {

	private final IEclipsePreferences node;

	ScopedPreferenceStore(IScopeContext context, String qualifier) {
		node = context.getNode(qualifier);
		try {
			for (String key : node.keys()) {
				putValue(key, node.get(key, null));
			}
		} catch (BackingStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Values equal to their default are not stored.
	 */
	@Override
	public void save() throws IOException {
		try {
			node.clear();
			for (String name : preferenceNames()) {
				if (!isDefault(name)) {
					node.put(name, getString(name));
				}
			}
			node.flush();
		} catch (BackingStoreException e) {
			throw new IOException(e);
		}
	}
}
