/*
 * Stand-in for the SBBI UPnP library enum net.sbbi.upnp.services.ServiceTypeName (part of the
 * modified library this project used), written from this project's callers.
 */
package net.sbbi.upnp.services;

/**
 * The service types this project works with; identifiers without the version, like
 * org.solbevo.upnp.DeviceType.
 */
public enum ServiceTypeName {
	AVTRANSPORT("urn:schemas-upnp-org:service:AVTransport"),
	CONNECTION_MANAGER("urn:schemas-upnp-org:service:ConnectionManager"),
	CONTENT_DIRECTORY("urn:schemas-upnp-org:service:ContentDirectory"),
	RENDERING_CONTROL("urn:schemas-upnp-org:service:RenderingControl");

	private final String identifier;

	private ServiceTypeName(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * @return e.g. "urn:schemas-upnp-org:service:AVTransport", without version
	 */
	public String getIdentifier() {
		return identifier;
	}
}
