package org.solbevo.common;

import java.net.InetAddress;
import java.net.URL;
import java.util.Collection;

/**
 * Common interface to describe devices. This should support UPnP/SSDP and Bonjour. Common attributes are 
 * extracted from their implementation specific device descriptions, hence the generalisation into this interface.
 * As UPnP is full of optional elements, as well as Bonjour devices only announce a subset of what they desribe in their
 * detailed description, we try to make as much as possible optional. If a device does NOT implement it, don't expect
 * some sane value, just treat it as NULL. In real (calling) life, if particular optional values are needed for proper
 * operation of the device, then sure .... all bets are off
 * 
 */
public interface ICommonDevice {
    
    /**
     * Getter.
     * @return The friendly name of the device or <code>""</code> if NONE is configured
     */
    String getFriendlyName();

    /**
     * Getter.
     * @return The name of the device model or <code>""</code> if NONE is configured
     */
    String getModelName();
    
    /**
     * Getter.
     * @return The model number or <code>""</code> if NONE is configured
     */
    String getModelNumber();

    /**
     * Getter.
     * @return The model URL or <code>""</code> if NONE is configured
     */
    String getModelURL();

    /**
     * Getter.
     * @return The serial number or <code>""</code> if NONE is configured
     */
    String getSerialNumber();

    /**
     * Getter.
     * @return The model description or <code>""</code> if NONE is configured
     */
    String getModelDescription();

    /**
     * Getter.
     * @return The manufacturer of the device or <code>""</code> if NONE is configured
     */
    String getManufacturer();

    /**
     * Getter.
     * Vendor firmware is not an official UPnP function. It's useful though to know the 
     * firmware version - for upgrade purposes, vendor specific extensions...
     * Hence, we've an optional/vendor specific attribute here. 
     * @return The vendor specific firmware version or <code>""</code> if NONE is configured or not
     * supported
     */
    String getVendorFirmware();
    
    /**
     * Getter.
     * @return The manufacturer's URL or <code>null</code> if NONE is configured
     */
    URL getManufacturerURL();

    /**
     * Getter.
     * @return The presentation URL of the device or <code>null</code> if NONE is configured. If supported, it should contain
     *         a URL for a web site. It should not contain a SOAP URL. 
     */
    URL getPresentationURL();

    /**
     * Getter for UPnP unsupported tuner device type - either SSDP device description attribute<br>
     * upnp:urn:ses-com:device:SatIPServer:1<br> or from Bonjour service type extensions:<br> #S1=xx<br>#CID=yy<br>#ST=zc
     * @return Device type or <code>""</code> if not supported.
     */
    String getDeviceType();
    
    /**
     * Get this device's IP address
     * @return {@link InetAddress} describing the device's IP address
     */
    public InetAddress getDeviceAddress();
    
    /**
     * Get Icons for this device. Bonjour devices won't return any Icons, while SSDP has an optional section
     * with the icons (several) for the device. Use that as a pure optional nicety. Don't rely on it.
     * @return Collection with {@link DeviceIcon} for given device. Never <code>null</code>, may be empty
     */
    Collection<DeviceIcon> getDeviceIcons();
}
