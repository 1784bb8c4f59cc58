package org.solbevo.common;

import java.net.URL;

/**
 * One icon of a device, as listed in a UPnP device description (iconList/icon).
 */
public class DeviceIcon {

	private final String mimeType;
	private final int width;
	private final int height;
	private final URL url;

	public DeviceIcon(String mimeType, int width, int height, URL url) {
		this.mimeType = mimeType;
		this.width = width;
		this.height = height;
		this.url = url;
	}

	/**
	 * @return e.g. "image/png"
	 */
	public String getMimeType() {
		return mimeType;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * @return where to load the image from
	 */
	public URL getUrl() {
		return url;
	}
}
