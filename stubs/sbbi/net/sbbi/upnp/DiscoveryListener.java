/*
 * Stand-in for the SBBI UPnP library class net.sbbi.upnp.DiscoveryListener, written from this project's
 * callers (only the members they use).
 */
package net.sbbi.upnp;

/**
 * The library's listener for SSDP search responses. This project listens with its own
 * UPnPDiscoveryListener, so this stand-in opens no socket and starts no thread.
 */
public class DiscoveryListener {

	private static final DiscoveryListener instance = new DiscoveryListener();

	private DiscoveryListener() {
	}

	public static DiscoveryListener getInstance() {
		return instance;
	}

	/**
	 * The library marked its listener threads as daemons. No thread runs here, so there is nothing
	 * to mark.
	 */
	public void setDaemon(boolean daemon) {
	}
}
