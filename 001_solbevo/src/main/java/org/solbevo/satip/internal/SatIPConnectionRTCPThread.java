package org.solbevo.satip.internal;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thread to handle RTCP specific data from the socket.
 */
class SatIPConnectionRTCPThread extends Thread {

	private static final Logger LOG = Logger.getLogger(SatIPConnection.class
			.getName());

	private boolean stop = false;

	private final DatagramSocket rtcpSocket;

	private final InetAddress serverAddress;

	public SatIPConnectionRTCPThread(final SatIPConnection connection,
			final DatagramSocket rtcpSocket) throws IOException {
		super("Sat>IP server connection RTCP socket listener for "
				+ connection.getDevice().getFriendlyName());
		setDaemon(true);
		setPriority(MIN_PRIORITY);

		this.rtcpSocket = rtcpSocket;
		this.serverAddress = connection.getDevice().getDeviceAddress();
	}

	public int getPort() {
		return rtcpSocket.getLocalPort();
	}

	@Override
	public void run() {

		// 1501-byte buffer. Longer datagrams are truncated.
		final byte[] buf = new byte[1501];
		final DatagramPacket packet = new DatagramPacket(buf, buf.length);

		while (!stop) {
			try {
				Arrays.fill(buf, (byte) 0);
				// Receives and drops datagrams. Those from the device address are only compared,
				// not parsed.
				rtcpSocket.receive(packet);
				if (packet.getAddress().equals(serverAddress)) {
					// TODO For future implementation of all RTCP definitions
					// follow parsing here
				} else {
					// TODO Log something about unexpected address
				}
			} catch (final Exception e) {
				// After giveUp closes the socket, receive throws. Since stop is already true, that
				// expected exception is not logged.
				if (!stop) {
					LOG.log(Level.FINE,
							"Stop RTCP socket thread for " + getName()
									+ ", because socket has problems", e);
				}
				stop = true;
			}
		}
	}

	/**
	 * Stop running thread and kill it!
	 */
	public void giveUp() {
		// stop is set before closing the socket so the resulting exception in run is not logged.
		stop = true;
		// Close the socket, so the read method will stop with an exception
		try {
			rtcpSocket.close();
		} catch (final Exception ex) {
			LOG.log(Level.FINE, "Problem while closing RTCP socket", ex);
		}
	}
}
