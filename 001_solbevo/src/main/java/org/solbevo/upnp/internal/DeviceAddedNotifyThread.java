/*
 * Delivers a fixed array of root devices to one listener on a low-priority daemon thread, calling
 * notifyUPnPDeviceAdded once per device in array order.
 */
package org.solbevo.upnp.internal;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.sbbi.upnp.devices.UPNPRootDevice;

import org.solbevo.upnp.UPNPDeviceListener;
import org.solbevo.upnp.UPnPDiscoveryManager;

public class DeviceAddedNotifyThread extends Thread {
    private static final Logger LOG = Logger.getLogger(UPnPDiscoveryManager.class
            .getName());

    private final UPNPRootDevice[] arrDevices;
    private final UPNPDeviceListener listener;

    public DeviceAddedNotifyThread(final UPNPRootDevice[] arrDevices,
            final UPNPDeviceListener listener) {
        super("Initial device list deliverer");
        setDaemon(true);
        setPriority(MIN_PRIORITY);

        this.arrDevices = arrDevices;
        this.listener = listener;
    }

    @Override
    public void run() {
        for (int i = 0; i < arrDevices.length; i++) {
            // An exception from the listener is logged as a warning to the discovery manager's
            // logger and delivery moves on to the next device, so one failing callback does not
            // stop the rest.
            try {
                this.listener.notifyUPnPDeviceAdded(arrDevices[i]);
            } catch (final Exception ex) {
                // the listener has not properly reacted
                LOG.log(Level.WARNING,
                        "Listener has not reacted properly for device event", ex);
            }
        }
    }
}
