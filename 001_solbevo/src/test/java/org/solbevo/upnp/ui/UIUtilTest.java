/*
 * Checks two UIUtil helpers. One derives a persistable key from a container's server and container
 * identifiers. The other pair are the plugin resource lookups, which must give null when the
 * high-DPI handler finds nothing.
 */
package org.solbevo.upnp.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.URL;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.solbevo.highdpi.Configuration;
import org.solbevo.highdpi.DPIHandler;
import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.misc.Identifier;

class UIUtilTest {

	/**
	 * Dynamic proxy that answers only the two getters the key needs. Any other call throws, so the
	 * test fails if deriving the key reads more of the container.
	 */
	private static IUPnPContainer container(String server, String id) {
		return (IUPnPContainer) Proxy.newProxyInstance(UIUtilTest.class.getClassLoader(),
				new Class<?>[] { IUPnPContainer.class }, (proxy, method, args) -> {
					if (method.getName().equals("getSourceIdentifier")) {
						return new Identifier.DeviceIdentifier(server);
					}
					if (method.getName().equals("getId")) {
						return new Identifier.ContainerIdentifier(id);
					}
					throw new UnsupportedOperationException(method.getName());
				});
	}

	@Test
	void persistableKeyIsStablePerServerAndContainer() {
		// Equal identifiers give equal keys, and changing either the server or the container id
		// changes the key. So the key is computed from both values, not from object identity.
		String key = UIUtil.determinePersistableKey(container("uuid:server-1", "0/Music"));
		assertEquals(key, UIUtil.determinePersistableKey(container("uuid:server-1", "0/Music")));
		assertNotEquals(key, UIUtil.determinePersistableKey(container("uuid:server-2", "0/Music")));
		assertNotEquals(key, UIUtil.determinePersistableKey(container("uuid:server-1", "0/Video")));
		// safe as part of a preference key
		assertTrue(key.matches("[0-9A-F]+"));
	}

	@Test
	@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
	void missingImageGivesNull() {
		// the DPI configuration needs a display; its handler finds no resource at all
		Configuration.initialize(Display.getDefault());
		// A handler whose resolve returns null for every path, so no resource can be found; both
		// scale factors are 1.0.
		DPIHandler handler = new DPIHandler() {
			public URL resolve(String pluginId, String entry) {
				return null;
			}

			public double getGeneralScaleFactor() {
				return 1.0;
			}

			public double getFontScaleFactor() {
				return 1.0;
			}
		};
		// The handler is registered as the default and then forced as the current one, so UIUtil's
		// lookups go through it.
		Configuration.getInstance().setDefaultDPIHandler(handler);
		Configuration.getInstance().forceCurrent(handler);
		// With nothing resolved, both the URL lookup and the image descriptor return null instead
		// of throwing.
		assertNull(UIUtil.resourceURLFromPlugin("org.solbevo.upnp", "/icons/absent.png"));
		assertNull(UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", "/icons/absent.png"));
	}
}
