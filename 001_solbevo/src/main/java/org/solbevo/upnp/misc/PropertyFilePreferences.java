package org.solbevo.upnp.misc;

import java.io.File;

import org.eclipse.core.internal.preferences.EclipsePreferences;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Preference node of one qualifier, stored in the properties file
 * <code>&lt;dir&gt;/&lt;qualifier&gt;.properties</code>: read when created, written on flush.
 */
public class PropertyFilePreferences extends EclipsePreferences {

	private final IPath location;

	public PropertyFilePreferences(File dir, String qualifier) {
		super(null, qualifier);
		location = new Path(new File(dir, qualifier + ".properties").getPath());
		try {
			load();
		} catch (BackingStoreException e) {
			// already logged; the node starts empty
		}
	}

	@Override
	protected IPath getLocation() {
		return location;
	}

	/**
	 * This node is the one saved (with its children) to the file.
	 */
	@Override
	protected IEclipsePreferences getLoadLevel() {
		return this;
	}
}
