/*
 * Stand-in for the SBBI UPnP library class net.sbbi.upnp.messages.ActionResponse, written from this
 * project's callers (only the members they use).
 */
package net.sbbi.upnp.messages;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.sbbi.upnp.services.ServiceActionArgument;

/**
 * The out arguments of an answered action, in the order of the answer.
 */
public class ActionResponse {

	private final Map<String, String> values = new LinkedHashMap<String, String>();
	private final Map<String, ServiceActionArgument> arguments = new LinkedHashMap<String, ServiceActionArgument>();

	void addOutArgument(String name, ServiceActionArgument argument, String value) {
		values.put(name, value);
		arguments.put(name, argument);
	}

	public Set<String> getOutActionArgumentNames() {
		return values.keySet();
	}

	/**
	 * @return the SCPD's out argument of that name, <code>null</code> if the SCPD has none
	 */
	public ServiceActionArgument getOutActionArgument(String name) {
		return arguments.get(name);
	}

	/**
	 * @return the value (XML entities resolved), <code>null</code> if the answer has no such argument
	 */
	public String getOutActionArgumentValue(String name) {
		return values.get(name);
	}
}
