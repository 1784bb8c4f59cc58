package org.solbevo.upnp;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sbbi.upnp.devices.UPNPRootDevice;

/**
 * Using a few additional HTTP requests this thread is used to ensure the given UPnP devices still are existent.
 * 
 *
 */
class AliveCheckerThread extends Thread {
    private static final Logger LOG = Logger.getLogger(UPnPDiscoveryManager.class.getName());
    /**
     * Milliseconds to connect to and to wait for the reply of a device; a device that keeps silent
     * counts as unreachable.
     */
    private static final int CHECK_TIMEOUT = 10000;
    
    /**
     * Storage object: Characteristics are managed in order to check validity of a registered UPnP device.
     */
    static class AliveStatus {
        /**
         * Timestamp in UTC milliseconds (<code>System.currentTimeMillis</code>)
         */
        public long timeAliveLast = 0;
        /**
         * Corresponding timeslot to the last entry in order to validate the incoming.
         * In milliseconds.
         */
        public long timeExpectedInterval = 0;
        /**
         * Set after one failed check. A device is removed only if a later check also fails and its
         * interval has passed.
         */
        public boolean alreadyMarked = false;
    };
    /**
     * Control helper: Rollback to main should be immediately done.
     */
    private volatile boolean stop = false;
    /**
     * Registry to access the rootdevices.
     */
    private final UPnPDiscoveryManager manager;
    /**
     * Additional management of the found UPnP modules by unique ID of that device.
     */
    private final HashMap<String, AliveStatus> mapUsnAliveStatus = new HashMap<String, AliveStatus>();

    /**
     * Constructor needing and storing a corresponding <code>UPnPDiscoveryManager</code> to
     * immediately notify.
     * @param manager <code>UPnPDiscoveryManager</code> vs null pointer neccessary.
     */
    public AliveCheckerThread(UPnPDiscoveryManager manager) {
        super("Check alive messages");
        this.manager = manager;
        setDaemon(true);
        setPriority(Thread.MIN_PRIORITY);
    }
    
    @Override
    public void run() {
        while (!stop) {
            try {
                // A check round runs about every 10 s; an interrupt just starts it earlier.
                Thread.sleep(10000);
            } catch (InterruptedException _ignore) {}
            // The copy lets the HTTP checks run without holding the map lock. The AliveStatus
            // objects are shared with the map, so mark changes persist.
            HashMap<String, AliveStatus> mapClone = null;
            synchronized (mapUsnAliveStatus) {
                @SuppressWarnings("unchecked")
                HashMap<String, AliveStatus> clonedTmp = (HashMap<String, AliveStatus>) mapUsnAliveStatus.clone();
                mapClone = clonedTmp;
            }
            Iterator<String> itUsns = mapClone.keySet().iterator();
            while (itUsns.hasNext()) {
                String usn = itUsns.next();
                AliveStatus status = mapClone.get(usn);
                UPNPRootDevice device = manager.getDicoveredDevice(usn);
                // Entries of unregistered devices stay in the map until notifyRootDeviceRemoved.
                if (device == null) {
                    continue;
                }
                /*
                 * Marking procedure to enable feedback to UI: an unreachable device is first marked,
                 * and only removed if it stays unreachable beyond its expected interval.
                 */
                if (!status.alreadyMarked) {
                    if (isDeviceAccessible(device)) {
                        continue;
                    }
                    deliverExpirationStart(device, status);
                } else {
                    if (isDeviceAccessible(device)) {
                          deliverExpirationEnd(device, status);
                          continue;
                    }
                    long lastTouch = status.timeAliveLast;
                    long interval = status.timeExpectedInterval;
                    // A max-age of 0 or 1 gives under 2 s and falls back to 180 s. Example:
                    // max-age 1800 means removal no earlier than 1 800 000 ms after the last
                    // announcement.
                    if (interval < 2000) {
                        interval = 180000L;
                    }
                    long timeCurrent = System.currentTimeMillis();
                    if (timeCurrent - lastTouch > interval) {
                        // removing the root device.
                        manager.removeRootDevice(new NotifyDeviceEvent(device.getDeviceAddress(), usn, null,
                                null, null, null));
                    }
                }
            }
        }
    }

    /**
     * Reachable means the description URL opens within the check timeout; the stream is closed
     * without reading. A missing URL counts as unreachable.
     */
    private boolean isDeviceAccessible(UPNPRootDevice device) {
        URL urlDevice = device.getDeviceDefLoc();
        if (urlDevice == null) {
            return false;
        }
        InputStream is = null;
        try {
            URLConnection connection = urlDevice.openConnection();
            connection.setConnectTimeout(CHECK_TIMEOUT);
            connection.setReadTimeout(CHECK_TIMEOUT);
            is = connection.getInputStream();
        } catch (Exception _ex) {
            return false;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ignore) {}
        }
        return true;
    }

    private void deliverExpirationStart(
            UPNPRootDevice device,
            AliveStatus status) {
        status.alreadyMarked = true;
        if (LOG.isLoggable(Level.INFO)) {
            LOG.log(Level.INFO, "mark for expiration: " + device.getUSN());
        }
        manager.fireDeviceStateChangeNotification(device, UPnPRootDeviceStateChange.EXPIRATION_BEGIN);
    }

    private void deliverExpirationEnd(
            UPNPRootDevice device,
            AliveStatus status) {
        status.alreadyMarked = false;
        if (LOG.isLoggable(Level.INFO)) {
            LOG.log(Level.INFO, "cancel expiration: " + device.getUSN());
        }
        manager.fireDeviceStateChangeNotification(device, UPnPRootDeviceStateChange.EXPIRATION_END);
    }

    
    /**
     * Max-age is in seconds, e.g. "1800" becomes 1 800 000 ms. A null or non-numeric value throws
     * NumberFormatException after the timestamp was already refreshed. A refresh does not clear
     * alreadyMarked.
     */
    public void notifyRootDeviceAlive(NotifyDeviceEvent event) {
        String usn = event.getUsn();
        synchronized (mapUsnAliveStatus) {
            AliveStatus status = mapUsnAliveStatus.get(usn);
            if (status == null) {
                status = new AliveStatus();
                mapUsnAliveStatus.put(usn, status);
            }
            status.timeAliveLast = System.currentTimeMillis();
            status.timeExpectedInterval = Integer.parseInt(event.getMaxAge()) * 1000l;
        }
    }

    public void notifyRootDeviceRemoved(NotifyDeviceEvent event) {
        synchronized (mapUsnAliveStatus) {
            mapUsnAliveStatus.remove(event.getUsn());
        }
    }

    /**
     * Requests the <code>run</code> method to stop working.
     */
    public void stopWorking() {
        stop = true;
    }
}
