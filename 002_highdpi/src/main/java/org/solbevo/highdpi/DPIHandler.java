/*
 * Resolves plugin resources to URLs and supplies general and font scale factors.
 */
package org.solbevo.highdpi;

import java.net.URL;

public interface DPIHandler
{
	URL resolve(String pluginId, String entry);

	double getGeneralScaleFactor();

	double getFontScaleFactor();
}
