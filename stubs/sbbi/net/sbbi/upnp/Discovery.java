/*
 * Stand-in for the SBBI UPnP library class net.sbbi.upnp.Discovery, written from this project's
 * callers (only the members they use).
 */
package net.sbbi.upnp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;

/**
 * Sends SSDP M-SEARCH requests. Replies are not read here: the search goes out from port 1901,
 * where the project's own listener (UPnPDiscoveryListener) receives them.
 */
public class Discovery {

	private Discovery() {
	}

	/**
	 * Sends one M-SEARCH to 239.255.255.250:1900 from the given address, source port 1901.
	 * 
	 * @param src local address to send from
	 * @param ttl multicast time to live
	 * @param mx maximum wait in seconds the devices may take to answer
	 * @param searchTarget the ST value, e.g. "ssdp:all"
	 * @throws IOException if the socket cannot be bound or the message cannot be sent
	 */
	public static void sendSearchMessage(InetAddress src, int ttl, int mx, String searchTarget)
			throws IOException {
		String msg = "M-SEARCH * HTTP/1.1\r\n" + "HOST: 239.255.255.250:1900\r\n"
				+ "MAN: \"ssdp:discover\"\r\n" + "MX: " + mx + "\r\n" + "ST: " + searchTarget + "\r\n\r\n";
		byte[] data = msg.getBytes("US-ASCII");
		// a MulticastSocket binds with SO_REUSEADDR, so it can share port 1901 with the listener
		MulticastSocket socket = new MulticastSocket(new InetSocketAddress(src, 1901));
		try {
			socket.setTimeToLive(ttl);
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("239.255.255.250"), 1900));
		} finally {
			socket.close();
		}
	}
}
