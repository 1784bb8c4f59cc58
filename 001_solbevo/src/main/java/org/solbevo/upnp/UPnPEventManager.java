package org.solbevo.upnp;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sbbi.upnp.HttpResponse;
import net.sbbi.upnp.services.UPNPService;

import org.solbevo.upnp.internal.EventSubscriptionRenewalThread;
import org.solbevo.upnp.internal.EventThread;

/**
 * Handles UPNP Services eventing registering and unregistering
 * 
 * This Class is implemented as a singleton
 */
public class UPnPEventManager {

	// ------------------ Static Variables ------------------

	static final Logger LOG = Logger
			.getLogger(UPnPEventManager.class.getName());
	/**
	 * One subscription per handler; the key is the handler itself. The same map lock guards all
	 * access from the different threads.
	 */
	private static final HashMap<IUPnPServiceEventHandler, EventSubscriptionRenewalThread> mapHandlerThread = new HashMap<IUPnPServiceEventHandler, EventSubscriptionRenewalThread>();
	private static EventThread threadEventDaemon = null;
	/**
	 * True until start() has run and again after stop(). addServiceEventHandler starts the daemon
	 * lazily when this is true.
	 */
	private static boolean stop = true;
	private static int portEventService = 0;

	/**
	 * Hide default public constructor
	 */
	private UPnPEventManager() {
	}

	/**
	 * Starts the Event Listener thread This thread will listen for all incoming
	 * Subscribed event notification This method is called when an
	 * IUPnPServiceEventHandler is registered and this class is in stop state
	 * 
	 * @throws InstantiationException
	 */
	public static synchronized void start() throws InstantiationException {
		// Calling start() while already running keeps the event thread and its subscriptions.
		if (!stop) {
			return;
		}
		threadEventDaemon = new EventThread(new EventManagerAccessor());
		threadEventDaemon.start(); // the one thread to handle all incoming
									// events
		portEventService = threadEventDaemon.getEventNotificatorPort();
		stop = false;
	}

	/**
	 * Stops the Event Thread and removes all registered
	 * IUPnPServiceEventHandler instances
	 */
	public static synchronized void stop() {
		if (stop) {
			return;
		}
		stop = true;

		if (threadEventDaemon != null) {
			threadEventDaemon.giveUp();
		}
		threadEventDaemon = null;

		IUPnPServiceEventHandler[] arrHandler;
		synchronized (mapHandlerThread) {
			// Keys are copied first because removeServiceEventHandler removes entries from the map
			// while this loop runs.
			arrHandler = mapHandlerThread
					.keySet()
					.toArray(
					 new IUPnPServiceEventHandler[
					 mapHandlerThread.keySet().size()]
					);
		}

		EventSubscriptionRenewalThread thread;
		for (int i = 0; i < arrHandler.length; i++) {
			synchronized (mapHandlerThread) {
				thread = mapHandlerThread.get(arrHandler[i]);
			}
			if (thread != null) {
				removeServiceEventHandler(thread.getService(), arrHandler[i]);
			}

		}

	}

	/**
	 * Adds an IUPnPServiceEventHandler to the specified service instance to
	 * listen for some events sent by this service
	 * 
	 * @param service
	 * @param handler
	 * @return true if event handler is accepted
	 * @throws RuntimeException
	 */
	public static boolean addServiceEventHandler(final UPNPService service,
			final IUPnPServiceEventHandler handler) throws RuntimeException {
		synchronized (UPnPEventManager.class) {
			if (stop) {
				try {
					start();
				} catch (final InstantiationException e) {
					LOG.log(Level.WARNING,
							"Daemon thread to listen for (subscribed) events couldn't be started. No devices can be registered for event subscription...");
					return false;
				}
			}
		}

		// -------------------------------
		// check if service is already registered for event processing
		// -------------------------------
		synchronized (mapHandlerThread) {
			// Registering the same handler twice throws instead of returning false.
			if (mapHandlerThread.get(handler) != null) {
				throw new IllegalArgumentException("Handler already registered");
			}
		}

		// -------------------------------
		// Create SUBSCRIPTION Request
		// -------------------------------
		final URL eventingLoc = service.getEventSubURL();
		if (eventingLoc == null) {
			LOG.log(Level.FINE, "No event subscriber URL for {0}",
					service.getServiceId());
			return false;
		}
		final StringBuffer dataResponse = new StringBuffer();
		try {
			final InetAddress addressRemoteService = InetAddress
					.getByName(eventingLoc.getHost());
			if (addressRemoteService == null) {
				LOG.log(Level.FINE,
						"Cannot extract IP adress for {0}", eventingLoc);
				return false;
			}
			// Pick the local IP address that best matches the device's address
			// as callback address for the event notifications.
			final InetAddress addressEventService = UPnPUtil
					.findBestMatchingInterfaceAddress(addressRemoteService);
			if (addressEventService == null) {
				LOG.log(Level.FINE,
						"Cannot determine my own" +
						" matching IP adress for {0}", eventingLoc
						);
				return false;
			}

			final StringBuffer packet = new StringBuffer(100);
			packet.append("SUBSCRIBE ").append(eventingLoc.getFile()).append(" HTTP/1.1\r\n");
			packet.append("HOST: ").append(eventingLoc.getHost()).append(":")
					.append(eventingLoc.getPort()).append("\r\n");
			// The callback path reuses the path of the device's event subscription URL.
			packet.append("CALLBACK: <http://")
					.append(addressEventService.getHostAddress())
					.append(":").append(portEventService)
					.append("").append(eventingLoc.getFile()).append(">\r\n");
			packet.append("NT: upnp:event\r\n");
			packet.append("Connection: close\r\n");
			// This requests a 9999-second subscription. The device may grant another length, which
			// is read back from the TIMEOUT header in the response.
			packet.append(
			 "TIMEOUT: Second-").append("9999")
			 .append("\r\n\r\n");

			int readen = 0;
			final Socket skt = new Socket(eventingLoc.getHost(),
					eventingLoc.getPort());
			try {
				// "Connection: close" makes the device end the stream, so reading runs until EOF. Each
				// read waits at most 30 seconds.
				skt.setSoTimeout(30000);
				final InputStream in = skt.getInputStream();
				final OutputStream out = skt.getOutputStream();
				out.write(packet.toString().getBytes());
				out.flush();
				final byte[] buffer = new byte[256];
				while ((readen = in.read(buffer)) != -1) {
					dataResponse.append(new String(buffer, 0, readen));

				}
			} finally {
				skt.close();
			}
		} catch (final Exception ex) {
			LOG.log(Level.SEVERE,
					new StringBuilder("Problem while registering for eventing on ")
					.append(eventingLoc).toString(), ex);
			return false;
		}
		String dataValue = dataResponse.toString();
		dataValue = dataValue.trim();
		if (dataValue.length() == 0) {
			return false;
		}
		final HttpResponse resp = new HttpResponse(
				dataValue);
		// Only a reply whose status line starts with exactly "HTTP/1.1 200 OK" counts as a
		// subscription.
		if (!resp.getHeader().startsWith("HTTP/1.1 200 OK")) {
			return false;
		}
		try {

			final String sid = resp.getHTTPHeaderField("SID");
			final String actualTimeout = resp.getHTTPHeaderField("TIMEOUT");

			int durationTime;
			// "Second-infinite" maps to 0. Otherwise the text after the 7-character "Second-"
			// prefix is parsed, e.g. "Second-1800" gives 1800. A non-numeric value throws
			// NumberFormatException, which the IllegalArgumentException catch below handles.
			if (actualTimeout.equalsIgnoreCase("Second-infinite")) {
				durationTime = 0;
			} else {
				// Second-XXX where XXX is a number
				durationTime = Integer.parseInt(actualTimeout.substring(7));
			}

			final EventSubscriptionRenewalThread renewalThread = new EventSubscriptionRenewalThread(
					handler, sid, service, durationTime);

			synchronized (mapHandlerThread) {
				mapHandlerThread.put(handler, renewalThread);
			}

			renewalThread.start();

		} catch (final IllegalArgumentException ex) {
			LOG.log(Level.SEVERE,
					"Problem while processing response from registration" +
					" for event subscription on " + eventingLoc, ex);
			return false;
		}
		return true;
	}

	/**
	 * Unregisters an IUPnPServiceEventHandler Will send a request for
	 * unsubscription to the target service
	 * 
	 * @param service
	 * @param handler
	 * @return true if unregistered
	 */
	public static boolean removeServiceEventHandler(
			final UPNPService service, final IUPnPServiceEventHandler handler) {
		EventSubscriptionRenewalThread thread = null;
		synchronized (mapHandlerThread) {
			// The handler is removed and its renewal stopped before any network call. Whatever the
			// UNSUBSCRIBE outcome, the handler is no longer notified locally.
			thread = mapHandlerThread.remove(handler);
			if (thread == null) {
				return false;
			}
			thread.giveUp();
		}

		URL eventingLoc = service.getEventSubURL();
		if (eventingLoc == null) {
			return false;
		}

		StringBuffer packet = new StringBuffer(64);
		final StringBuffer data = new StringBuffer();
		try {
			packet.append("UNSUBSCRIBE ").append(eventingLoc.getFile()).append(" HTTP/1.1\r\n");
			packet.append("HOST: ").append(eventingLoc.getHost()).append(":")
					.append(eventingLoc.getPort()).append("\r\n");
			packet.append("Connection: close\r\n");
			packet.append("SID: ").append(thread.getSID()).append("\r\n\r\n");

			Socket skt = new Socket(eventingLoc.getHost(),
					eventingLoc.getPort());
			try {
				skt.setSoTimeout(30000);
				LOG.log(Level.FINEST, packet.toString());
				OutputStream out = skt.getOutputStream();

				out.write(packet.toString().getBytes());
				out.flush();
				InputStream in = skt.getInputStream();
				int readen = 0;
				byte[] buffer = new byte[256];
				while ((readen = in.read(buffer)) != -1) {
					data.append(new String(buffer, 0, readen));
				}
			} finally {
				skt.close();
			}
		} catch (SocketTimeoutException ex) {
			// a timeout is treated as successful deregistration
			LOG.log(
					Level.FINER,
					"Deregistering of event handler on target device at " +
					eventingLoc.toExternalForm() +
					" failed with timeout... device dead/buggy?",
					ex
					);
			// A device that does not answer within 30 seconds is treated as unsubscribed.
			return true;
		} catch (Exception ex) {
			LOG.log(Level.FINE,
					"Deregistering of event handler on target device at "
							+ eventingLoc.toExternalForm() + " failed", ex);
			return false;
		}

		// evaluate the response
		String dataValue = data.toString();
		LOG.log(Level.FINEST, dataValue);
		dataValue = dataValue.trim();
		if (dataValue.length() == 0) {
			return false;
		}

		HttpResponse resp = new HttpResponse(dataValue);
		if (!resp.getHeader().startsWith("HTTP/1.1 200 OK")) {
			return false;
		}

		return true;
	}

	/**
	 * Semantics: a state changed event.
	 * 
	 * @param sid
	 *            An identifier for the event [subscriber].
	 * @param varName
	 *            Name of the state variable for the <i>service</i> that has its
	 *            state changed.
	 * @param varValue
	 * 
	 */
	/* package */
	static void notifyStateChange(final String sid, final String varName, final String varValue) {
		// Variable names that are not mapped are logged and the event is dropped.
		final StateVariable variable = StateVariable.valueOf(varName);
		if (variable == null) {
			LOG.log(Level.WARNING, "Unsupported event variable: "+varName);
			return;
		}

		// Only handlers whose subscription has the given SID are notified.
		HashMap<IUPnPServiceEventHandler, EventSubscriptionRenewalThread> mapHandlerThreadCopy = null;
		// Handlers are called on a copy, outside the lock, so they may register or remove handlers
		// themselves.
		synchronized (mapHandlerThread) {
			mapHandlerThreadCopy = new HashMap<IUPnPServiceEventHandler, EventSubscriptionRenewalThread>(
					mapHandlerThread);
		}

		for (final Map.Entry<IUPnPServiceEventHandler, EventSubscriptionRenewalThread> m : mapHandlerThreadCopy
				.entrySet()) {
			try {
				if (!m.getValue().getSID().equals(sid)) {
					continue;
				}
				m.getKey().handleStateVariableEvent(variable, varValue);
			} catch (final Exception ex) {
				// A failing handler does not stop delivery to the others.
				ex.printStackTrace();
			}

		}
	}

	/**
	 * Public entry point that lets the event thread outside this package reach the package-private
	 * notifyStateChange.
	 */
	public static class EventManagerAccessor {

		/**
		 * Semantics: a state changed event.
		 * 
		 * @param sid
		 *            An identifier for the event [subscriber].
		 * @param varName
		 *            Name of the state variable for the <i>service</i> that has
		 *            its state changed.
		 * @param varValue
		 * 
		 */
		public void notifyStateChange(final String sid, final String varName, final String varValue) {
			UPnPEventManager.notifyStateChange(sid, varName, varValue);
		}
	}

}
