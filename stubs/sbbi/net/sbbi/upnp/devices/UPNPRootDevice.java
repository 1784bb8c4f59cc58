/*
 * Stand-in for the SBBI UPnP library class net.sbbi.upnp.devices.UPNPRootDevice, written from this
 * project's callers (only the members they use).
 */
package net.sbbi.upnp.devices;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.sbbi.upnp.XMLUtil;

import org.apache.commons.jxpath.JXPathException;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A root device: loads (HTTP GET) and parses its device description at construction. The SCPDs of
 * its services are loaded on first use.
 */
public class UPNPRootDevice extends UPNPDevice {

	private final URL deviceDefLoc;
	private final String deviceDefLocData;
	private final URL URLBase;
	private final String USN;

	/**
	 * @param from the address the device was discovered from
	 * @param deviceDefLoc location of the device description
	 * @param maxAge the announced max-age; not kept, the project checks liveness itself
	 * @param vendorFirmware the SERVER header of the discovery, may be <code>null</code>
	 * @param usn the root USN, e.g. "uuid:...::upnp:rootdevice"
	 * @param udn the UDN, the USN up to "::"
	 * @throws IOException if the description cannot be loaded
	 * @throws JXPathException if the description cannot be evaluated (no XML, no device element),
	 *             which makes the caller ignore the USN from then on
	 */
	public UPNPRootDevice(InetAddress from, URL deviceDefLoc, String maxAge, String vendorFirmware,
			String usn, String udn) throws IOException {
		this.deviceDefLoc = deviceDefLoc;
		this.USN = usn;
		byte[] data = XMLUtil.fetch(deviceDefLoc);
		deviceDefLocData = new String(data, StandardCharsets.UTF_8);
		Element root;
		try {
			root = XMLUtil.parse(data).getDocumentElement();
		} catch (SAXException ex) {
			throw new JXPathException("Device description at " + deviceDefLoc + " is no XML", ex);
		}
		Element device = XMLUtil.child(root, "device");
		if (device == null) {
			throw new JXPathException("Device description at " + deviceDefLoc + " has no device element");
		}
		String base = XMLUtil.text(root, "URLBase");
		URLBase = base == null || base.isEmpty() ? deviceDefLoc : new URL(base);
		read(device, URLBase, from, vendorFirmware);
		UDN = udn;
	}

	/**
	 * @return location of the device description
	 */
	public URL getDeviceDefLoc() {
		return deviceDefLoc;
	}

	/**
	 * @return the device description as loaded
	 */
	public String getDeviceDefLocData() {
		return deviceDefLocData;
	}

	/**
	 * @return the description's URLBase, or the description location if it has none
	 */
	public URL getURLBase() {
		return URLBase;
	}

	/**
	 * @return the root USN given at construction
	 */
	@Override
	public String getUSN() {
		return USN;
	}
}
