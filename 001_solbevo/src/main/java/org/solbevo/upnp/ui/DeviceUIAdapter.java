package org.solbevo.upnp.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.devices.UPNPRootDevice;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.solbevo.bonjour.BonjourDevice;
import org.solbevo.common.DeviceIcon;
import org.solbevo.common.ICommonDevice;
import org.solbevo.highdpi.Configuration;
import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.renderer.builtin.BuiltinPlayerDevice;

public class DeviceUIAdapter {

	/** Default icon width. */
	private static final int ICON_WIDTH = 32;

	/** Default icon height. */
	private static final int ICON_HEIGTH = 32;

	private static final String ICON_MIMETYPE = "image/png";

	public enum RendererDeviceType {
		UPnPDevice, BonjourDevice, BuiltinPlayerDevice, Unknown
	};

	private final ICommonDevice device;

	private Image icon = null;

	private final RendererDeviceType deviceType;

	public DeviceUIAdapter(final ICommonDevice device) {
		this.device = device;

		if (device instanceof UPNPRootDevice) {
			this.deviceType = RendererDeviceType.UPnPDevice;
		} else if (device instanceof BonjourDevice) {
			this.deviceType = RendererDeviceType.BonjourDevice;
		} else if (device instanceof BuiltinPlayerDevice) {
			this.deviceType = RendererDeviceType.BuiltinPlayerDevice;
		} else {
			this.deviceType = RendererDeviceType.Unknown;
		}

		final DeviceIcon iconDef = determineIcon();

		if (iconDef != null) {
			ImageDescriptor imageDescriptor = ImageDescriptor
					.createFromURL(iconDef.getUrl());

			if (imageDescriptor != null) {
				// With false, JFace yields null instead of a placeholder image when loading fails,
				// which leaves icon null and lets the default icons below apply.
				icon = imageDescriptor.createImage(false);

				// We scale the icon to our icon size.
				icon = scaleIcon(icon);
			}
		}

		// Load default icon.
		if (icon == null) {
			// A UPnP device that is neither renderer, server nor printer, and any Unknown device,
			// keeps a null icon.
			switch (deviceType) {
			case UPnPDevice:

				if (UPnPUtil.isMediaRenderer((UPNPDevice) device)) {
					this.icon = loadBuiltinIcon("/icons/defaultRenderer.png");
				} else if (UPnPUtil.isMediaServer((UPNPDevice) device)) {
					this.icon = loadBuiltinIcon("/icons/defaultServer.png");
				} else {
					if (UPnPUtil.isPrinter((UPNPDevice) device)) {
						this.icon = loadBuiltinIcon("/icons/defaultPrinter.png");
					}
				}
				break;

			case BonjourDevice:
				BonjourDevice bonjourDevice = (BonjourDevice) device;

				// Lower-casing with Locale.ENGLISH keeps file names stable under locales such as
				// Turkish, where the default mapping of 'I' differs. Lookup tries the model name,
				// then the service type, then a generic icon.
				icon = loadBuiltinIcon("/bonjour-model-icons/"
						+ bonjourDevice.getModelName()
								.toLowerCase(Locale.ENGLISH) + ".png");

				if (icon == null) {
					icon = loadBuiltinIcon("/bonjour-model-icons/service_"
							+ bonjourDevice.getServiceType().name() + ".png");
				}

				if (icon == null) {
					icon = loadBuiltinIcon("/bonjour-model-icons/generic_Bonjour.png");
				}
				break;
			case BuiltinPlayerDevice:
				this.icon = loadBuiltinIcon("/icons/builtinplayer.png");
				break;
			case Unknown:
				break;
			}
		}
	}

	private Image loadBuiltinIcon(final String resourcePath) {
		ImageDescriptor imageDescriptor = UIUtil.imageDescriptorFromPlugin(
				"org.solbevo.upnp", resourcePath);

		// A missing resource returns null so callers can try the next fallback.
		if (imageDescriptor == null) {
			return null;
		}

		Image img = imageDescriptor.createImage(false);
		img = scaleIcon(img);

		return img;
	}

	/**
	 * Gets the common device reference.
	 * 
	 * @return the device
	 */
	public ICommonDevice getDevice() {
		return device;
	}

	public RendererDeviceType getDeviceType() {
		return this.deviceType;
	}

	/**
	 * Scales icon images to our icon size.
	 * 
	 * @param icon
	 *            The original image
	 * @return The scaled image
	 */
	public static Image scaleIcon(final Image icon) {
		if (icon == null) {
			return null;
		}

		final Configuration config = Configuration.getInstance();

		double factor = config.determineCurrent().getGeneralScaleFactor();

		// The target edge is the 32-pixel default times the current scale factor, truncated. For
		// example, factor 1.5 gives 48x48, and factor 1.3 gives 41x41 because 41.6 is cut off.
		final int fWidth = (int) (ICON_WIDTH * factor);
		final int fHeight = (int) (ICON_HEIGTH * factor);

		if ((fWidth == icon.getBounds().width)
				&& (fHeight == icon.getBounds().height)) {
			return icon;
		}

		// The original image is disposed once the scaled copy exists, so callers must use only the
		// returned image. When no scaling is needed, the same instance comes back undisposed.
		Image scaled = new Image(icon.getDevice(), icon.getImageData()
				.scaledTo(fWidth, fHeight));
		icon.dispose();

		return scaled;
	}

	private DeviceIcon determineIcon() {
		Collection<DeviceIcon> listIcons = device.getDeviceIcons();

		// Null and empty icon lists both mean there is no device-supplied icon, and the
		// constructor then uses a bundled default.
		if (listIcons == null) {
			return null;
		}

		if (listIcons.isEmpty()) {
			return null;
		}

		Collection<DeviceIcon> listFilteredIcons = collectIconsOfPreferredSize(listIcons);

		if (!listFilteredIcons.isEmpty()) {
			// Use the first preferred size Icon.
			Collection<DeviceIcon> listTmp = collectIconsOfPreferredMimeType(listFilteredIcons);

			if (!listTmp.isEmpty()) {
				return listTmp.iterator().next();
			}

			// With no PNG among the size matches, this falls back to the first size match of any
			// MIME type.
			return listFilteredIcons.iterator().next();
		} else {
			// Just take the biggest icon.

			return findBiggestIcon(listIcons);
		}
	}

	/**
	 * Looks for the biggest icon in the supplied collection. An icon replaces
	 * the current candidate only if both its height and its width are greater.
	 * 
	 * @param listIcons
	 *            The collection of icons
	 * @return the biggest icon within the collection, <code>null</code> if the
	 *         collection is empty
	 */
	private DeviceIcon findBiggestIcon(final Collection<DeviceIcon> listIcons) {
		DeviceIcon iconDefBiggest = null;

		for (DeviceIcon iconDef : listIcons) {
			if (iconDefBiggest == null) {
				iconDefBiggest = iconDef;
			} else {
				// Both edges must grow. After a 32x32 candidate, a 64x16 icon is skipped, so the
				// result can depend on list order.
				if ((iconDef.getHeight() > iconDefBiggest.getHeight())
						&& (iconDef.getWidth() > iconDefBiggest.getWidth())) {
					iconDefBiggest = iconDef;
				}
			}
		}

		return iconDefBiggest;
	}

	private Collection<DeviceIcon> collectIconsOfPreferredMimeType(
			final Collection<DeviceIcon> listIcons) {

		final List<DeviceIcon> listDest = new ArrayList<DeviceIcon>();

		for (DeviceIcon iconDef : listIcons) {
			// This is an exact, case-sensitive match against "image/png".
			if (!iconDef.getMimeType().equals(ICON_MIMETYPE)) {
				continue;
			}
			listDest.add(iconDef);
		}

		return listDest;
	}

	/**
	 * Collects all icons from the supplied collection which match the preferred
	 * size (as of device scale expectations) and returns them collected in a
	 * separate collection.
	 * 
	 * @param listIcons
	 *            The collection
	 * @return The collection of all items with the preferred size
	 */
	private Collection<DeviceIcon> collectIconsOfPreferredSize(
			final Collection<DeviceIcon> listIcons) {

		final Configuration config = Configuration.getInstance();

		double factor = config.determineCurrent().getGeneralScaleFactor();

		// This uses the same size rule as scaleIcon, so an icon that passes this filter is later
		// returned by scaleIcon without rescaling.
		final int fWidth = (int) (ICON_WIDTH * factor);
		final int fHeight = (int) (ICON_HEIGTH * factor);

		final List<DeviceIcon> listDest = new LinkedList<DeviceIcon>();

		for (DeviceIcon iconDef : listIcons) {
			if (iconDef.getHeight() != fHeight) {
				continue;
			}
			if (iconDef.getWidth() != fWidth) {
				continue;
			}

			listDest.add(iconDef);
		}

		return listDest;
	}

	/**
	 * Gets the icon.
	 * 
	 * @return May be <code>null</code>
	 */
	public Image getIcon() {
		return icon;
	}

}
