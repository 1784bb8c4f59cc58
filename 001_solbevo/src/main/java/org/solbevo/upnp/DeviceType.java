package org.solbevo.upnp;

/**
 * This enumeration is a collection of fixed device type identifiers which are in use by eezUPnP.<br />
 * Note: There may be more known and unknown definitions.
 * 
 *
 */
public enum DeviceType {
    /**
     * UPnP identifier urn:schemas-upnp-org:device:MediaRenderer, without version.
     */
    MEDIA_RENDERER("urn:schemas-upnp-org:device:MediaRenderer"),
    /**
     * UPnP identifier urn:schemas-upnp-org:device:MediaServer, without version.
     */
    MEDIA_SERVER("urn:schemas-upnp-org:device:MediaServer"),
    /**
     * UPnP identifier urn:schemas-upnp-org:device:Printer, without version.
     */
    PRINTER("urn:schemas-upnp-org:device:Printer"),
    /**
     * UPnP identifier urn:ses-com:device:SatIPServer, without version.
     */
    SATIP_SERVER("urn:ses-com:device:SatIPServer");
    
    /**
     * Identifier for that device type, without the version.
     */
    private final String identifier;
    
    private DeviceType(String identiferDevice) {
        identifier = identiferDevice;
    }
    
    /**
     * The identifier has no version suffix, so a full type such as
     * "urn:schemas-upnp-org:device:MediaRenderer:1" must be matched by prefix.
     */
    public String getIdentifier() {
        return identifier;
    }
}
