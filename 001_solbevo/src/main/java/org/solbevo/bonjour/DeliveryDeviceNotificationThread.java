package org.solbevo.bonjour;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;

import org.solbevo.bonjour.rtsp.BonjourResponseReaderThread;

/**
 * Worker thread that turns the resolved / removed Bonjour service events received by {@link BonjourDiscoveryManager} into {@link BonjourDevice} instances and forwards their creation / removal to the manager.
 */
class DeliveryDeviceNotificationThread extends Thread {
	private static class NotifyBonjourDeviceEvent {
		BonjourServiceType serviceType;
		ServiceEvent event;

		NotifyBonjourDeviceEvent(BonjourServiceType serviceType, ServiceEvent event) {
			this.serviceType = serviceType;
			this.event = event;
		}
	}

	private static final Logger LOG = BonjourDiscoveryManager.LOG;

	private final ArrayList<NotifyBonjourDeviceEvent> listUnprocessedCreationEvents = new ArrayList<NotifyBonjourDeviceEvent>();
	private final ArrayList<NotifyBonjourDeviceEvent> listUnprocessedRemovingEvents = new ArrayList<NotifyBonjourDeviceEvent>();
	private final Object lock = new Object();
	private boolean stop = false;
	private final BonjourDiscoveryManager manager;

	/** Maps a Bonjour Device with a unique key associated with the Bonjour Service (computed from information associated with this Bonjour service). */
	private final Map<String, BonjourDevice> mapDevices = new HashMap<String, BonjourDevice>();

	public DeliveryDeviceNotificationThread(BonjourDiscoveryManager manager) {
		super("DeliveryDeviceNotificationThread(Bonjour)");
		// Daemon, so a running worker never keeps the JVM alive.
		setDaemon(true);
		setPriority(Thread.MIN_PRIORITY);
		this.manager = manager;
	}

	@Override
	public void run() {
		// Each pass handles all queued creations before removals; events still queued when the
		// stop flag is seen are left unhandled.
		while (!stop) {
			processCreationEvents();
			processRemoveEvents();

			// Wait for new events
			synchronized (lock) {
				if (!stop && listUnprocessedCreationEvents.isEmpty() && listUnprocessedRemovingEvents.isEmpty())
					try {
						lock.wait();
					} catch (InterruptedException ex) {
						// Ignored
					}
			}
		}
	}

	public void notifyServiceResolved(BonjourServiceType serviceType, ServiceEvent event) {
		synchronized (listUnprocessedCreationEvents) {
			listUnprocessedCreationEvents.add(new NotifyBonjourDeviceEvent(serviceType, event));
		}
		// Wakes the worker if it is waiting with both queues empty.
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	public void notifyServiceRemoved(BonjourServiceType serviceType, ServiceEvent event) {
		synchronized (listUnprocessedRemovingEvents) {
			listUnprocessedRemovingEvents.add(new NotifyBonjourDeviceEvent(serviceType, event));
		}
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * Picks the first address that is not loopback, multicast, wildcard or link-local; null if
	 * none is left, and the service is then ignored.
	 */
	private static InetAddress determineAddress(ServiceInfo serviceInfo) {
		for (InetAddress address : serviceInfo.getInetAddresses()) {
			if (address.isLoopbackAddress() || address.isMulticastAddress() || address.isAnyLocalAddress() || address.isLinkLocalAddress())
				continue;

			// An acceptable address
			return address;
		}
		return null;
	}

	/**
	 * Determine if this device is actually reachable by trying to establish a connection to it.
	 */
	private static boolean isAddressReachable(InetAddress address, int port) {
		try {
			try (Socket socket = new Socket(address, port)) {
				try (OutputStreamWriter writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");) {
					// Reads on this socket fail after 2000 ms instead of blocking indefinitely.
					socket.setSoTimeout(2000); // 2 seconds

					// Start thread that reads server responses
					BonjourResponseReaderThread responseReader = new BonjourResponseReaderThread(socket);
					responseReader.start();

					// Send a message
					writer.write("OPTIONS * RTSP/1.0\r\n");
					writer.write("CSeq: 2" + "\r\n");
					writer.write("X-Apple-Device-ID: 0x45453272bdb" + "\r\n");
					writer.write("Client-Instance: abababababababababa" + "\r\n");
					writer.write("DACP-ID: 56B29BB6CB904862" + "\r\n");
					writer.write("Active-Remote: 1986535575" + "\r\n");
					writer.write("Apple-Challenge: X/GmLMLuFvgWf8Y1bQuUug" + "\r\n");
					writer.write("Active-Remote: 3631372123" + "\r\n");
					writer.write("User-Agent: iTunes/4.6 (Macintosh; U; PPC Mac OS X 10.3)" + "\r\n");
					writer.write("Content-Length: 0" + "\r\n");
					writer.write("\r\n");
					writer.flush();

					// Wait for the response
					responseReader.receiveData();
				}
			}
			// Reached only if connecting, sending and receiveData all completed without an
			// IOException.
			return true;
		} catch (IOException ex) {
			System.out.println("Problem detecting address " + address + " -> " + ex.getMessage());
			return false;
		}
	}

	private void processCreationEvents() {
		// Retrieve (and clear) the unprocessed objects for processing
		List<NotifyBonjourDeviceEvent> listLocalCopy = null;
		// The lock is held only to copy and clear, so notify callers are not blocked while devices
		// are built and listeners run.
		synchronized (listUnprocessedCreationEvents) {
			listLocalCopy = new ArrayList<NotifyBonjourDeviceEvent>(listUnprocessedCreationEvents);
			listUnprocessedCreationEvents.clear();
		}

		for (NotifyBonjourDeviceEvent event : listLocalCopy)
			processCreationEvent(event);
	}

	private void processCreationEvent(NotifyBonjourDeviceEvent notifyEvent) {
		BonjourDevice device;
		final ServiceInfo serviceInfo = notifyEvent.event.getInfo();

		final InetAddress validatedAddress = determineAddress(serviceInfo);
		if (validatedAddress == null) {
			// No valid address
			return;
		}
		if (!serviceInfo.getPropertyNames().hasMoreElements()) {
			// Resolved before its TXT data arrived; the resolution bringing it follows
			return;
		}

		// Key identifying the Bonjour service
		String key = serviceInfo.getKey();
		device = mapDevices.get(key);
		// A known key fires no second CREATE; listeners see it once until the key is removed.
		if (device != null) {
			// Already referenced as discovered device: just update it with the newer service information
			LOG.log(Level.FINER, "Update Bonjour device (" + device.getDeviceAddress().getHostAddress() + ":" + device.getDevicePort() + ") with newer info");
			device.updateServiceInfo(serviceInfo, validatedAddress);
		} else {
			device = new BonjourDevice(notifyEvent.serviceType, serviceInfo, validatedAddress);
			synchronized (mapDevices) {
				mapDevices.put(key, device);
			}
			LOG.log(Level.INFO, "Create Bonjour device '" + device.getFriendlyName() + "' (" + device.getDeviceAddress().getHostAddress() + ":" + device.getDevicePort() + "/" + notifyEvent.serviceType.name() + ")");
			// Forward new device to listeners
			manager.fireServiceStateChanged(device, BonjourDeviceStateChange.CREATE);
		}
	}

	private void processRemoveEvents() {
		// Retrieve (and clear) the unprocessed objects for processing
		List<NotifyBonjourDeviceEvent> listLocalCopy = null;
		synchronized (listUnprocessedRemovingEvents) {
			listLocalCopy = new ArrayList<NotifyBonjourDeviceEvent>(listUnprocessedRemovingEvents);
			listUnprocessedRemovingEvents.clear();
		}

		for (NotifyBonjourDeviceEvent notifyEvent : listLocalCopy) {
			// Skip services that were never pushed as a valid device
			String key = notifyEvent.event.getInfo().getKey();
			BonjourDevice device = mapDevices.get(key);
			// Removal of a key that never produced a device, for example one with no usable
			// address, fires no REMOVE.
			if (device == null)
				continue;

			// Remove from known devices
			synchronized (mapDevices) {
				mapDevices.remove(key);
			}
			// Forward remove device event to listeners
			manager.fireServiceStateChanged(device, BonjourDeviceStateChange.REMOVE);
		}
	}

	public void stopWorking() {
		// The notify wakes a waiting worker so it sees the flag and leaves the loop.
		stop = true;
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/** retrieve the collection of all known {@link BonjourDevice}. */
	public Collection<BonjourDevice> getKnownDevices() {
		// Read-only snapshot of the devices currently in the map.
		synchronized (mapDevices) {
			return Collections.unmodifiableCollection(new ArrayList<BonjourDevice>(mapDevices.values()));
		}
	}
}
