package org.solbevo.upnp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import net.sbbi.upnp.DiscoveryEventHandler;
import net.sbbi.upnp.HttpResponse;

/**
 * Listens for SSDP NOTIFY announcements (ssdp:alive, ssdp:byebye) and notifies the registered
 * handlers
 */
class UPnPDiscoveryAdvertisement {

	/**
	 * Only static members are used, so no instances are created.
	 */
	private UPnPDiscoveryAdvertisement() {
		super();
	}

	private static class SocketListenerThread extends AbstractSocketListenerThread {

		public SocketListenerThread(InetAddress bindInterface) throws IOException {
			// Announcements are multicast to the SSDP port 1900.
			super(bindInterface, 1900);
			setName("Socket listener for advertisements on " + bindInterface.toString());
		}

		@Override
		protected void listenBroadCast(DatagramPacket input) throws IOException {
			InetAddress from = input.getAddress();
			String received = new String(input.getData(), input.getOffset(), input.getLength());
			HttpResponse msg = null;
			try {
				msg = new HttpResponse(received);
			} catch (IllegalArgumentException iae) {
				// non HTTP message, skipping
				LOG.log(Level.FINER, "Skipping uncompliant HTTP message " + received);
				return;
			}
			String header = msg.getHeader();
			// Searches (M-SEARCH) go to the same port; only announcements count.
			if (header == null || !header.startsWith("NOTIFY")) {
				LOG.log(Level.FINEST, "Skipping non NOTIFY message " + received);
				return;
			}
			String nts = msg.getHTTPHeaderField("nts");
			String nt = msg.getHTTPHeaderField("nt");
			String usn = msg.getHTTPHeaderField("usn");
			if (nts == null || nt == null || usn == null || usn.trim().length() == 0) {
				LOG.log(Level.FINEST, "Skipping SSDP NOTIFY message, missing 'nts', 'nt' or 'usn' field");
				return;
			}
			// The UDN is the USN up to "::", a USN without "::" is used whole.
			String udn = usn;
			int index = udn.indexOf("::");
			if (index != -1) {
				udn = udn.substring(0, index);
			}
			if (nts.equals("ssdp:alive")) {
				String deviceDescrLoc = msg.getHTTPHeaderField("location");
				String maxAge = msg.getHTTPFieldElement("Cache-Control", "max-age");
				if (deviceDescrLoc == null || maxAge == null) {
					LOG.log(Level.FINEST, "Skipping SSDP alive message, missing 'location' or 'max-age' field");
					return;
				}
				URL loc = null;
				try {
					loc = new URL(deviceDescrLoc.trim());
				} catch (MalformedURLException ex) {
					LOG.log(Level.FINEST, "Received device location url has no URL format: " + deviceDescrLoc, ex);
					return;
				}
				for (DiscoveryEventHandler handler : getHandlers()) {
					handler.eventSSDPAlive(from, usn, udn, nt, maxAge, loc);
				}
			} else if (nts.equals("ssdp:byebye")) {
				for (DiscoveryEventHandler handler : getHandlers()) {
					handler.eventSSDPByeBye(from, usn, udn, nt);
				}
			}
		}
	}

	private static final Set<DiscoveryEventHandler> setRegisteredHandlers = new HashSet<DiscoveryEventHandler>();
	private static final ArrayList<SocketListenerThread> listThreads = new ArrayList<SocketListenerThread>();

	/**
	 * Handlers are called on a snapshot, without the lock held.
	 */
	private static DiscoveryEventHandler[] getHandlers() {
		synchronized (setRegisteredHandlers) {
			return setRegisteredHandlers.toArray(new DiscoveryEventHandler[setRegisteredHandlers.size()]);
		}
	}

	/**
	 * Registers a handler to receive SSDP NOTIFY announcements; starts the socket listener if
	 * none is running
	 * 
	 * @param eventHandler
	 *            the handler notified of alive and byebye announcements
	 * @throws IOException
	 *             in case the socket cannot be opened
	 */
	static void registerEventHandler(DiscoveryEventHandler eventHandler) throws IOException {
		synchronized (setRegisteredHandlers) {
			if (listThreads.isEmpty()) {
				SocketListenerThread t = new SocketListenerThread(InetAddress.getByName("0.0.0.0"));
				t.start();
				listThreads.add(t);
			}
			setRegisteredHandlers.add(eventHandler);
		}
	}

	/**
	 * Unregisters a handler; stops the socket listener when no handler is left
	 * 
	 * @param eventHandler
	 *            the handler to remove
	 */
	static void unRegisterEventHandler(DiscoveryEventHandler eventHandler) {
		synchronized (setRegisteredHandlers) {
			setRegisteredHandlers.remove(eventHandler);
			if (setRegisteredHandlers.size() > 0) {
				return;
			}
			for (SocketListenerThread thread : listThreads) {
				thread.giveUp();
			}
			listThreads.clear();
		}
	}
}
