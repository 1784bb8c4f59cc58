package org.solbevo.upnp.profile.upnp.service;

import org.solbevo.upnp.profile.IServiceProfile;

/**
 * Profile Interface matching UPnP actions defined in AVTransport service (refer to official service description)
 */
public interface IAVTransportServiceProfile extends IServiceProfile {

	/**
	 * 
	 * @return tracker for transport state
	 */
	TransportStateTracker getTransportStateTracker();
}
