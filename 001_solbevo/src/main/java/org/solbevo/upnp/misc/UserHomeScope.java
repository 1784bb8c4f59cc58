package org.solbevo.upnp.misc;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.osgi.service.datalocation.Location;

/**
 * <p>
 * An implementation of IScopeContext for the user.home scope.
 * </p>
 * 
 * @see IScopeContext
 */
public class UserHomeScope implements IScopeContext {

	/**
	 * This is the scope name ("user.home") of this scope.
	 */
	public static final String SCOPE = "user.home"; //$NON-NLS-1$

	/**
	 * This is the {@link IPath} for this context.
	 */
	private final IPath path;
	
	/**
	 * The dir accessible by this scope
	 */
	private final File dir;

	/**
	 * The map of the qualifiers to the preferences.
	 */
	private final Map<String, PropertyFilePreferences> mapPreferences = new HashMap<String, PropertyFilePreferences>();

	
	/**
	 * Creates an instance of {@link UserHomeScope} bound
	 * to the specified subdirectory (as sub-directory of the user location).
	 * 
	 * @param subDir
	 *            the bundle scope has no pre-defined setup, a sub-dir is requested
	 *            for safe storage
	 */
	public UserHomeScope(String subDir) {
		Location loc = Platform.getUserLocation();
		
        // The user location is used only when it is set and its URL is a file URL or has no
        // protocol. Otherwise the workspace location is used and subDir is ignored.
        if (loc != null && loc.isSet() && (loc.getURL().getProtocol() == null || loc.getURL().getProtocol().equalsIgnoreCase("file"))) {
        	File file = new File(loc.getURL().getFile());
        	// A null subDir uses the user location itself.
        	if (subDir != null) {
        		file = new File(file, subDir);
        	}
			dir = file;
            path = new Path(dir.toString());
		}
		else {  //workspace location
			path = Platform.getLocation();
			dir = path.toFile();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.preferences.IScopeContext#getName()
	 */
	public String getName() {
		return SCOPE;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.preferences.IScopeContext#getLocation()
	 */
	public IPath getLocation() {
		return path;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.preferences.IScopeContext#getNode(java.lang.String)
	 */
	@Override
	public IEclipsePreferences getNode(String qualifier) {
		// Nodes are cached per qualifier, so repeated calls with the same qualifier return the
		// same instance. A null qualifier is rejected.
		if (qualifier == null) {
			throw new IllegalArgumentException();
		}
		
		PropertyFilePreferences node = mapPreferences.get(qualifier);
		if (node != null)
			return node;
		node = new PropertyFilePreferences(dir, qualifier);
		mapPreferences.put(qualifier, node);
		return node;
	}
}
