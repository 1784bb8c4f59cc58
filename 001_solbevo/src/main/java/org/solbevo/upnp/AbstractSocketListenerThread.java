package org.solbevo.upnp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sbbi.upnp.Discovery;

/**
 * This class must be extended by a subclass being responsible to deal with announcement
 * or discovery messages being sent over multicast on UPnP.
 *  
 *
 */
abstract class AbstractSocketListenerThread extends Thread {
    /**
     * Socket timeout in milliseconds: Periodically let break the "receive" => look if thread must go down, set a socket
     * timeout to permit an exit from receive after this duration.
     */
    private static final int DEFAULT_TIMEOUT = 250;
    protected static final Logger LOG = Logger.getLogger(Discovery.class.getName());
    private volatile boolean stop = false;
    private final MulticastSocket socketMC;
    /**
     * Datagram used to parse the notify messages
     */
    private final DatagramPacket input;
	
	/**
	 * create a discovery listener thread object Multicast SSDP sockets.
	 */
	public AbstractSocketListenerThread(InetAddress inetAddressInterface, int port) throws IOException {
    	// Daemon so a running listener never keeps the JVM alive; minimum priority because it
    	// mostly waits on the socket.
    	setDaemon(true);
    	setPriority(Thread.MIN_PRIORITY);

    	// Created unbound so it can be bound to one interface address and port before the group is
    	// joined.
    	socketMC = new MulticastSocket(null);
    	try {
    	socketMC.bind(new InetSocketAddress(inetAddressInterface, port));
    	socketMC.setTimeToLive(4);
    	// Makes receive return every 250 ms so the loop re-checks stop; without it the thread
    	// blocks until a packet arrives.
    	socketMC.setSoTimeout(DEFAULT_TIMEOUT);
    	// Joins the SSDP multicast group, where announcements and searches are sent.
    	socketMC.joinGroup(InetAddress.getByName("239.255.255.250"));
    	} catch (IOException _ioe) {
    		socketMC.close();
    		throw _ioe;
    	}
    
    	// One 2048-byte buffer is reused for every packet: longer datagrams are cut off, and
    	// listenBroadCast must be done with the data before the next receive overwrites it.
    	byte[] buf = new byte[2048];
    	input = new DatagramPacket(buf, buf.length);
    }
    
    @Override
    public final void run() {
    	// Timeouts are the normal idle case. After giveUp closes the socket, receive throws a
    	// SocketException, which is also swallowed here.
    	while (!stop) {
    		try {
    			socketMC.receive(input);
    			listenBroadCast(input);
    		} catch (SocketTimeoutException _st) { 
    		} catch (SocketException _se) {
    		} catch (Exception _ex) {
    		    LOG.log(Level.SEVERE, "Problem while listening for announcement broadcasts of UPnP gadgets", _ex);
    		}
    	}
    	// If giveUp already closed the socket, leaveGroup fails and the close is skipped; both
    	// outcomes are ignored.
    	try {
    		socketMC.leaveGroup(InetAddress.getByName("239.255.255.250"));
    		socketMC.close();
    	} catch (Exception _ex) {
    	    // ignore this one: housekeeping which failed.
    	}
    }
    /**
     * Handles a received announcement respectively discovery message.
     * @param inputMessage datagram packet, the broadcast endpoint.
     * @throws IOException in case of troubles with reading from the <code>DatagramPacket</code>.
     */
    protected abstract void listenBroadCast(DatagramPacket inputMessage) throws IOException;
    
    /**
     * Closing the socket ends a blocked receive at once instead of waiting for the next timeout.
     */
    public void giveUp() {
    	stop = true;
    	try {
    		socketMC.close();
    	} catch (Exception _ex) {
    	    _ex.printStackTrace();
    	}
    }
	
	/**
	 * Collects every address of every interface, loopback and IPv6 included. On failure, what was
	 * gathered so far is returned, so the result may be empty but is never null.
	 */
	public static InetAddress[] determineAvailableAdresses() {
		ArrayList<InetAddress> listAddresses = new ArrayList<InetAddress>();
		try {
			Enumeration<NetworkInterface> enumIfcs = NetworkInterface.getNetworkInterfaces();
			while (enumIfcs.hasMoreElements()) {
				NetworkInterface ifc = enumIfcs.nextElement();
				Enumeration<InetAddress> enumAdresses = ifc.getInetAddresses();
				while (enumAdresses.hasMoreElements()) {
					InetAddress address = enumAdresses.nextElement();
					listAddresses.add(address);
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return listAddresses.toArray(new InetAddress[listAddresses.size()]);
	}
}
