package org.solbevo.upnp.ui;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;
import org.solbevo.highdpi.Configuration;
import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.misc.DisposableRegistry;
import org.solbevo.upnp.ui.internal.ColorProfileController;

/**
 * Helpers shared by the UI: profiled colours, scaled fonts and images resolved through the current
 * DPI handler. Everything but the image lookups must run on the UI thread.
 */
public class UIUtil {

	/**
	 * Cell editor without a control, for columns whose cell modifier never allows editing.
	 */
	public static final CellEditor DUMMY_CELLEDITOR = new CellEditor() {
		protected Control createControl(Composite parent) {
			return null;
		}

		protected Object doGetValue() {
			return null;
		}

		protected void doSetFocus() {
		}

		protected void doSetValue(Object value) {
		}
	};

	private static final ColorProfileController colorProfileController = new ColorProfileController();
	private static ColorProfile colorProfile = null;
	/**
	 * Maps a font to its scaled copy, and each scaled copy to itself, so a control is scaled only
	 * once and each font is copied once.
	 */
	private static final Map<Font, Font> mapScaledFonts = new HashMap<Font, Font>();

	/**
	 * Registers the widget (a control or a viewer) for profile changes of the preference key and
	 * returns the colour the current profile has for it (null: default colour).
	 */
	public static Color linkColor(Object widget, String prefKey) {
		colorProfileController.registerWidget(widget, prefKey);
		Display display = (widget instanceof Viewer) ? ((Viewer) widget).getControl().getDisplay()
				: ((Widget) widget).getDisplay();
		return getColorProfile(display).getColor(prefKey);
	}

	/**
	 * @return the profile in use, the one stored in the preferences until another is used
	 */
	public static ColorProfile getColorProfile(Display display) {
		if (colorProfile == null) {
			colorProfile = new ColorProfile(display);
		}
		return colorProfile;
	}

	/**
	 * Makes the profile the current one and applies its colours on all linked widgets.
	 */
	public static void useColorProfile(ColorProfile profile) {
		colorProfile = profile;
		colorProfileController.installColorProfile(profile);
	}

	/**
	 * Scales the control's font by the font scale factor of the current DPI handler.
	 */
	public static void assignScaledFont(Control control) {
		double factor = Configuration.getInstance().determineCurrent().getFontScaleFactor();
		if (factor == 1.0) {
			return;
		}
		Font font = control.getFont();
		Font fontScaled = mapScaledFonts.get(font);
		if (fontScaled == null) {
			FontData[] fontData = font.getFontData();
			for (FontData data : fontData) {
				data.setHeight((int) Math.round(data.getHeight() * factor));
			}
			fontScaled = new Font(control.getDisplay(), fontData);
			DisposableRegistry.registerFont(fontScaled);
			mapScaledFonts.put(font, fontScaled);
			mapScaledFonts.put(fontScaled, fontScaled);
		}
		control.setFont(fontScaled);
	}

	/**
	 * @return the URL of the resource as the current DPI handler resolves it, or null if absent
	 */
	public static URL resourceURLFromPlugin(String pluginId, String path) {
		return Configuration.getInstance().determineCurrent().resolve(pluginId, path);
	}

	/**
	 * @return the descriptor of the image resource, or null if the resource is absent
	 */
	public static ImageDescriptor imageDescriptorFromPlugin(String pluginId, String path) {
		return imageDescriptorFromURL(resourceURLFromPlugin(pluginId, path));
	}

	/**
	 * @return the descriptor of the image at the URL, or null for a null URL
	 */
	public static ImageDescriptor imageDescriptorFromURL(URL url) {
		if (url == null) {
			return null;
		}
		return ImageDescriptor.createFromURL(url);
	}

	/**
	 * Scales the image down, keeping its aspect ratio, if it is wider or higher than allowed.
	 * 
	 * @param disposeOriginal whether a scaled copy replaces the original, which is then disposed
	 * @return the image itself if it fits, otherwise the scaled copy
	 */
	public static Image createScaledDownImageIfNeccessary(Image image, int maxWidth, int maxHeight,
			boolean disposeOriginal) {
		int width = image.getBounds().width;
		int height = image.getBounds().height;
		if (width <= maxWidth && height <= maxHeight) {
			return image;
		}
		double factor = Math.min((double) maxWidth / width, (double) maxHeight / height);
		Image scaled = new Image(image.getDevice(), image.getImageData().scaledTo(
				Math.max(1, (int) (width * factor)), Math.max(1, (int) (height * factor))));
		if (disposeOriginal) {
			image.dispose();
		}
		return scaled;
	}

	/**
	 * @return a preference key part naming the container of its server, the same on each start
	 */
	public static String determinePersistableKey(IUPnPContainer container) {
		return UPnPUtil.calculateMD5Hash(container.getSourceIdentifier().getValue() + "@" //$NON-NLS-1$
				+ container.getId().getValue());
	}
}
