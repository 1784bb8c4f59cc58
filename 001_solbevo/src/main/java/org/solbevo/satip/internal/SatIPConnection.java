package org.solbevo.satip.internal;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sbbi.upnp.devices.UPNPRootDevice;

import org.solbevo.satip.IStreamListener;
import org.solbevo.satip.rtp.RTPPacket;
import org.solbevo.upnp.internal.rtsp.RTSPResponse;
import org.solbevo.upnp.internal.rtsp.ResponseCodeException;

/**
 * Implementation of a connection to a UPNP Sat>IP server.
 */
public final class SatIPConnection {

	/**
	 * Line terminator for RTSP request lines and headers. Every line, and the blank line that ends
	 * a request, uses it.
	 */
	static final String CRLF = "\r\n";

	private static final String RTSP_VERSION_STRING = "RTSP/1.0";

	/**
	 * RTSP port. Every request goes to the device address on this port.
	 */
	static final int PORT_SERVER = 554;

	/**
	 * Group that multicast RTP sockets join. It is also sent in the Transport header and returned
	 * by getMulticastAdress.
	 */
	private static final String MULTICAST_ADDRESS = "239.11.1.5";

	private static final String RTSP_URL_PROTOCOL_PART = "rtsp://";

	/**
	 * Read timeout in milliseconds (4 s) for the request socket.
	 */
	private static final int DEFAULT_SOCKET_READ_TIMEOUT = 4000;

	private static final Logger LOG = Logger.getLogger(SatIPConnection.class
			.getName());

	public enum SocketType {
		Unicast, Multicast
	}

	/**
	 * Static because lastProbedSocketPort is shared by all connections. It also guards this
	 * connection's RTP/RTCP handler fields.
	 */
	private static final Object socketLock = new Object();

	/**
	 * Port probing starts where the last successful allocation of any connection ended, instead of
	 * at 8800 each time.
	 */
	private static int lastProbedSocketPort = 8800;

	private final UPNPRootDevice device;

	private Socket skt = null;

	private OutputStreamWriter out = null;

	/**
	 * CSeq value. Starts at 1 and is increased once per request in sendRequest.
	 */
	private long seqNo = 1;

	private SatIPSession sessionManager = null;

	/**
	 * Guards sessionManager.
	 */
	private final Object lock = new Object();

	private SatIPConnectionRTPThread rtpSocketHandler = null;

	private SatIPConnectionRTCPThread rtcpSocketHandler = null;

	private final Collection<IStreamListener> listListeners = new LinkedList<IStreamListener>();

	private final SocketType socketType;

	/**
	 * Text of the last request sent. It is only used so that a repeated identical request, such as
	 * the keep-alive OPTIONS, is logged once.
	 */
	private String lastLog = null;

	/**
	 * Constructor with device to connect with.
	 * 
	 * @param device
	 *            device to connect with
	 * @param socketType
	 *            type of socket to use for streaming data
	 */
	public SatIPConnection(final UPNPRootDevice device,
			final SocketType socketType) {
		this.device = device;
		this.socketType = socketType;
	}

	UPNPRootDevice getDevice() {
		return this.device;
	}

	/**
	 * Will ask the server to stop a running session on that device and stop all
	 * threads.
	 */
	public void dispose() {
		sendTEARDOWN();
		stopSocketListener();

		synchronized (listListeners) {
			listListeners.clear();
		}
	}

	/**
	 * Closes both UDP threads and drops them, so the next sendSETUP allocates a fresh port pair.
	 * The RTP thread also calls this after a socket error.
	 */
	void stopSocketListener() {
		synchronized (socketLock) {
			if (rtcpSocketHandler != null) {
				rtcpSocketHandler.giveUp();
			}
			if (rtpSocketHandler != null) {
				rtpSocketHandler.giveUp();
			}

			this.rtcpSocketHandler = null;
			this.rtpSocketHandler = null;
		}
	}

	private void stopSession() {
		synchronized (lock) {
			if (sessionManager != null) {
				sessionManager.dispose();
			}
			sessionManager = null;
		}
	}

	/**
	 * Listeners are copied under the lock and called without it. A listener can then add or remove
	 * listeners during delivery without blocking or breaking the iteration. A failing listener
	 * does not stop delivery to the others.
	 */
	void deliverRTPPackets(final Collection<RTPPacket> rtpPackets) {

		Collection<IStreamListener> copyListeners = null;
		synchronized (listListeners) {
			copyListeners = new ArrayList<IStreamListener>(listListeners);
		}

		for (final IStreamListener l : copyListeners) {
			try {
				l.notifyRTPStreamData(rtpPackets);
			} catch (final Exception ex) {
				// TODO logging, exceptions handling
				ex.printStackTrace();
			}
		}
	}

	/**
	 * If a multicast configuration is active, this method will return the
	 * multicast address to use for getting data or <code>null</code> if
	 * required multicast sockets were not setup.
	 * 
	 * @return multicast address of null
	 * @throws IOException
	 *             URI create exception
	 */
	public URI getMulticastAdress() throws IOException {
		// Unicast connections always get null.
		if (socketType != SocketType.Multicast) {
			return null;
		}
		try {
			int multicastPort = -1;
			synchronized (socketLock) {
				if (rtpSocketHandler == null) {
					return null;
				}

				multicastPort = rtpSocketHandler.getPort();
			}
			return new URI("rtp://".concat(MULTICAST_ADDRESS)
					.concat(":").concat(Integer.toString(multicastPort)));
		} catch (final URISyntaxException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Starts (if not already done) the listener thread to receive data and
	 * deliver it to the given listener.
	 * 
	 * @param listener
	 *            listener to add
	 * @throws IOException
	 *             exception while starting data listening
	 * @see #sendSETUP(String)
	 * @see #removeRTPDataListener(IStreamListener)
	 */
	public void addRTPDataListener(final IStreamListener listener)
			throws IOException {
		// Duplicate listeners are ignored. The RTP handler must exist, so sendSETUP has to have
		// allocated sockets first.
		synchronized (listListeners) {
			if (listListeners.contains(listener)) {
				return;
			}

			listListeners.add(listener);

			// Start thread if required
			if (!rtpSocketHandler.isReceivingActive()) {
				rtpSocketHandler.activateReceiving();
			}
		}
	}

	/**
	 * Removes a listener from the list of data delivery listeners. If no
	 * listener is registered anymore, than the thread listening on the given
	 * ports will stop delivering data and wait for a new listener to deliver
	 * the data.
	 * 
	 * @param listener
	 *            listener to remove from delivery list
	 */
	public void removeRTPDataListener(final IStreamListener listener) {
		synchronized (listListeners) {
			listListeners.remove(listener);

			// Removing the last listener only pauses receiving. The thread and its socket stay
			// open.
			final SatIPConnectionRTPThread handler = rtpSocketHandler;
			if (listListeners.isEmpty() && (handler != null)) {
				handler.deactivateReceiving();
			}
		}
	}

	/**
	 * Each request uses a new TCP connection, matching the "Connection: close" header that every
	 * request carries.
	 */
	private SatIPResponseReaderThread buildConnection() throws IOException {
		skt = new Socket(device.getDeviceAddress(), PORT_SERVER);
		skt.setSoTimeout(DEFAULT_SOCKET_READ_TIMEOUT);
		// No delay, so the small request goes out at once instead of being held for coalescing.
		skt.setTcpNoDelay(true);
		out = new OutputStreamWriter(skt.getOutputStream(), "UTF-8");

		// Response reader threads helps to avoid problems with overflowing
		// TCP socket buffers connection to send/receive a lot of data without
		// having a reading thread
		return new SatIPResponseReaderThread(skt);
	}

	private void closeConnection() throws IOException {
		out.close();
		skt.close();
	}

	/**
	 * Allocates two free ports (for RTP and RTCP). Whenever called, it will
	 * search for the next free ports and start listen on them.
	 * 
	 * @throws IOException
	 *             failed to allocate a socket pair (for RTP and RTCP)
	 */
	private void allocateNextFreeSocketPair() throws IOException {
		// The static lock also keeps two connections from probing the shared counter at once.
		synchronized (socketLock) {
			// Wrap around the start port
			if (lastProbedSocketPort > 50000) {
				lastProbedSocketPort = 8800;
			}

			// RTP takes the even port and RTCP the next one, for example 8800/8801. The step of 2
			// keeps that pairing.
			for (int portRTP = lastProbedSocketPort; portRTP < 55000; portRTP += 2) {
				// Try RTP
				DatagramSocket socketRTP = null;
				DatagramSocket socketRTCP = null;

				try {
					socketRTP = startRTPReceiveSocket(portRTP);
				} catch (final SocketException e) {
					LOG.log(Level.FINEST,
							"Problem finding a new free socket for RTP", e);
					continue;
				}

				try {
					socketRTCP = new DatagramSocket(portRTP + 1);
				} catch (final SocketException e) {
					LOG.log(Level.FINEST,
							"Problem finding a new free socket (+1) for RTP", e);
					// Releases the RTP port when its RTCP partner is taken, then tries the next
					// pair.
					socketRTP.close();
					continue;
				}

				// Successful, so start threads with sockets
				this.rtpSocketHandler = new SatIPConnectionRTPThread(this,
						socketRTP);
				this.rtcpSocketHandler = new SatIPConnectionRTCPThread(this,
						socketRTCP);

				rtpSocketHandler.start();
				rtcpSocketHandler.start();

				// The next search starts at this pair.
				lastProbedSocketPort = portRTP;

				LOG.log(Level.FINE,
						"Using ports " + rtpSocketHandler.getPort() + "/"
								+ rtcpSocketHandler.getPort()
								+ " for RTP/RSTP at "
								+ device.getFriendlyName());
				return;
			}

			throw new IOException("No sockets for RTP/RTCP available");
		}
	}

	/**
	 * In multicast mode the socket binds the port and joins the group.
	 */
	private DatagramSocket startRTPReceiveSocket(final int port)
			throws IOException {
		DatagramSocket socketRTP = null;
		switch (socketType) {
		case Unicast: {
			socketRTP = new DatagramSocket(port);
		}
			break;

		case Multicast: {
			// Multicast socket
			final InetAddress multicastAddress = InetAddress
					.getByName(MULTICAST_ADDRESS);
			socketRTP = new MulticastSocket(port);
			try {
				((MulticastSocket) socketRTP).joinGroup(multicastAddress);
			} catch (final IOException e) {
				socketRTP.close();
				throw e;
			}
		}
			break;

		default:
			throw new IOException("Unsupported socket type");
		}
		return socketRTP;
	}

	/**
	 * Synchronized because each call replaces skt and out and increments seqNo, so only one
	 * request per connection may run at a time.
	 */
	private synchronized RTSPResponse sendRequest(final String data)
			throws IOException, ResponseCodeException {
		final SatIPResponseReaderThread reponseReader = buildConnection();
		final StringBuilder packetData = new StringBuilder(data);

		boolean isNewData = false;
		// A request identical to the previous one is not logged again.
		if ((lastLog == null) || !lastLog.equals(data)) {
			lastLog = data;
			isNewData = true;
		}

		try {
			// Add sequence number
			packetData.append("CSeq: ").append(Long.toString(seqNo++))
					.append(SatIPConnection.CRLF);

			synchronized (lock) {
				// Session handling
				if (sessionManager != null) {
					final String sessionId = sessionManager.getSessionId();
					packetData.append("Session: ").append(sessionId)
							.append(SatIPConnection.CRLF);
				}
			}

			// Per default, the connection should be closed
			packetData.append("Connection: close")
					.append(SatIPConnection.CRLF);

			// Empty last line is important
			packetData.append(SatIPConnection.CRLF);

			// Log request if new
			if (isNewData && LOG.isLoggable(Level.FINER)) {
				LOG.log(Level.FINER,
						"SEND:".concat(SatIPConnection.CRLF)
								.concat("--------------------")
								.concat(SatIPConnection.CRLF)
								.concat(packetData
										.toString()
										.concat(SatIPConnection.CRLF)
										.concat("--------------------")));
			}

			// Start reading response in a different thread. Thanks to the
			// synchronized instruction it should have started
			// and listening before the next write operation
			reponseReader.start();

			out.write(packetData.toString());
			out.flush();

			// The method call will block
			return reponseReader.receiveData();
		} finally {
			// Response reader thread is dead after data was given back
			closeConnection();
		}
	}

	/**
	 * Sends a "keep alive" packet to avoid stop of the current streaming.
	 * 
	 * @throws IOException
	 */
	public void sendKeepAlive() throws IOException {
		// OPTIONS on the server root keeps the session from timing out.
		final StringBuilder packet = new StringBuilder(100);

		// OPTIONS allows keep alive packets
		packet.append("OPTIONS").append(' ')
				.append(SatIPConnection.RTSP_URL_PROTOCOL_PART)
				.append(device.getDeviceAddress().getHostAddress())
				.append(":").append(Integer.toString(PORT_SERVER))
				.append('/').append(' ')
				.append(SatIPConnection.RTSP_VERSION_STRING)
				.append(SatIPConnection.CRLF);

		sendRequest(packet.toString());
	}

	private String determineSocketTypeSpecificConfiguration() {
		switch (socketType) {
		case Unicast: {
			return "unicast;client_port="
					+ Integer.toString(rtpSocketHandler.getPort()) + "-"
					+ Integer.toString(rtcpSocketHandler.getPort());
		}

		case Multicast: {
			final StringBuilder b = new StringBuilder(50);
			b.append("multicast");
			b.append(';');
			b.append("destination=").append(MULTICAST_ADDRESS);
			b.append(';');
			b.append("port=")
					.append(Integer.toString(rtpSocketHandler.getPort()))
					.append("-")
					.append(Integer.toString(rtcpSocketHandler.getPort()));
			b.append(';');
			b.append("ttl=3"); // TODO case variable ttl

			return b.toString();
		}
		}
		throw new UnsupportedOperationException();
	}

	/**
	 * Sends a SETUP packet to the UPNP server, so the server creates a new
	 * session for this connection.
	 * <p>
	 * See {@link #addRTPDataListener(IStreamListener)} for the registration of
	 * data listeners.
	 * </p>
	 * 
	 * @param query
	 *            query string for the setup
	 * @throws IOException
	 *             connection problem
	 * @see #stopSession()
	 * @see #addRTPDataListener(IStreamListener)
	 */
	public void sendSETUP(final String query) throws IOException {
		// At first tear down the actual session
		synchronized (lock) {
			// This only disposes the local session object, which stops its keep-alive thread.
			if (sessionManager != null) {
				stopSession();
			}
		}

		// Allocate sockets for receiving
		final String transportConfig;
		synchronized (socketLock) {
			if ((rtpSocketHandler == null) || (rtcpSocketHandler == null)) {
				// Possible old sockets
				stopSocketListener();

				// Allocating sockets for udp/rtp
				allocateNextFreeSocketPair();
			}
			transportConfig = determineSocketTypeSpecificConfiguration();
		}

		final String resource = SatIPConnection.RTSP_URL_PROTOCOL_PART.concat(
				device.getDeviceAddress().getHostAddress()).concat(":")
				.concat(Integer.toString(PORT_SERVER)).concat("/?")
				.concat(query);

		final StringBuilder packet = new StringBuilder(100);

		packet.append("SETUP").append(' ').append(resource).append(' ')
				.append(SatIPConnection.RTSP_VERSION_STRING)
				.append(SatIPConnection.CRLF);
		packet.append("Transport: RTP/AVP;")
				.append(transportConfig)
				.append(SatIPConnection.CRLF);

		final RTSPResponse response = sendRequest(packet.toString());
		final int timeout = response.determineSessionTimeout();
		final String sessionId = response.determineSessionId();

		// Determine returned streamId (from resource header inside of the response)
		final String streamId = response.determineStreamId();

		synchronized (lock) {
			// A session is created only when none exists and the id is non-empty. An empty id
			// leaves the state unchanged. A missing id drops any existing session.
			if ((sessionManager == null) && (sessionId != null)
					&& !sessionId.isEmpty()) {
				sessionManager = new SatIPSession(this, sessionId, streamId,
						timeout);
			} else if (sessionId == null) {
				// Close existing session if new session did not start?
				// TODO Anyway log something
				stopSession();
			}
		}
	}

	public boolean hasSession() {
		synchronized (lock) {
			return sessionManager != null;
		}
	}

	/**
	 * Sends DESCRIBE to get the general server informations.
	 * <p>
	 * For information about the running stream, see
	 * {@link #determineStreamInformation()} after sending SETUP and PLAY.
	 * </p>
	 * 
	 * @see #determineStreamInformation()
	 * @return UPNP descriptor
	 * @throws IOException
	 *             connection problem
	 */
	public String determineServerInformations() throws IOException {
		final String resource = SatIPConnection.RTSP_URL_PROTOCOL_PART.concat(
				device.getDeviceAddress().getHostAddress()).concat(":")
				.concat(Integer.toString(PORT_SERVER)).concat("/");

		final StringBuilder packet = new StringBuilder(100);

		packet.append("DESCRIBE").append(' ').append(resource).append(' ')
				.append(SatIPConnection.RTSP_VERSION_STRING)
				.append(SatIPConnection.CRLF);

		packet.append("Accept: application/sdp").append(
				SatIPConnection.CRLF);

		final RTSPResponse response = sendRequest(packet.toString());
		return response.getResponseBody();
	}

	/**
	 * Sends a request to the server to determine currently active stream(s).
	 * 
	 * @return stream informations or <code>null</code>
	 * @throws IOException
	 *             connection problem
	 */
	public StreamInformation determineStreamInformation() throws IOException {
		String streamId = null;
		synchronized (lock) {
			// No request is made when there is no session or its keep-alive thread has ended.
			if ((sessionManager == null) || !sessionManager.isSessionValid()) {
				return null;
			}
			streamId = sessionManager.getStreamId();
		}
		if (streamId == null) {
			return null;
		}

		final String resource = SatIPConnection.RTSP_URL_PROTOCOL_PART.concat(
				device.getDeviceAddress().getHostAddress()).concat(":")
				.concat(Integer.toString(PORT_SERVER)).concat("/stream=")
				.concat(streamId);

		final StringBuilder packet = new StringBuilder(100);

		packet.append("DESCRIBE").append(' ').append(resource).append(' ')
				.append(SatIPConnection.RTSP_VERSION_STRING)
				.append(SatIPConnection.CRLF);

		packet.append("Accept: application/sdp").append(
				SatIPConnection.CRLF);

		final RTSPResponse response = sendRequest(packet.toString());
		return new StreamInformation(resource, response.getResponseBody());
	}

	/**
	 * Sends a PLAY without parameters (like starting the non-defined stream).
	 * This is used for unicast setup (after a SETUP was send) or the resuming
	 * for paused streams (after send PAUSE).
	 * 
	 * @throws IOException
	 *             connection problem
	 * @see #sendSETUP(String)
	 * @see #sendStreamChange(String)
	 * @see #hasSession()
	 */
	public void sendPLAY() throws IOException {
		internalPLAY(null);
	}

	/**
	 * Called to change the current streamed stream (send PLAY with parameters).
	 * <br/> Never send that SETUP and PLAY with parameters at all, because the
	 * server will start sending data on the "main" ports and it is not possible
	 * to predict which ports will be used.
	 * 
	 * @param query
	 *            parameter query to change the streamed data, see SatIP server
	 *            WEB interface for details
	 * @throws IOException
	 *             connection problem
	 */
	public void sendStreamChange(final String query) throws IOException {
		internalPLAY(query);
	}

	/**
	 * A null or empty query sends a plain PLAY on the stream. Otherwise the query is appended to
	 * the stream URL.
	 */
	private void internalPLAY(final String query) throws IOException {
		final String resource = formatQueryUrl(query);

		if (resource == null) {
			throw new IOException("No resource url for query " + query
					+ " (no session running?)");
		}

		final StringBuilder packet = new StringBuilder(100);

		packet.append("PLAY").append(' ').append(resource).append(' ')
				.append(SatIPConnection.RTSP_VERSION_STRING)
				.append(SatIPConnection.CRLF);

		final RTSPResponse response = sendRequest(packet.toString());
		final String sessionId = response.determineSessionId();

		// A PLAY response without a session header is treated as failure.
		if (sessionId == null) {
			throw new IOException("No session in response notified");
		}
	}

	private String formatQueryUrl(final String query) {
		String streamId = null;
		synchronized (lock) {
			if ((sessionManager == null) || !sessionManager.isSessionValid()) {
				return null;
			}
			streamId = sessionManager.getStreamId();
		}
		if (streamId == null) {
			return null;
		}

		String resource = SatIPConnection.RTSP_URL_PROTOCOL_PART.concat(
				device.getDeviceAddress().getHostAddress()).concat(":")
				.concat(Integer.toString(PORT_SERVER)).concat("/stream=")
				.concat(streamId);

		if ((query != null) && !query.isEmpty()) {
			resource = resource.concat("?").concat(query);
		}
		return resource;
	}

	/**
	 * Stops the current streaming session with that server.
	 */
	public void sendTEARDOWN() {
		// Nothing is sent without a valid session that has a stream id. The finally block always
		// drops the local session, even when the request fails.
		String streamId = null;
		try {
			synchronized (lock) {
				if ((sessionManager == null) || !sessionManager.isSessionValid()) {
					return;
				}
				streamId = sessionManager.getStreamId();
			}
			if (streamId == null) {
				return;
			}

			final StringBuilder packet = new StringBuilder(100);

			// TODO Add possibility to close only one of multiple streams
			packet.append("TEARDOWN").append(' ')
					.append(SatIPConnection.RTSP_URL_PROTOCOL_PART)
					.append(device.getDeviceAddress().getHostAddress())
					.append(":").append(Integer.toString(PORT_SERVER))
					.append("/stream=").append(streamId).append(' ')
					.append(SatIPConnection.RTSP_VERSION_STRING)
					.append(SatIPConnection.CRLF);

			try {
				sendRequest(packet.toString());
			} catch (final IOException e) {
				LOG.log(Level.WARNING,
						"Problem while closing Sat>IP session for "
								+ device.getFriendlyName(), e);
			}
		} finally {
			stopSession();
		}
	}
}
