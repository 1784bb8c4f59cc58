/*
 * Receives RTP datagrams on one UDP socket, parses those whose sender is the connection's device,
 * and queues them for an inner delivery thread that passes batches to the connection's listeners.
 * Receiving stays paused until activateReceiving is called, and deactivateReceiving pauses it
 * again before the next receive. giveUp sets the stop flag shared by both threads, wakes a paused
 * loop and closes the socket so a blocked receive fails. A receive or parse exception stops the
 * thread and makes the connection drop both its RTP and RTCP handlers.
 */
package org.solbevo.satip.internal;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.solbevo.satip.rtp.RTPPacket;
import org.solbevo.satip.rtp.RTPPacketParser;

/**
 * Thread to handle RTP specific data from the socket.
 */
class SatIPConnectionRTPThread extends Thread {

	private class DeliveryThread extends Thread {

		private final Collection<RTPPacket> packets = new LinkedList<RTPPacket>();

		public DeliveryThread() {
			setDaemon(true);
			setPriority(MAX_PRIORITY);
			setName(SatIPConnectionRTPThread.this.getName() + " (Delivery)");
		}

		@Override
		public void run() {
			// The first pass runs before any packet arrives, so listeners may receive an empty
			// batch.
			while (!stop) {

				Collection<RTPPacket> packetsCopy;
				synchronized (packets) {
					// Taking a copy and clearing under the lock lets the receiver keep queueing
					// while listeners run outside it.
					packetsCopy = new ArrayList<RTPPacket>(packets);
					packets.clear();
				}

				connection.deliverRTPPackets(packetsCopy);

				synchronized (packets) {
					try {
						// The wait happens only if nothing was queued during delivery, so packets
						// added meanwhile go out on the next pass instead of waiting for another
						// notify.
						if (packets.isEmpty() && !stop) {
							packets.wait();
						}
					} catch (final InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		public void deliverPacket(final RTPPacket rtpPacket) {

			if (rtpPacket == null) {
				return;
			}

			synchronized (packets) {
				packets.add(rtpPacket);
				packets.notifyAll();
			}
		}
	}

	private static final Logger LOG = Logger.getLogger(SatIPConnection.class
			.getName());

	private boolean stop = false;

	private boolean receivingActive = false;

	private final DatagramSocket rtpSocket;

	private final SatIPConnection connection;

	private final Object lock = new Object();

	public SatIPConnectionRTPThread(final SatIPConnection connection,
			final DatagramSocket socketRTP) throws IOException {
		super("Sat>IP server connection RTP socket listener for "
				+ connection.getDevice().getFriendlyName());
		setDaemon(true);
		setPriority(MAX_PRIORITY);

		this.rtpSocket = socketRTP;
		this.connection = connection;
	}

	public int getPort() {
		return rtpSocket.getLocalPort();
	}

	private void checkActivation() {
		synchronized (lock) {
			try {
				if (!receivingActive) {
					// activateReceiving and giveUp both notify this lock to end the wait.
					lock.wait();
				}
			} catch (final InterruptedException e) {
				// Nothing todo, just check again against active
			}
		}
	}

	@Override
	public void run() {

		final byte[] buf = new byte[1501];
		final DatagramPacket packet = new DatagramPacket(buf, buf.length);

		// This RTPPacketParser should only be used by this Thread, so no sync
		// here (DeliveryThread only delivers)
		final RTPPacketParser parser = new RTPPacketParser();

		final DeliveryThread deliveryThread = new DeliveryThread();
		deliveryThread.start();

		// Check out the thread stop is not active and for 'thread unparking'
		while (!stop) {
			checkActivation();
			if (stop) {
				break;
			}
			try {
				synchronized (lock) {
					if (rtpSocket == null) {
						continue;
					}
				}

				Arrays.fill(buf, (byte) 0);
				rtpSocket.receive(packet);
				if (packet.getAddress().equals(
						connection.getDevice().getDeviceAddress())) {
					// Only the received length is parsed, not the whole 1501-byte buffer.
					final RTPPacket rtpPacket = parser.parseData(
							packet.getData(), packet.getLength());
					deliveryThread.deliverPacket(rtpPacket);
				} else {
					// TODO Log something about unexpected address
				}
			} catch (final Exception e) {
				if (!stop) {
					LOG.log(Level.FINE,
							"Stop RTP socket thread for " + getName()
									+ ", because socket has problems", e);
				}
				stop = true;
				// Clearing both handlers on the connection lets the next sendSETUP allocate a
				// fresh port pair.
				connection.stopSocketListener();
			}
		}

		// Wakes the delivery thread if it is waiting on an empty queue, so it sees stop and exits.
		synchronized (deliveryThread.packets) {
			deliveryThread.packets.notifyAll();
		}
	}

	public boolean isReceivingActive() {
		synchronized (lock) {
			return receivingActive;
		}
	}

	void activateReceiving() {
		synchronized (lock) {
			receivingActive = true;
			lock.notifyAll();
		}
	}

	void deactivateReceiving() {
		synchronized (lock) {
			receivingActive = false;
		}
	}

	/**
	 * Stop running thread and kill it!
	 */
	public void giveUp() {
		stop = true;
		deactivateReceiving();
		synchronized (lock) {
			lock.notifyAll();
		}
		// The blocked receive then throws, and the catch skips logging because stop is already
		// set.
		rtpSocket.close();
	}
}
