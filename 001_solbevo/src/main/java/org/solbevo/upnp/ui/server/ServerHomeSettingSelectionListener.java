/*
 * Saves and restores a server's start folder as a path of container IDs, from the root down to the
 * chosen container. Each ID is UTF-8 encoded, then Base64 encoded, and the parts are joined with
 * "/". buildNavigationPath builds the path by walking physical parents upward.
 * resolveNavigationPath decodes the path, checks its first part against the root container's ID,
 * and passes the remaining IDs to a container enumeration to reach the target. On selection, the
 * path of the container given to setContext is stored in the preference store under a per-source
 * key. isAlreadyStartFolder compares the saved value with a container's current path.
 */
package org.solbevo.upnp.ui.server;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolItem;
import org.solbevo.upnp.Activator;
import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.internal.UPnPContainerEnumeration;

/**
 * saves the selected container as start folder of its server
 */
class ServerHomeSettingSelectionListener extends SelectionAdapter {
	/**
	 * Logs under the controller's class name, so these messages appear with the controller's log
	 * output.
	 */
	private static final Logger LOG = Logger.getLogger(AbstractMediaServerController.class.getName());

	private static final String PATH_SEPARATOR = "/";

	private final ToolItem buttonSetAsHome;

	/**
	 * Stays null until setContext is called; until then widgetSelected does nothing.
	 */
	private IUPnPContainer container = null;

	public ServerHomeSettingSelectionListener(final ToolItem buttonSetAsHome) {
		this.buttonSetAsHome = buttonSetAsHome;
	}

	public void setContext(final IUPnPContainer container) {
		this.container = container;
	}

	static IUPnPContainer resolveNavigationPath(final IUPnPContainer rootContent, final String path) {
		if (rootContent == null || path == null) {
			return null; // invalid call
		}
		try {
			final UPnPContainerEnumeration traverser = new UPnPContainerEnumeration(rootContent);
			final StringTokenizer tokenizer = new StringTokenizer(path, PATH_SEPARATOR);
			if (!tokenizer.hasMoreTokens()) {
				return null; // invalid path
			}

			// The first part must decode to the ID of the given root, otherwise the path belongs
			// to a different root and cannot be resolved from here.
			String part = tokenizer.nextToken(); // root element
			String decoded = new String(Base64.getDecoder().decode(part), "UTF-8");
			if (!decoded.equals(rootContent.getId().getValue())) {
				// navigation node is not a child of the current root context =>
				// we need to enumerate from another root level and can't
				// resolve the start folder path
				return null;
			}

			// Holds the decoded IDs below the root. For example, a path encoding R/P/X with root R
			// gives [P, X].
			final List<String> pathParts = new LinkedList<String>();
			while (tokenizer.hasMoreTokens()) {
				part = tokenizer.nextToken();
				decoded = new String(Base64.getDecoder().decode(part), "UTF-8");
				pathParts.add(decoded);
			}

			final boolean isInStream = traverser.skipToElement(pathParts);
			if (!isInStream) {
				// container stream was empty or the key was not found
				return null;
			}

			// Once skipToElement reports a match, the next enumerated element is the target, and
			// it is cast to a container.
			return (IUPnPContainer) traverser.nextElement(); // return the
																// searched
																// element
		} catch (final RemoteException|UnsupportedEncodingException e) {
			LOG.log(Level.WARNING, "Couldn't resolve navigation path " + path, e);
			return null;
		}
	}

	static String buildNavigationPath(final IUPnPContainer scope) throws IOException {
		if (scope == null) {
			return null;
		}
		// Each parent is inserted at index 0, so the list ends up root first. For example, X under
		// P under R gives [R, P, X].
		final List<IUPnPContainer> containerPath = new LinkedList<IUPnPContainer>();
		containerPath.add(scope);
		IUPnPContainer parent = scope.getPhysicalParentContainer();
		while (parent != null) {
			containerPath.add(0, parent);
			parent = parent.getPhysicalParentContainer();
		}
		final StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < containerPath.size(); i++) {
			final IUPnPContainer entry = containerPath.get(i);
			// The separator goes only between parts, so the path has no leading or trailing "/".
			if (i > 0) {
				buffer.append(PATH_SEPARATOR);
			}
			// Uses the same UTF-8 plus Base64 encoding that resolveNavigationPath decodes.
			final String part = Base64.getEncoder().encodeToString(entry.getId().getValue().getBytes("UTF-8"));
			buffer.append(part);
		}
		return buffer.toString();
	}

	public static boolean isAlreadyStartFolder(final IUPnPContainer container) {
		if (container == null) {
			return false;
		}
		try {
			final IPreferenceStore store = Activator.getPreferenceStore();
			final String key = AbstractMediaServerController.buildUniqueStartFolderSettingKey(container.getSourceIdentifier());
			final String valueSaved = store.getString(key);
			// The preference store returns an empty string for an unset key, which is treated as
			// no saved start folder.
			if (valueSaved == null || valueSaved.isEmpty()) {
				return false; // no pref was saved => invoke is possible
			}
			final String valueContainer = buildNavigationPath(container);
			return valueSaved.equals(valueContainer);
		} catch (final Exception e) {
			LOG.log(Level.WARNING, "Couldn't read/compare saved setting for start folder", e);
		}
		return false;
	}

	@Override
	public void widgetSelected(final SelectionEvent e) {
		if (container == null) {
			return;
		}

		final IPreferenceStore store = Activator.getPreferenceStore();
		final String key = AbstractMediaServerController.buildUniqueStartFolderSettingKey(container.getSourceIdentifier());
		// Without a per-source key nothing is stored and the button stays enabled.
		if (key == null) {
			return; // no valid key => don't try to save anything
		}
		try {
			final String path = buildNavigationPath(container);
			store.setValue(key, path);
			// The container is now the saved start folder, so the button is disabled.
			buttonSetAsHome.setEnabled(false);
		} catch (final IOException ex) {
			LOG.log(Level.SEVERE, "Couldn't save navigation path to set as start folder", ex);
		}
	}
}
