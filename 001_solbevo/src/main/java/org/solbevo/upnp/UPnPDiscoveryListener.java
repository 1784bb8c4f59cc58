package org.solbevo.upnp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import net.sbbi.upnp.DiscoveryResultsHandler;
import net.sbbi.upnp.HttpResponse;

/**
 * Listens for SSDP search responses and notifies the registered handlers
 */
class UPnPDiscoveryListener {

	/**
	 * Only static members are used, so no instances are created.
	 */
	private UPnPDiscoveryListener() {
		super();
	}
	
	private static class SocketListenerThread  extends AbstractSocketListenerThread  {

		public SocketListenerThread(InetAddress bindInterface)
				throws IOException {
			// Port 1901 is fixed. Every listener thread created here binds the same port.
			super(bindInterface, 1901);
			setName("Socket listener for events on " + bindInterface.toString());
		}

		@Override
		protected void listenBroadCast(DatagramPacket input) throws IOException {
			InetAddress from = input.getAddress();
			String received = new String(input.getData(), input
					.getOffset(), input.getLength());
			HttpResponse msg = null;
			try {
				msg = new HttpResponse(received);
			} catch (IllegalArgumentException iae) {
				// non HTTP message, skipping
				LOG.log(Level.FINER,
				"Skipping uncompliant HTTP message " + received);
				return;
			}

			String header = msg.getHeader();
			// Only search responses count, so NOTIFY requests and non-200 replies are skipped.
			if (header != null && header.startsWith("HTTP/1.1 200 OK")) {

				String deviceDescrLoc = msg.getHTTPHeaderField("location");
				if (deviceDescrLoc == null
						|| deviceDescrLoc.trim().length() == 0) {
					LOG
							.log(Level.FINER,
									"Skipping SSDP message, missing HTTP header 'location' field");
					return;
				}

				URL loc =null;
				try {
				loc = new URL(deviceDescrLoc);
				} catch (MalformedURLException ex)  {
					LOG.log(Level.FINEST,
							"Received device location url has no URL format: "+deviceDescrLoc,ex);
					return;
				}
				// This may perform a DNS lookup. An UnknownHostException is an IOException and
				// propagates out of this method.
				InetAddress locHost = InetAddress.getByName(loc.getHost());
				// A response is accepted only when its sender matches the host in its own location
				// URL.
				if (!from.equals(locHost)) {
					// sender and description host differ, skip the device
					LOG.log(Level.FINE, "Discovery message sender IP " + from
							+ " does not match device description IP "
							+ locHost + ", skipping device");
					return;
				}

				String st = msg.getHTTPHeaderField("st");
				if (st == null || st.trim().length() == 0) {
					LOG
							.log(Level.FINEST,
									"Skipping SSDP message, missing HTTP header 'st' field");
					return;
				}

				String usn = msg.getHTTPHeaderField("usn");
				if (usn == null || usn.trim().length() == 0) {
					LOG
							.log(Level.FINEST,
									"Skipping SSDP message, missing HTTP header 'usn' field");
					return;
				}

				String maxAge = msg
						.getHTTPFieldElement("Cache-Control", "max-age");
				if (maxAge == null || maxAge.trim().length() == 0) {
					LOG
							.log(Level.FINEST,
									"Skipping SSDP message, missing HTTP header 'max-age' field");
					return;
				}

				String vendorInformation = msg.getHTTPHeaderField("server");
				if (vendorInformation == null
						|| vendorInformation.trim().length() == 0) {
					LOG
							.log(Level.FINEST,
									"Skipping SSDP message, missing HTTP header 'server' field");
					return;
				}

				// The UDN is the USN up to "::". For example, "uuid:abc::upnp:rootdevice" becomes
				// "uuid:abc", and a USN without "::" is used whole.
				String udn = usn;
				int index = udn.indexOf("::");
				if (index != -1) {
					udn = udn.substring(0, index);
				}
				
				UPnPDiscoveryListener.notifyDeviceDiscovery(from, usn, udn,
						st, maxAge, loc, vendorInformation);
				return;
			} else {
				LOG.log(Level.FINER,
						"Skipping uncompliant HTTP message " + received);
				return;
			}
		}
	}

	private static final Map<String, Set<DiscoveryResultsHandler>> mapRegisteredHandlers = new HashMap<String, Set<DiscoveryResultsHandler>>();
	private static final ArrayList<SocketListenerThread> listThreads = new ArrayList<SocketListenerThread>();
	
	/**
	 * device discovered, notify handlers
	 * 
	 * @param from
	 *            sender IP address
	 * @param usn
	 *            device unique name
	 * @param udn
	 *            device name
	 * @param st
	 *            service type
	 * @param maxAge
	 *            cache control value
	 * @param location
	 *            description location
	 * @param vendorInformation
	 *            vendor information, os and upnp products
	 */
	private static void notifyDeviceDiscovery(InetAddress from, String usn,
			String udn, String st, String maxAge, URL location,
			String vendorInformation) {
		synchronized (mapRegisteredHandlers) {
			// The lookup is keyed by the exact st string, so responses for unregistered targets
			// are dropped. Handlers run on the listener thread with the lock held, so a slow
			// handler stalls registration calls.
			Set<DiscoveryResultsHandler> handlers = mapRegisteredHandlers.get(st);
			if (handlers != null) {
				// registered service type handler
				// foreach notify
				for (Iterator<DiscoveryResultsHandler> i = handlers.iterator(); i.hasNext();) {
					DiscoveryResultsHandler handler = i.next();
					handler.discoveredDevice(from, usn, udn, st, maxAge,
							location, vendorInformation);
				}
			}
		}
	}

	/**
	 * Registers a handler to receive SSDP MSearch HTTP Response headers for
	 * the given search target; starts the socket listener if none is running
	 * 
	 * @param resultsHandler
	 *            the device discovery notified
	 * @param searchTarget
	 *            the search target registered
	 * @throws IOException
	 *             in case of IO exception
	 */
	static void registerResultsHandler(
			DiscoveryResultsHandler resultsHandler, String searchTarget)
			throws IOException {
		synchronized (mapRegisteredHandlers) {
			// One shared listener is started lazily, and the lock keeps the start to a single
			// thread.
			if (listThreads.isEmpty()) {
				SocketListenerThread t = new SocketListenerThread(InetAddress.getByName("0.0.0.0"));
				t.start();
				// The thread is recorded only after construction and start succeed. If binding
				// fails the list stays empty and the next registration retries.
				listThreads.add(t);
			}
			Set<DiscoveryResultsHandler> setHandlers = mapRegisteredHandlers.get(searchTarget);
			if (setHandlers == null) {
				setHandlers = new HashSet<DiscoveryResultsHandler>();
				mapRegisteredHandlers.put(searchTarget, setHandlers);
			}
			// The handler set ignores repeats, so a double registration needs only one unregister.
			setHandlers.add(resultsHandler);
		}
	}

	/**
	 * Unregisters an HTTP Response handler; stops the socket listeners when
	 * no handler is left
	 * 
	 * @param resultsHandler
	 *            the handler to remove
	 * @param searchTarget
	 *            to which search target string the handler is bound
	 */
	static void unRegisterResultsHandler(
			DiscoveryResultsHandler resultsHandler, String searchTarget) {
		synchronized (mapRegisteredHandlers) {
			Set<DiscoveryResultsHandler> setHandlers = mapRegisteredHandlers.get(searchTarget);
			if (setHandlers != null) {
				setHandlers.remove(resultsHandler);
				// Empty sets are removed so the map size counts only targets that still have
				// handlers.
				if (setHandlers.size() == 0) {
					mapRegisteredHandlers.remove(searchTarget);
				}
			}
			// Listeners stop only after the last target is unregistered.
			if (mapRegisteredHandlers.size() > 0) {
				return;
			}
			for (Iterator<SocketListenerThread> iterator = listThreads.iterator(); iterator.hasNext();) {
				SocketListenerThread thread = iterator.next();
				thread.giveUp();
			}
			// Clearing the list makes the next registration start a new listener.
			listThreads.clear();
		}
	}
}
