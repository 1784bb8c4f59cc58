package org.solbevo.upnp.profile;

import net.sbbi.upnp.services.UPNPService;

import org.solbevo.upnp.profile.upnp.service.ServiceFunctionalityType;

/**
 * Basic interface for accessing any service profile.
 */
public interface IServiceProfile {

	
	/**
	 * Functionality switch evaluated per service rather than per device.
	 */
	boolean isFunctionalityEnabled(
			final UPNPService service,
			final ServiceFunctionalityType functionality);
}
