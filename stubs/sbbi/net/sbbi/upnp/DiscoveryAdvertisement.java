/*
 * Stand-in for the SBBI UPnP library class net.sbbi.upnp.DiscoveryAdvertisement, written from this project's
 * callers (only the members they use).
 */
package net.sbbi.upnp;

/**
 * The library's listener for SSDP NOTIFY announcements. This project listens with its own
 * UPnPDiscoveryAdvertisement, so this stand-in opens no socket and starts no thread.
 */
public class DiscoveryAdvertisement {

	private static final DiscoveryAdvertisement instance = new DiscoveryAdvertisement();

	private DiscoveryAdvertisement() {
	}

	public static DiscoveryAdvertisement getInstance() {
		return instance;
	}

	/**
	 * The library marked its listener threads as daemons. No thread runs here, so there is nothing
	 * to mark.
	 */
	public void setDaemon(boolean daemon) {
	}
}
