package org.solbevo.upnp.elp;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.solbevo.upnp.classes.IUPnPObject;

/**
 * Support for opening a item locally via an external player.
 * Requires the feature to be enabled via system property when starting via Eclipse runtime.
 */
public class ExternalLocalPlayerAccess {
	private static final String EXTENSIONPOINT_RUNTIME = "org.solbevo.upnp.elp";
	private static final Logger LOG = Logger.getLogger(ExternalLocalPlayerAccess.class.getName());
	/**
	 * Filled only by the static initializer. The order follows the registry's extension order.
	 */
	private final static List<IExternalLocalPlayerAdapter> listPlayers = new LinkedList<IExternalLocalPlayerAdapter>();
	/* Property to control application behavior for opening items locally */
	private static final boolean isELPEnabled = Boolean.getBoolean("org.solbevo.upnp.elp.enabled");

	static {
		// Runs when the class is first used and needs the Eclipse runtime. Players are collected
		// even when the feature is disabled.
		collectPlayers();
	}

	private static void collectPlayers() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint point = registry.getExtensionPoint(EXTENSIONPOINT_RUNTIME);
		// Without the extension point the list stays empty, so determineAvailablePlayers always
		// returns an empty collection.
		if (point == null) {
			LOG.log(Level.SEVERE, "Extension point org.solbevo.upnp.elp not available");
		}
		else {
			IExtension[] extensions = point.getExtensions();
			for (int i = 0; i < extensions.length; i++) {
				IConfigurationElement[] elements = extensions[i].getConfigurationElements();
				for (int j = 0; j < elements.length; j++) {
					// Only elements named exactly "Player" are used. Any other element is logged
					// as a warning and skipped.
					if (elements[j].getName().equals("Player")) {
						IExternalLocalPlayerAdapter definition = parsePlayerDefintion(elements[j]);
						if (definition != null) {
							listPlayers.add(definition);
						}
					}
					else {
						LOG.log(Level.WARNING, new StringBuilder("Unsupported entry in player declaration: ").append(extensions[i].getContributor().getName()).append("->")
								.append(elements[j].getName()).toString());
					}
				}
			}
		}
	}

	private static IExternalLocalPlayerAdapter parsePlayerDefintion(IConfigurationElement declaration) {
		String bundleID = declaration.getContributor().getName();
		String nameClass = declaration.getAttribute("class");
		// A declaration without a class attribute is skipped without logging.
		if (nameClass == null) {
			return null;
		}
		try {
			IExternalLocalPlayerAdapter elpInstance;
			// Created through the contributing bundle. A load failure, or a class not implementing
			// the interface (ClassCastException), is logged and the entry skipped.
			elpInstance = (IExternalLocalPlayerAdapter) declaration.createExecutableExtension("class");
			return elpInstance;
		}
		catch (Exception ex) {
			LOG.log(Level.WARNING, new StringBuilder("Problem processing player declaration: ").append(bundleID).append("->").append(nameClass).toString(), ex);
			return null;
		}
	}

	/**
	 * Whether the application was enabled to support opening items via external applications.
	 * 
	 * @return {@code true} if the feature is enabled.
	 */
	public static boolean isELPEnabled() {
		return isELPEnabled;
	}

	/**
	 * Returns those players which can handle the provided item.
	 * <p>
	 * If the feature of handling locally opened items has not been enabled by command line property via Eclipse, always an empty collection.
	 * 
	 * @param object
	 *            The item to be considered for opening.
	 * @return A collection of all Applications which are able to open the given item, empty if none is found.
	 */
	public static Collection<IExternalLocalPlayerAdapter> determineAvailablePlayers(IUPnPObject object) {
		// A new list on every call, so callers may change it.
		Collection<IExternalLocalPlayerAdapter> availables = new LinkedList<IExternalLocalPlayerAdapter>();
		if (!isELPEnabled)
			return availables;
		if (object == null)
			return availables;
		for (IExternalLocalPlayerAdapter player : listPlayers) {
			if (player.canOpen(object)) {
				availables.add(player);
			}
		}
		return availables;
	}
}
