package org.solbevo.bonjour.rtsp;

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
 * Class to receive the Time Sync RTP packets, if any. Receiving gets switched on/off by {@link BonjourConnection}. To have less "hick ups" on
 * on/off receiving RTP packets, the packet delivery is decoupled from the actual receiving via the datagram socket listening.
 */
class BonjourConnectionRTPThread extends Thread {
	/**
	 * Hands received packets to the connection on a separate thread, so a slow deliverRTPPackets
	 * call doesn't hold up the socket reads.
	 */
	private class DeliveryThread extends Thread {
		private final Collection<RTPPacket> packets = new LinkedList<RTPPacket>();

		public DeliveryThread() {
			setDaemon( true );
			setPriority( Thread.MAX_PRIORITY );
			setName( BonjourConnectionRTPThread.this.getName() + " (Delivery)" );
		}

		@Override
		public void run() {
			while( !stop ) {
				Collection <RTPPacket> packetsCopy;
				synchronized( packets ) {
					// Copy and clear under the lock, then deliver outside it, so deliverPacket can
					// keep queuing while the connection handles this batch.
					packetsCopy = new ArrayList <>( packets );
					packets.clear();
				}
				// The batch may be empty, e.g. on the first pass before any packet has arrived.
				connection.deliverRTPPackets( packetsCopy );
				synchronized( packets ) {
					try {
						if( packets.isEmpty() && !stop ) packets.wait();
					} catch( InterruptedException e ) {
						e.printStackTrace();
					}
				}
			}
		}

		public void deliverPacket( RTPPacket rtpPacket ) {
			// Null packets are dropped and never queued.
			if( rtpPacket == null ) return;
			synchronized( packets ) {
				packets.add( rtpPacket );
				packets.notifyAll();
			}
		}
	}

	/** Logger */
	private static final Logger LOG = Logger.getLogger( BonjourConnection.class.getName() );

	/** Stop? */
	private volatile boolean stop = false;

	/** The RTP socket port to listen on */
	private final int port;

	/** The RTP socket to receive data on or null, if receiving is currently deactivated */
	private DatagramSocket rtpSocket = null;

	/** The connection which we belong to */
	private final BonjourConnection connection;

	/** Synchronization lock */
	private final Object lock = new Object();

	/**
	 * Constructor.
	 */
	public BonjourConnectionRTPThread(BonjourConnection connection, final int port) throws IOException {
		super( "Bonjour server connection RTP socket listener for " + connection.getDevice().getFriendlyName() );
		setDaemon( true ); // we're a daemon
		setPriority( Thread.MAX_PRIORITY );
		this.port = port;
		this.connection = connection;
	}

	/**
	 * Getter.
	 * @return The RTP listener port of this thread
	 */
	public int getPort() {
		return port;
	}

	/**
	 * While receiving is deactivated this blocks until activateReceiving or giveUp calls
	 * notifyAll. An interrupt just returns to the caller's loop, which checks again.
	 */
	private void checkActivation() {
		synchronized( lock ) {
			try {
				if( rtpSocket == null ) lock.wait();
			} catch( InterruptedException e ) { }
		}
	}

	@Override
	public void run() {
		LOG.info( "RTP receiver on port " + port );
		// A datagram longer than the buffer is cut to the buffer size, so a received length of
		// 1501 marks a packet larger than 1500 bytes.
		byte[] buf = new byte[ 1500 + 1 ]; // max packet size is 1500 bytes, overflow detect
		DatagramPacket packet = new DatagramPacket( buf, buf.length );
		RTPPacketParser parser = new RTPPacketParser();
		DeliveryThread deliveryThread = new DeliveryThread();
		deliveryThread.start();
		while( !stop ) {
			checkActivation();			
			if( stop ) break;
			DatagramSocket socket = null;
			try {
				synchronized( lock ) {
					// The socket can have been removed between checkActivation and taking the
					// lock.
					if( rtpSocket == null ) continue;
					// Fill the buffer w/ zeros before reusing the packet for the next receive
					Arrays.fill( buf, (byte) 0 );
					socket = rtpSocket;
				}
				socket.receive( packet );
				
				// Datagrams from any host other than the device are ignored.
				if( !packet.getAddress().equals( connection.getDevice().getDeviceAddress() ) ) {
					continue;
				}
				RTPPacket rtpPacket = parser.parseData( packet.getData(), packet.getLength() );
				LOG.info( "Received timing packet:" + rtpPacket );
				deliveryThread.deliverPacket( rtpPacket );
			} catch( Exception e ) {
				synchronized( lock ) {
					// A socket closed by deactivateReceiving only ends this receive.
					if( !stop && socket != null && socket != rtpSocket ) continue;
				}
				if( !stop ) {
					// log error of failed receive() only if we didn't intentionally stop receiving
					LOG.log( Level.FINE, 
							 "Stop RTP socket thread for " + getName() + ", because socket has problems", e );
				}
				// Any other receive failure ends this thread for good, including the one caused by
				// giveUp closing the socket. The connection is told to stop its listener.
				stop = true;
			 	connection.stopSocketListener();
			}
		}
		synchronized( deliveryThread.packets ) {
			deliveryThread.packets.notifyAll();
		}
	}

	/**
	 * Check if we're currently receiving data
	 * @return <code>true</code> if we do currently receive data - <code>false</code> otherwise
	 */
	public boolean isReceivingActive() {
		synchronized( lock ) {
			return rtpSocket != null;
		}
	}

	/**
	 * Activate receiving data.
	 * @param theSocket The socket to use for receiving data from
	 */
	void activateReceiving( DatagramSocket theSocket ) {
		// Any previous socket is closed before the new one is installed and the waiting receiver
		// is woken.
		deactivateReceiving();
		synchronized( lock ) {
			rtpSocket = theSocket;
			lock.notifyAll();
		}
	}

	/**
	 * Deactivate receiving data.
	 */
	void deactivateReceiving() {
		synchronized( lock ) {
			try {
				if( rtpSocket != null ) rtpSocket.close();
			} catch( Exception ex ) {
				LOG.log( Level.FINE, "Problem while closing RTP socket", ex );
			}
			// A null socket makes run wait in checkActivation.
			rtpSocket = null;
		}
	}

	/**
	 * Give up - this stops listening and the thread will be dead afterwards.
	 */
	public void giveUp() {
        // stop is set before the socket is closed, so the receive failure this causes is not
        // logged.
        stop = true;
        deactivateReceiving();
        // Wakes run if it is waiting in checkActivation, so it sees stop and exits.
        synchronized( lock ) {
            lock.notifyAll();
        }
    }
}
