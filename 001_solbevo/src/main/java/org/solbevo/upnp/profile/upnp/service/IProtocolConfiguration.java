package org.solbevo.upnp.profile.upnp.service;

import java.util.Collection;

import org.solbevo.upnp.ProtocolDefinition;
import org.solbevo.upnp.misc.ProtocolScope;

/**
 * Protocol buffer of a service profile
 */
public interface IProtocolConfiguration {

	/**
	 * 
	 * @param scope
	 * @return list of protocols
	 * @throws IllegalArgumentException on invalid arguments
	 * @throws IllegalStateException on protocol manager not initialized
	 */
	Collection<ProtocolDefinition> getProtocols(final ProtocolScope scope) throws IllegalArgumentException, IllegalStateException;
	
	/**
	 * Adds the protocol to each given scope unless an identical definition is already there. A
	 * null protocol or empty scopes is ignored.
	 */
	void addProtocol(final ProtocolDefinition protocol, final ProtocolScope... scopes);
	
	/**
	 * 
	 * @param protocol
	 * @param affectAlsoCompatible  set if removing shall also affect compatible protocol definitions (not just identical ones)
	 * @param scopes
	 */
	void removeProtocol(final ProtocolDefinition protocol, final boolean affectAlsoCompatible, final ProtocolScope... scopes);
}
