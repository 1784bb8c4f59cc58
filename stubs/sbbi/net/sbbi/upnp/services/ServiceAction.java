/*
 * Stand-in for the SBBI UPnP library class net.sbbi.upnp.services.ServiceAction, written from this
 * project's callers (only the members they use).
 */
package net.sbbi.upnp.services;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sbbi.upnp.XMLUtil;

import org.w3c.dom.Element;

/**
 * An action of a SCPD with its arguments.
 */
public class ServiceAction {

	private final String name;
	private final List<ServiceActionArgument> arguments = new ArrayList<ServiceActionArgument>();

	ServiceAction(Element action, Map<String, ServiceStateVariable> stateVariables) {
		name = XMLUtil.text(action, "name");
		for (Element argument : XMLUtil.children(action, "argumentList", "argument")) {
			arguments.add(new ServiceActionArgument(XMLUtil.text(argument, "name"),
					XMLUtil.text(argument, "direction"),
					stateVariables.get(XMLUtil.text(argument, "relatedStateVariable"))));
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the argument of direction "out" with that name, or <code>null</code>
	 */
	public ServiceActionArgument getOutActionArgument(String argumentName) {
		for (ServiceActionArgument argument : arguments) {
			if (argument.name.equals(argumentName) && "out".equalsIgnoreCase(argument.direction)) {
				return argument;
			}
		}
		return null;
	}
}
