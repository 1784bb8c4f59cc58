/*
 * Stand-in for the SBBI UPnP library class net.sbbi.upnp.services.ServiceActionArgument, written
 * from this project's callers (only the members they use).
 */
package net.sbbi.upnp.services;

/**
 * An argument of an action of a SCPD.
 */
public class ServiceActionArgument {

	final String name;
	/**
	 * "in" or "out"
	 */
	final String direction;
	private final ServiceStateVariable relatedStateVariable;

	ServiceActionArgument(String name, String direction, ServiceStateVariable relatedStateVariable) {
		this.name = name;
		this.direction = direction;
		this.relatedStateVariable = relatedStateVariable;
	}

	/**
	 * @return the state variable giving the argument's type, <code>null</code> if the SCPD names
	 *         none or an unknown one
	 */
	public ServiceStateVariable getRelatedStateVariable() {
		return relatedStateVariable;
	}
}
