package org.solbevo.upnp;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sbbi.upnp.DiscoveryEventHandler;
import net.sbbi.upnp.DiscoveryResultsHandler;
import net.sbbi.upnp.devices.UPNPRootDevice;

import org.solbevo.upnp.internal.DeviceAddedNotifyThread;
import org.solbevo.upnp.internal.RefreshThread;

/**
 * Process-wide singleton. The lock on mapRootDevices guards both the root device map and
 * setIgnoredUSNs, so any code touching either must hold that lock.
 */
public final class UPnPDiscoveryManager {

	/**
	 * The (IP) time-to-live (TTL) parameter for determining between what scopes
	 * a device can be detected/discovered from. 1 means only the local subnet.
	 * 2 means one subnet away and so on. [0, 255]
	 */
	public static final int TTL = 2;
	/* package */
	static final Logger LOG = Logger
			.getLogger(UPnPDiscoveryManager.class.getName());

	/**
	 * The one instance of this class.
	 */
	private static volatile UPnPDiscoveryManager instance = null;

	/**
	 * Set once initialize() has run on this instance. Guarded by the class lock.
	 */
	private boolean initialized = false;

	/**
	 * An ssdp:alive NOTIFY does two jobs. It refreshes a device that is already registered, and it
	 * is also passed on as a detection so that unknown devices get picked up.
	 */
	private final DiscoveryEventHandler handlerDiscoveryEvent = new DiscoveryEventHandler() {
		@Override
		public void eventSSDPAlive(final InetAddress host, final String usn,
				final String udn, final String service, final String maxAge,
				final URL location) {
			final NotifyDeviceEvent event = new NotifyDeviceEvent(host, usn,
					udn, service, maxAge, location, null);
			notifyRootDeviceAlive(event);
			delivererDeviceEvents.notifyRootDeviceDetected(event);
		}

		@Override
		public void eventSSDPByeBye(final InetAddress host, final String usn,
				final String udn, final String service) {
			// A byebye carries no max-age or location, so both are passed as null.
			delivererDeviceEvents.notifyRootDeviceGone(new NotifyDeviceEvent(
					host, usn, udn, service, null, null));
		}
	};

	private final DiscoveryResultsHandler handlerDiscoveryResult = new DiscoveryResultsHandler() {
		@Override
		public void discoveredDevice(final InetAddress from, final String usn,
				final String udn, final String service, final String maxAge,
				final URL descUrl, final String osName) {
			delivererDeviceEvents
					.notifyRootDeviceDetected(new NotifyDeviceEvent(from, usn,
							udn, service, maxAge, descUrl, osName));
		}
	};

	/**
	 * Daemon thread that if some devices are given up, all running others
	 * devices are rediscovered.
	 */
	private final RefreshThread refresher = new RefreshThread();

	/**
	 * Daemon thread that will <i>instantaneously</i> deliver a new root device
	 * to listeners when detected.
	 */
	private final DeliveryDeviceNotificationThread delivererDeviceEvents;
	/**
	 * Daemon thread that listens to alive events/notifications to see when
	 * (registered/previously) known root devices go offline.
	 */
	private final AliveCheckerThread aliveThread;

	/**
	 * Key is a USN, e.g. uuid:33337777-8888-1999-1234-123456789abc::upnp:rootdevice
	 */
	private final Map<String, UPNPRootDevice> mapRootDevices = new HashMap<String, UPNPRootDevice>();

	/**
	 * Set of root USNs that will be ignored (by consumers), behaving as if they
	 * don't exist.
	 */
	private final Set<String> setIgnoredUSNs = new HashSet<String>();

	/**
	 * The listeners (consumers) for root device addition- /removal events.
	 */
	private final List<UPNPDeviceListener> listListeners = new ArrayList<UPNPDeviceListener>();

	/**
	 * The threads are only created here. They do not run until initialize() starts them.
	 */
	private UPnPDiscoveryManager() {
		delivererDeviceEvents = new DeliveryDeviceNotificationThread(this);
		aliveThread = new AliveCheckerThread(this);
	}

	/**
	 * Initializes the necessary thread(s).
	 * 
	 * @throws Exception
	 */
	protected void initialize() throws Exception {
		UPnPDiscoveryAdvertisement.registerEventHandler(handlerDiscoveryEvent);
		// Only search results for the "upnp:rootdevice" target reach the results handler.
		UPnPDiscoveryListener.registerResultsHandler(handlerDiscoveryResult,
				"upnp:rootdevice");

		delivererDeviceEvents.start();
		refresher.start();
		aliveThread.start();
	}

	protected void cleanup() {
		// since these daemon threads are running pretty much infinitely
		// we need to explicitly stop them for them NOT TO PERPETUALLY leak
		aliveThread.stopWorking();
		refresher.stopWorking();
		delivererDeviceEvents.stopWorking();

		UPnPDiscoveryAdvertisement.unRegisterEventHandler(handlerDiscoveryEvent);
		UPnPDiscoveryListener.unRegisterResultsHandler(handlerDiscoveryResult,
				"upnp:rootdevice");

		// Listeners are kept. Only the known devices are dropped.
		synchronized (mapRootDevices) {
			mapRootDevices.clear();
		}
	}

	/**
	 * The instance is created lazily on first use, either by start() or by any of the static
	 * accessors.
	 */
	private static UPnPDiscoveryManager getInstance() {
		UPnPDiscoveryManager manager = instance;
		if (manager == null) {
			synchronized (UPnPDiscoveryManager.class) {
				if (instance == null) {
					instance = new UPnPDiscoveryManager();
				}
				manager = instance;
			}
		}
		return manager;
	}

	static synchronized void start() throws Exception {
		// Returns at once if the current instance is already initialized.
		final UPnPDiscoveryManager manager = getInstance();
		if (manager.initialized) {
			return;
		}
		manager.initialize();
		manager.initialized = true;
	}

	static synchronized void stop() {
		if (instance == null) {
			return;
		}
		final UPnPDiscoveryManager old = instance;
		old.cleanup();
		// The stopped threads cannot be started again, so a fresh instance takes over the
		// listeners and ignored USNs for a later start().
		final UPnPDiscoveryManager fresh = new UPnPDiscoveryManager();
		synchronized (old.listListeners) {
			synchronized (old.mapRootDevices) {
				fresh.listListeners.addAll(old.listListeners);
				fresh.setIgnoredUSNs.addAll(old.setIgnoredUSNs);
			}
			instance = fresh;
		}
	}

	/**
	 * Tells whether the USN is already registered, ignored or not a root
	 * device USN.
	 * 
	 * @param usn
	 * @return
	 */
	boolean alreadyRegisteredOrIgnored(final String usn) {
		synchronized (mapRootDevices) {
			if (mapRootDevices.containsKey(usn)) {
				return true;
			}
			if (setIgnoredUSNs.contains(usn)) {
				return true;
			}
			// A USN that is not a root USN also reports true, so callers skip it just like a known
			// or ignored one.
			if (!isRootDeviceUsn(usn)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 
	 * Semantics: <code>"uuid:someuniqueIdOfTheDevice::upnp:rootdevice"</code>
	 * 
	 * @see #addRootDevice(UPNPRootDevice)
	 * @param usn
	 *            e.g. <code>"uuid:33333777-8888-1999--1234-123456789abc::upnp:rootdevice"</code>
	 * @return {@code true} if USN is from a root device.
	 */
	private static boolean isRootDeviceUsn(final String usn) {
		// Examples: "uuid:abc::upnp:rootdevice" gives index 8, which is accepted.
		// "::upnp:rootdevice" gives 0 and a USN without the suffix gives -1; both are rejected.
		// Accepting requires at least five characters before "::", i.e. room for a "uuid:" prefix.
		final int index = usn.indexOf("::" + "upnp:rootdevice");
		if (index > 4) {
			return true;
		}
		return false;
	}

	/**
	 * Passes an alive notification of a known root device on to the alive
	 * checker thread.
	 * 
	 * @param event
	 *            typically from a multicasted NOTIFY ssdp:alive.
	 */
	private void notifyRootDeviceAlive(final NotifyDeviceEvent event) {
		// we are only interested in ROOT devices
		// (uuid:...UniqueIdOfRootDevice::upnp:rootdevice)
		final String usn = event.getUsn();
		if (!isRootDeviceUsn(usn)) {
			return;
		}

		UPNPRootDevice device = null;

		// Only devices already in the map are forwarded to the alive checker.
		synchronized (mapRootDevices) {
			device = mapRootDevices.get(usn);
		}

		// If we have no root device, we simply skip processing it.
		if (device == null) {
			return;
		}
		// the alive event might have the same USN but come from another
		// location than our registered root device
		if (!device.getDeviceDefLoc().equals(event.getLocation())) {
			return;
		}

		aliveThread.notifyRootDeviceAlive(event);
	}

	/**
	 * Removes previously registered <code>UPNPRootDevice</code>. Also
	 * deregisters it as "alive" pinged device.
	 * 
	 * @param event
	 */
	void removeRootDevice(final NotifyDeviceEvent event) {
		if (event == null) {
			return;
		}

		UPNPRootDevice device = null;
		synchronized (mapRootDevices) {
			device = mapRootDevices.remove(event.getUsn());
			// The USN is also taken off the ignore list, so the same device can be added again if
			// it reappears.
			setIgnoredUSNs.remove(event.getUsn());
		}
		// The alive checker is told even when the USN was never registered here.
		aliveThread.notifyRootDeviceRemoved(event);

		// Nothing more to do if the device was not registered.
		if (device == null) {
			return;
		}

		LOG.log(Level.INFO, "Remove root device: " + event.getUsn());
		fireDeviceStateChangeNotification(device,
				UPnPRootDeviceStateChange.REMOVE);
	}

	/**
	 * Notifies all registered listeners about the given state change of the
	 * device.
	 * 
	 * @param device
	 * @param state
	 */
	protected void fireDeviceStateChangeNotification(final UPNPRootDevice device,
			final UPnPRootDeviceStateChange state) {
		// Works on a snapshot of the listeners, so a listener may add or remove listeners during
		// its callback. A failing listener is logged and the remaining listeners are still called.
		final UPNPDeviceListener[] listeners = getDeviceListeners();
		for (int i = 0; i < listeners.length; i++) {
			try {
				switch (state) {
				case CREATE:
					listeners[i].notifyUPnPDeviceAdded(device);
					break;
				case REMOVE:
					listeners[i].notifyUPnPDeviceRemoved(device);
					break;
				case EXPIRATION_BEGIN:
					listeners[i].notifyDeviceExpirationStart(device);
					break;
				case EXPIRATION_END:
					listeners[i].notifyDeviceExpirationCancel(device);
					break;
				default:
					break;
				}
			} catch (Exception ex) {
				LOG.log(Level.WARNING, "Listener " + listeners[i]
						+ " has not reacted properly for state change " + state,
						ex);
			}
		}
	}

	/**
	 * Prohibits adding a device with the given root USN.
	 * 
	 * @param usn
	 */
	void addToIgnoredUSNs(final String usn) {
		// Uses the map's lock because alreadyRegisteredOrIgnored reads this set under that lock.
		synchronized (mapRootDevices) {
			setIgnoredUSNs.add(usn);
		}
	}

	/**
	 * Adds a <i>new</i> root device <i><b>iff</b></i>:
	 * <ul>
	 * <li>It has <i>not previously</i> been discovered.</li>
	 * <li>There is no other device that have the same location URL
	 * ({@code getDeviceDefLoc()}).</li>
	 * </ul>
	 * 
	 * @see #isRootDeviceUsn(String)
	 * @param device
	 * @return
	 */
	boolean addRootDevice(final UPNPRootDevice device) {
		// Linear scan over the known devices. A matching USN or a matching description location
		// rejects the device and leaves the map unchanged. Ignore-list and root-USN checks are not
		// done here.
		synchronized (mapRootDevices) {
			final Iterator<UPNPRootDevice> itDevices = mapRootDevices.values().iterator();
			UPNPRootDevice deviceKnown;
			while (itDevices.hasNext()) {
				deviceKnown = itDevices.next();
				if (deviceKnown.getUSN().equals(device.getUSN())) {
					return false;
				} else if (deviceKnown.getDeviceDefLoc().equals(
						device.getDeviceDefLoc())) {
					// only the first device with this description location
					// is remembered
					return false;
				}
			}
			mapRootDevices.put(device.getUSN(), device);
		}
		return true;
	}

	/**
	 * <b>Add</b> a listener to be notified if the <b>collection</b> of
	 * devices of our interest are changed.
	 * 
	 * @param listener
	 */
	public static void addDeviceListener(final UPNPDeviceListener listener) {
		// The lock order is listListeners, then mapRootDevices. Any new code taking both locks
		// must keep this order. A listener that is already registered is ignored.
		synchronized (getInstance().listListeners) {
			if (!getInstance().listListeners.contains(listener)) {
				synchronized (getInstance().mapRootDevices) {
					getInstance().listListeners.add(listener);
					// The new listener gets the devices known at this moment, delivered on a
					// separate thread so the caller is not blocked by the listener.
					final UPNPRootDevice[] arrDevices = getInstance().mapRootDevices.values()
							.toArray(new UPNPRootDevice[getInstance().mapRootDevices.size()]);
					final DeviceAddedNotifyThread informThread = new DeviceAddedNotifyThread(
							arrDevices, listener);
					informThread.start();
				}
			}
		}
	}

	/**
	 * 
	 * @param listener
	 */
	public static void removeDeviceListener(final UPNPDeviceListener listener) {
		synchronized (getInstance().listListeners) {
			getInstance().listListeners.remove(listener);
		}
	}

	/**
	 * 
	 * @param usn
	 * @return
	 */
	UPNPRootDevice getDicoveredDevice(final String usn) {
		UPNPRootDevice device;
		// Returns null when the USN is not registered.
		synchronized (mapRootDevices) {
			device = mapRootDevices.get(usn);
		}
		return device;
	}

	/**
	 * 
	 * @return
	 */
	public static UPNPRootDevice[] getDicoveredDevices() {
		UPNPRootDevice[] devices;
		// Returns a snapshot copy; the result is an empty array when no devices are known.
		synchronized (getInstance().mapRootDevices) {
			devices = getInstance().mapRootDevices.values()
					.toArray(new UPNPRootDevice[getInstance().mapRootDevices.size()]);
		}
		return devices;
	}

	private UPNPDeviceListener[] getDeviceListeners() {
		UPNPDeviceListener[] listeners;
		synchronized (listListeners) {
			listeners = listListeners.toArray(new UPNPDeviceListener[listListeners
					.size()]);
		}
		return listeners;
	}

}
