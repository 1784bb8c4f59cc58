/*
 * Stand-in for the SBBI UPnP library interface net.sbbi.upnp.DiscoveryEventHandler, written from
 * this project's callers.
 */
package net.sbbi.upnp;

import java.net.InetAddress;
import java.net.URL;

/**
 * Receives SSDP NOTIFY announcements.
 */
public interface DiscoveryEventHandler {

	/**
	 * An ssdp:alive announcement.
	 */
	void eventSSDPAlive(InetAddress host, String usn, String udn, String service, String maxAge,
			URL location);

	/**
	 * An ssdp:byebye announcement.
	 */
	void eventSSDPByeBye(InetAddress host, String usn, String udn, String service);
}
