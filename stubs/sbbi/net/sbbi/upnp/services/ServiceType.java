/*
 * Stand-in for the SBBI UPnP library class net.sbbi.upnp.services.ServiceType (part of the modified
 * library this project used), written from this project's callers.
 */
package net.sbbi.upnp.services;

/**
 * The type of a service as given in the device description, e.g.
 * "urn:schemas-upnp-org:service:AVTransport:1".
 */
public class ServiceType {

	private final String serviceTypeString;

	ServiceType(String serviceTypeString) {
		this.serviceTypeString = serviceTypeString;
	}

	public String getServiceTypeString() {
		return serviceTypeString;
	}

	/**
	 * @return whether this type is of the given name, in any version
	 */
	public boolean isMatchingTypeName(ServiceTypeName name) {
		return serviceTypeString.startsWith(name.getIdentifier() + ":");
	}
}
