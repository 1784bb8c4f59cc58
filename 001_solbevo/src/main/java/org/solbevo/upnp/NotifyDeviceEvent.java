/*
 * Immutable record of one device notification: sender address, usn, udn, nt, the max-age value as
 * text, description location and optional vendor information. All fields are set once by the
 * constructor and then only read through getters.
 */
package org.solbevo.upnp;

import java.net.InetAddress;
import java.net.URL;

public class NotifyDeviceEvent {
	
	private final String usn;
	private final String udn;	
	private final String nt;
	private final String maxAge;
	private final URL location;
	private final String vendorInformation;
	private final InetAddress from;
	
	/**
	 * For notifications without vendor information; passes null to the full constructor, so
	 * getVendorInformation returns null for such events.
	 */
	public NotifyDeviceEvent(InetAddress from, String usn, String udn, String nt, String maxAge, URL location) {
		this(from, usn, udn, nt, maxAge, location, null);
	}
	
	public NotifyDeviceEvent(InetAddress from, String usn, String udn, String nt, String maxAge, URL location, String vendorInformation) {
		this.from = from;
		this.usn = usn;
		this.udn = udn;
		this.nt = nt;
		this.maxAge = maxAge;
		this.location = location;
		this.vendorInformation = vendorInformation;
	}
	
	public InetAddress getFrom() {
		return from;
	}

	public String getUsn() {
		return usn;
	}
	
	public String getUdn() {
		return udn;
	}

	public String getNt() {
		return nt;
	}

	public String getMaxAge() {
		return maxAge;
	}

	public URL getLocation() {
		return location;
	}
	
	public String getVendorInformation() {
		return vendorInformation;
	}
}
