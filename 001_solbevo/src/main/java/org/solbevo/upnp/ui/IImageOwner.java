/*
 * Supplies an image URL and a display, and receives either the loaded image or a loading-failure
 * notice.
 */
package org.solbevo.upnp.ui;

import java.net.URL;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public interface IImageOwner {	
	
	Display getDisplay();

	void notifyLoadingFailed();
	
	void setLoadedImage(Image image);
	
	URL getImageURL();
}
