package org.solbevo.upnp.profiles;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.services.ServiceTypeName;
import net.sbbi.upnp.services.UPNPService;

import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.profile.AbstractDeviceAndServiceProfile;
import org.solbevo.upnp.profile.upnp.service.IContentDirectoryServiceProfile;
import org.solbevo.upnp.profile.upnp.service.ServiceFunctionalityType;

/**
 * provides service content directory (upnp 1.0 profile) 
 */
public class KathreinUFS extends AbstractDeviceAndServiceProfile implements IContentDirectoryServiceProfile {

	/**
	 * Accepts a device only if it has a content directory service with no spec version.
	 */
	public boolean canHandle(UPNPDevice device) {
		UPNPService service = UPnPUtil.findService(device, ServiceTypeName.CONTENT_DIRECTORY);
		if (service == null)
			return false;
		if (service.getSpecVersion() != null) // only services without a spec version (upnp 1.0) are handled here
			return false; // there is better profile for this device
		return true;
	}
	
	@Override
	public boolean isFunctionalityEnabled(UPNPService service, ServiceFunctionalityType function) {
		switch (function) {
		
			// Caching is turned off for this content directory. Every other functionality is left
			// to the superclass.
			case CACHING:
				return false;
		}
		return super.isFunctionalityEnabled(service, function);
	}


}
