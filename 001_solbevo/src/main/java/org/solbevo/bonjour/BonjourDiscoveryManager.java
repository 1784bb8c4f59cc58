package org.solbevo.bonjour;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;

import org.solbevo.upnp.UPnPUtil;

/**
 * Process-wide singleton. It runs one JmDNS instance per local network address, subscribes to RAOP
 * and AirPlay services as their types appear, and passes resolved and removed devices on to
 * registered listeners.
 */
public final class BonjourDiscoveryManager {
    static final Logger LOG = Logger.getLogger(BonjourDiscoveryManager.class.getName());

    private static final List<BonjourServiceType> OBSERVED_SERVICE_TYPES = Arrays.asList(BonjourServiceType.RAOP, BonjourServiceType.AirPlay);
    private static BonjourDiscoveryManager instance = null;
    /**
     * Guards the singleton reference and the listener list. Listener callbacks run while it is
     * held.
     */
    private static Object LOCK = new Object();

    /**
     * One entry per address where JmDNS creation succeeded; failing addresses are logged and
     * skipped.
     */
    private final List<JmDNS> jmdnsList = new ArrayList<>(10);
    /** Set by cleanup(); guarded by jmdnsList. */
    private boolean closed = false;
    /** Set once start() has launched initialize(); guarded by LOCK. */
    private boolean started = false;

    private final AirPlayServiceTypeListener serviceTypeListener = new AirPlayServiceTypeListener();
    /**
     * Types already examined per JmDNS instance, observed or not, so each instance gets its own
     * listener. Guarded by its own monitor.
     */
    private final Map<JmDNS, Set<String>> mapKnownServiceTypesPerDns = new IdentityHashMap<>();

    private final List<IBonjourDeviceListener> listListeners = new ArrayList<>();
    private final DeliveryDeviceNotificationThread delivererDeviceEvents = new DeliveryDeviceNotificationThread(this);

    private BonjourDiscoveryManager() {
    }

    /**
     * Initialize the discovery.
     */
    protected void initialize() {
        delivererDeviceEvents.start();

        final List<InetAddress> listServerAdressesAll = UPnPUtil.determineNetworkAddresses();
        for (InetAddress address : listServerAdressesAll) {
            try {
                final JmDNS jmdns = JmDNS.create(address);
                synchronized (jmdnsList) {
                    if (closed) {
                        jmdns.close();
                        break;
                    }
                    jmdns.addServiceTypeListener(serviceTypeListener);
                    jmdnsList.add(jmdns);
                }
            } catch (IOException ex) {
                LOG.log(Level.WARNING, "Problem initializing mDNS service listener for address " + address, ex);
            }
        }
    }

    /**
     * Clean up the allocated resources.
     */
    protected void cleanup() {
        synchronized (jmdnsList) {
            closed = true;
            try {
                for (JmDNS jmdns : jmdnsList) {
                    jmdns.close();
                }
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Couldn't cleanup JmDNS resource", e);
            }
        }
        delivererDeviceEvents.stopWorking();
    }

    /**
     * Called by a service type listener based on a newly detected type of service at provided JmDNS,
     * e.g. RAOP, AirPlay, etc.
     * In case the appropriate listener on JmDNS isn't established then do it now.
     * This is done once per service type and JmDNS instance.
     *
     * @param jmdns the JmDNS instance that detected the service type
     * @param serviceType a new detected type of service
     */
    private void notifyServiceTypeDetected(final JmDNS jmdns, final String serviceType) {
        synchronized (mapKnownServiceTypesPerDns) {
            Set<String> knownTypes = mapKnownServiceTypesPerDns.get(jmdns);
            if (knownTypes == null) {
                knownTypes = new HashSet<>();
                mapKnownServiceTypesPerDns.put(jmdns, knownTypes);
            }
            if (!knownTypes.add(serviceType)) {
                // listener was already established
                return;
            }
        }

        // detect the service type
        BonjourServiceType detectedServiceType = null;
        // Identifiers are compared exactly, for example "_raop._tcp.local.". They are distinct, so
        // at most one matches.
        for (BonjourServiceType st : OBSERVED_SERVICE_TYPES) {
            if (!st.getServiceTypeIdentifier().equals(serviceType)) {
                continue;
            }
            detectedServiceType = st;
        }

        if (detectedServiceType == null) {
            // service type is not observed
            return;
        }

        // establish a listener for this service type
        LOG.log(Level.FINE, "Bonjour '" + detectedServiceType.getServiceTypeTitle() + "' detected, start observation...");
        jmdns.addServiceListener(serviceType, new AirPlayServiceListener(detectedServiceType));
    }

    /**
     * Runs under LOCK, so a slow listener delays registration and other notifications. An
     * exception from one listener is logged and the remaining listeners are still notified.
     */
    protected void fireServiceStateChanged(final BonjourDevice device, final BonjourDeviceStateChange state) {
        synchronized (LOCK) {
            for (IBonjourDeviceListener listener : listListeners) {
                try {
                    switch (state) {
                        case CREATE:
                            listener.notifyBonjourDeviceAdded(device);
                            break;
                        case REMOVE:
                            listener.notifyBonjourDeviceRemoved(device);
                            break;
                        default:
                            // do nothing ...
                            break;
                    }
                } catch (Exception ex) {
                    LOG.log(Level.WARNING, "Listener for Bonjour device has a problem " + state, ex);
                }
            }
        }
    }

    /**
     * Creates the instance lazily without calling initialize().
     */
    private static BonjourDiscoveryManager getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new BonjourDiscoveryManager();
            }
            return instance;
        }
    }

    /**
     * Start the Bonjour discovery for networks.
     * The discovery is done in the background and won't block this call.
     * Repeated calls of this method will be ignored as long as there wasn't a call to the
     * {@link #stop()} method.
     *
     * @throws Exception in case the start-up routine fails
     */
    public static void start() throws Exception {
        final BonjourDiscoveryManager manager;
        synchronized (LOCK) {
            manager = getInstance();
            if (manager.started) {
                // service is already started
                return;
            }
            manager.started = true;
        }
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                manager.initialize();
            }
        };

        // JmDNS creation for every address runs on this thread, so the caller does not wait for
        // it.
        Thread starter = new Thread(runner);
        starter.start();
    }

    /**
     * Stops the Bonjour discovery.
     */
    public static void stop() {
        synchronized (LOCK) {
            if (instance == null) {
                // already stopped
                return;
            }
            // Runs under LOCK, so listener registration waits until cleanup has finished.
            instance.cleanup();
            instance = null;
        }
    }

    /**
     * Allows the registration of a Bonjour device listener.
     * The listener receives all already known Bonjour devices.
     *
     * @param listener a new listener
     */
    public static void addDeviceListener(final IBonjourDeviceListener listener) {
        // Duplicate registrations are ignored, but known devices are replayed to the listener on
        // every call.
        synchronized (LOCK) {
            if (!getInstance().listListeners.contains(listener)) {
                getInstance().listListeners.add(listener);
            }

            // notify all currently known devices list
            for (BonjourDevice device : getInstance().delivererDeviceEvents.getKnownDevices()) {
                try {
                    listener.notifyBonjourDeviceAdded(device);
                } catch (RuntimeException e) {
                    LOG.log(Level.WARNING, "Listener for Bonjour device has a problem", e);
                }
            }
        }
    }

    /**
     * Allows to remove a Bonjour device listener.
     *
     * @param listener the listener to remove
     */
    public static void removeDeviceListener(final IBonjourDeviceListener listener) {
        synchronized (LOCK) {
            getInstance().listListeners.remove(listener);
        }
    }

    /**
     * Listener for the different types of AirPlay and RAOP servers in a network.
     */
    private class AirPlayServiceTypeListener implements ServiceTypeListener {

        @Override
        public void serviceTypeAdded(final ServiceEvent event) {
           // Called for every service type on the network; filtering to observed types happens in
           // notifyServiceTypeDetected.
           notifyServiceTypeDetected(event.getDNS(), event.getType());
        }

        @Override
        public void subTypeForServiceTypeAdded(final ServiceEvent event) {
            // currently ignored
        }

    }

    /**
     * Listener for resolved and removed devices of a certain AirPlay and RAOP server types.
     * Such events are further propagated for sending to its registered listeners.
     */
    private class AirPlayServiceListener implements ServiceListener {
        private final BonjourServiceType serviceType;

        AirPlayServiceListener(final BonjourServiceType serviceType) {
            this.serviceType = serviceType;
        }

        @Override
        public void serviceAdded(final ServiceEvent event) {
            // devices are handled once resolved: JmDNS resolves SRV/TXT/address only on request
            event.getDNS().requestServiceInfo(event.getType(), event.getName());
        }

        @Override
        public void serviceResolved(final ServiceEvent event) {
            delivererDeviceEvents.notifyServiceResolved(serviceType, event);
        }

        @Override
        public void serviceRemoved(final ServiceEvent event) {
            delivererDeviceEvents.notifyServiceRemoved(serviceType, event);
        }

    }
}
