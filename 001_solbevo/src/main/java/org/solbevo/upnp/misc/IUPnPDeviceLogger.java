package org.solbevo.upnp.misc;

import net.sbbi.upnp.devices.UPNPRootDevice;

/** The object which implements this interface
 * should provide the possibility to
 * save or show or deliver a UPnP device.
 */
public interface IUPnPDeviceLogger {


    /**
     * Receives a root device from the sbbi UPnP library.
     */
    void logUPnPDevice(UPNPRootDevice device);
}
