package org.solbevo.upnp.profile.upnp.service;

import org.solbevo.upnp.profile.IServiceProfile;

/**
 * Profile Interface matching UPnP actions defined in RenderingControl service (refer to official service description)
 */
public interface IRenderingControlServiceProfile extends IServiceProfile {

}
