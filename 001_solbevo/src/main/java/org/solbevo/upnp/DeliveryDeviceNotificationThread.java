/*
 * Queues device-arrival and device-removal events posted from other threads and handles them on
 * this single low-priority daemon thread, which builds UPNPRootDevice objects, registers them with
 * the UPnPDiscoveryManager and fires CREATE notifications. Each notify method appends to its own
 * list under that list's monitor and then wakes the loop through lock. Each pass drains creation
 * events before removal events and waits only when both lists are empty and stop is unset. That
 * check runs inside lock, so a wake-up posted between draining and waiting is not lost. A USN
 * whose description fails with JXPathException is ignored from then on.
 */
package org.solbevo.upnp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sbbi.upnp.devices.UPNPRootDevice;

import org.apache.commons.jxpath.JXPathException;

/**
 * This thread arbitrarely notifies about occurrence of new deviced being considered
 * as the root device discovered and built by eezUPnP. It only reacts on a <code>NotifyDeviceEvent</code>.
 * 
 *
 */
class DeliveryDeviceNotificationThread extends Thread {
    /**
     * Shares the discovery manager's logger, so its level settings govern these messages too.
     */
    private static final Logger LOG = UPnPDiscoveryManager.LOG;
    /**
     * Storage medium for the creation events.
     */
    private final ArrayList<NotifyDeviceEvent> listUnprocessedCreationEvents =
        new ArrayList<NotifyDeviceEvent>();
    /**
     * Storage medium for the device removal events.
     */
    private final ArrayList<NotifyDeviceEvent> listUnprocessedRemovingEvents =
        new ArrayList<NotifyDeviceEvent>();
    /**
     * Synchronization object.
     */
    private final Object lock = new Object();
    
    /**
     * Set by stopWorking and rechecked inside lock before waiting, so a stop request made between
     * passes is not slept through.
     */
    private boolean stop = false;
    /**
     * Registry of the discovered root devices.
     */
    private final UPnPDiscoveryManager manager;

    public DeliveryDeviceNotificationThread(UPnPDiscoveryManager manager) {
        super("DeliveryDeviceNotificationThread(UPnP)");
        setDaemon(true);
        setPriority(Thread.MIN_PRIORITY);
        this.manager = manager;
    }

    @Override
    public void run() {
        while (!stop) {
            processCreationEvents();
            processRemoveEvents();
            synchronized (lock) {
                if (!stop &&
                    listUnprocessedCreationEvents.isEmpty() &&
                    listUnprocessedRemovingEvents.isEmpty()
                    ) {
                    try {
                        lock.wait();
                    } catch (InterruptedException succeeded) {
                        // OK we are already heading for next loop
                    }
                }
            }
        }
    }

    public void notifyRootDeviceDetected(NotifyDeviceEvent event) {
        if (event == null) {
            return;
        }
        synchronized (listUnprocessedCreationEvents) {
            for (NotifyDeviceEvent aee: listUnprocessedCreationEvents) {
                // Deduplication covers only events still queued. Once drained, the same USN can be
                // queued again, and processCreationEvent then drops it through
                // alreadyRegisteredOrIgnored.
                if (aee.getUsn().equals(event.getUsn())) {
                    return;
                }
            }
            listUnprocessedCreationEvents.add(event);
        }
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public void notifyRootDeviceGone(NotifyDeviceEvent event) {
        if (event == null) {
            return;
        }
        synchronized (listUnprocessedRemovingEvents) {
            // Removal events are not deduplicated; repeated ones are all passed to
            // removeRootDevice.
            listUnprocessedRemovingEvents.add(event);
        }
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    private void processCreationEvents() {
        List<NotifyDeviceEvent> listLocalCopy = null;
        
        synchronized (listUnprocessedCreationEvents) {
            // The list is copied and cleared under its monitor, so producers are not blocked while
            // the copied events are processed outside the lock.
            listLocalCopy = new ArrayList<NotifyDeviceEvent>(listUnprocessedCreationEvents);
            listUnprocessedCreationEvents.clear();
        }
        for (NotifyDeviceEvent event: listLocalCopy) {
            processCreationEvent(event);
        }
    }

    private void processCreationEvent(NotifyDeviceEvent event) {
        String usn = event.getUsn();
        if (manager.alreadyRegisteredOrIgnored(event.getUsn())) {
            return;
        }
        try {
            UPNPRootDevice device = new UPNPRootDevice(
                    event.getFrom(),
                    event.getLocation(),
                    event.getMaxAge(),
                    event.getVendorInformation(),
                    usn,
                    event.getUdn()
                    );
            // The device is logged before registration, so it is logged even when addRootDevice
            // reports it as already known.
            Activator.logDevice(device);
            boolean firstSeenDevice = manager.addRootDevice(device);
            // false means another registration for this device won the race, so no second CREATE
            // notification is fired.
            if (!firstSeenDevice) {
                return;
            }
            if (LOG.isLoggable(Level.INFO)) {
                LOG.log(
                        Level.INFO,
                        "Create UPnP device usn=" + usn +
                        ", udn=" + event.getUdn() +
                        ", nt=" + event.getNt() +
                        ", location=" + event.getLocation() +
                        ", vendor=" + event.getVendorInformation()
                        );
            }
            manager.fireDeviceStateChangeNotification(device, UPnPRootDeviceStateChange.CREATE);
        }  catch (JXPathException _ex) {
            // the device description could not be evaluated: ignore this USN from now on
            if (LOG.isLoggable(Level.WARNING)) {
                LOG.log(Level.WARNING, usn + " from location " + event.getLocation() + " (" + usn +
                        ")... Ignored :-(", _ex);
            }
            // JXPathException marks the USN as ignored permanently. Any other exception is only
            // logged below, so a later announcement of the same USN is tried again.
            manager.addToIgnoredUSNs(usn);
        } catch (Exception _ex) {
            if (LOG.isLoggable(Level.INFO)) {
                LOG.log(
                        Level.INFO,
                        "Problem to setup connection from location " + event.getLocation() +
                        " seems to be a uncompliant device... Ignored :-(",
                        _ex
                        );
            }
        }
    }

    private void processRemoveEvents() {
        List<NotifyDeviceEvent> listLocalCopy = null;
        
        synchronized (listUnprocessedRemovingEvents) {
            listLocalCopy = new ArrayList<NotifyDeviceEvent>(listUnprocessedRemovingEvents);
            listUnprocessedRemovingEvents.clear();
        }
        for (NotifyDeviceEvent event: listLocalCopy) {
            // All removal bookkeeping, including the matching notifications, is left to the
            // manager.
            manager.removeRootDevice(event);
        }
    }

    public void stopWorking() {
        // Events still queued when the loop next checks stop are not processed.
        stop = true;
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
