package org.solbevo.upnp.profile.upnp.service;

import org.solbevo.upnp.profile.IContentURIModificator;
import org.solbevo.upnp.profile.IServiceProfile;

/**
 * Profile Interface matching UPnP actions defined in ConnectionManager service (refer to official service description)
 */
public interface IConnectionManagerServiceProfile extends IServiceProfile {

	/**
	 * allows adjusting the supported protocols
	 * @param protocolConfiguration
	 */
	void redefineSupportedProtocols(IProtocolConfiguration protocolConfiguration);
	
	/**
	 * allows modifying content URIs to customize the final location
	 */
	void modifyContentURI(IContentURIModificator modificator);
}
