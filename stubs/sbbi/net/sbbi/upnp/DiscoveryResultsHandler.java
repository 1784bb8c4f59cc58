/*
 * Stand-in for the SBBI UPnP library interface net.sbbi.upnp.DiscoveryResultsHandler, written from
 * this project's callers.
 */
package net.sbbi.upnp;

import java.net.InetAddress;
import java.net.URL;

/**
 * Receives the devices found through SSDP search responses.
 */
public interface DiscoveryResultsHandler {

	/**
	 * @param from sender of the response
	 * @param usn unique service name
	 * @param udn unique device name, the USN up to "::"
	 * @param service the search target (ST) answered
	 * @param maxAge the max-age of the Cache-Control header, in seconds
	 * @param descUrl location of the device description
	 * @param osName the SERVER header
	 */
	void discoveredDevice(InetAddress from, String usn, String udn, String service, String maxAge,
			URL descUrl, String osName);
}
