package org.solbevo.upnp.profile;

import org.solbevo.upnp.profile.upnp.service.IAVTransportServiceProfile;
import org.solbevo.upnp.profile.upnp.service.IConnectionManagerServiceProfile;
import org.solbevo.upnp.profile.upnp.service.IContentDirectoryServiceProfile;
import org.solbevo.upnp.profile.upnp.service.IRenderingControlServiceProfile;

/**
 * A generic device profile used as a base implementation.
 */
final class GenericDeviceProfile extends AbstractDeviceAndServiceProfile 
		implements IAVTransportServiceProfile, IConnectionManagerServiceProfile,
			IContentDirectoryServiceProfile, IRenderingControlServiceProfile {
	
}
