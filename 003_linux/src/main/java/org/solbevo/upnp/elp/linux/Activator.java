/*
 * Bundle activator for the Linux plug-in, holding its identifier constant.
 */
package org.solbevo.upnp.elp.linux;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleActivator;

public class Activator extends Plugin implements BundleActivator {

	// The plug-in ID
	public static final String ID = "org.solbevo.upnp.elp.linux";

}
