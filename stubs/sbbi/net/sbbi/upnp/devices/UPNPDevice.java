/*
 * Stand-in for the SBBI UPnP library class net.sbbi.upnp.devices.UPNPDevice (in the modified library
 * this project used it implements org.solbevo.common.ICommonDevice), written from this project's
 * callers (only the members they use).
 */
package net.sbbi.upnp.devices;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sbbi.upnp.XMLUtil;
import net.sbbi.upnp.services.UPNPService;

import org.solbevo.common.DeviceIcon;
import org.solbevo.common.ICommonDevice;
import org.w3c.dom.Element;

/**
 * A device read from the <code>&lt;device&gt;</code> element of a device description, with its
 * services and embedded devices. Elements missing from the description give <code>null</code>.
 */
public class UPNPDevice implements ICommonDevice {

	private String deviceType;
	private String friendlyName;
	private String manufacturer;
	private URL manufacturerURL;
	private String modelDescription;
	private String modelName;
	private String modelNumber;
	private String modelURL;
	private String serialNumber;
	/**
	 * Set by the root device from its USN.
	 */
	protected String UDN;
	private URL presentationURL;
	private String vendorFirmware;
	private InetAddress deviceAddress;
	private final List<DeviceIcon> icons = new ArrayList<DeviceIcon>();
	private final List<UPNPService> services = new ArrayList<UPNPService>();
	private List<UPNPDevice> childDevices = null;
	/**
	 * Keyed by the qualified element name, e.g. "dlna:X_DLNADOC"; a repeated element keeps its
	 * first value.
	 */
	private final Map<String, UPnPDeviceCapability> capabilities = new HashMap<String, UPnPDeviceCapability>();

	UPNPDevice() {
	}

	/**
	 * Fills this device from its description element.
	 * 
	 * @param device the <code>&lt;device&gt;</code> element
	 * @param urlBase base for relative URLs
	 * @param address the address the device was discovered from
	 * @param vendorFirmware the SERVER header of the discovery, shared by embedded devices
	 */
	void read(Element device, URL urlBase, InetAddress address, String vendorFirmware) {
		this.deviceAddress = address;
		this.vendorFirmware = vendorFirmware;
		deviceType = XMLUtil.text(device, "deviceType");
		friendlyName = XMLUtil.text(device, "friendlyName");
		manufacturer = XMLUtil.text(device, "manufacturer");
		manufacturerURL = XMLUtil.resolve(urlBase, XMLUtil.text(device, "manufacturerURL"));
		modelDescription = XMLUtil.text(device, "modelDescription");
		modelName = XMLUtil.text(device, "modelName");
		modelNumber = XMLUtil.text(device, "modelNumber");
		modelURL = XMLUtil.text(device, "modelURL");
		serialNumber = XMLUtil.text(device, "serialNumber");
		UDN = XMLUtil.text(device, "UDN");
		presentationURL = XMLUtil.resolve(urlBase, XMLUtil.text(device, "presentationURL"));
		for (Element icon : XMLUtil.children(device, "iconList", "icon")) {
			icons.add(new DeviceIcon(XMLUtil.text(icon, "mimetype"),
					Integer.parseInt(XMLUtil.text(icon, "width")),
					Integer.parseInt(XMLUtil.text(icon, "height")),
					XMLUtil.resolve(urlBase, XMLUtil.text(icon, "url"))));
		}
		for (Element service : XMLUtil.children(device, "serviceList", "service")) {
			services.add(new UPNPService(service, urlBase, this));
		}
		for (Element embedded : XMLUtil.children(device, "deviceList", "device")) {
			UPNPDevice child = new UPNPDevice();
			child.read(embedded, urlBase, address, vendorFirmware);
			if (childDevices == null) {
				childDevices = new ArrayList<UPNPDevice>();
			}
			childDevices.add(child);
		}
		for (Element extension : XMLUtil.children(device, "*")) {
			if (extension.getLocalName().startsWith("X_")) {
				capabilities.putIfAbsent(extension.getNodeName(),
						new UPnPDeviceCapability(extension.getTextContent().trim()));
			}
		}
	}

	@Override
	public String getDeviceType() {
		return deviceType;
	}

	@Override
	public String getFriendlyName() {
		return friendlyName;
	}

	@Override
	public String getManufacturer() {
		return manufacturer;
	}

	@Override
	public URL getManufacturerURL() {
		return manufacturerURL;
	}

	@Override
	public String getModelDescription() {
		return modelDescription;
	}

	@Override
	public String getModelName() {
		return modelName;
	}

	@Override
	public String getModelNumber() {
		return modelNumber;
	}

	@Override
	public String getModelURL() {
		return modelURL;
	}

	@Override
	public String getSerialNumber() {
		return serialNumber;
	}

	@Override
	public URL getPresentationURL() {
		return presentationURL;
	}

	/**
	 * @return the SERVER header the device was discovered with, <code>null</code> if unknown
	 */
	@Override
	public String getVendorFirmware() {
		return vendorFirmware;
	}

	@Override
	public InetAddress getDeviceAddress() {
		return deviceAddress;
	}

	@Override
	public Collection<DeviceIcon> getDeviceIcons() {
		return icons;
	}

	public String getUDN() {
		return UDN;
	}

	/**
	 * @return UDN::deviceType
	 */
	public String getUSN() {
		return UDN + "::" + deviceType;
	}

	/**
	 * @return the services of this device (not of its embedded devices), never <code>null</code>
	 */
	public List<UPNPService> getServices() {
		return services;
	}

	/**
	 * @return the embedded devices, <code>null</code> if there are none
	 */
	public List<UPNPDevice> getChildDevices() {
		return childDevices;
	}

	/**
	 * @param name qualified element name, e.g. "satip:X_SATIPCAP"
	 * @return the capability or <code>null</code> if the description has no such element
	 */
	public UPnPDeviceCapability getDeviceCapability(String name) {
		return capabilities.get(name);
	}
}
