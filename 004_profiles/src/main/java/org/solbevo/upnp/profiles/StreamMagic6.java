/*
 * Profile covering connection manager, rendering control and AV transport. It adds FLAC audio to
 * the supported protocols and switches off muting and pause, and leaves every other functionality
 * decision to the base class.
 */
package org.solbevo.upnp.profiles;

import net.sbbi.upnp.services.UPNPService;

import org.solbevo.upnp.ProtocolDefinition;
import org.solbevo.upnp.misc.ProtocolScope;
import org.solbevo.upnp.profile.AbstractDeviceAndServiceProfile;
import org.solbevo.upnp.profile.upnp.service.IAVTransportServiceProfile;
import org.solbevo.upnp.profile.upnp.service.IConnectionManagerServiceProfile;
import org.solbevo.upnp.profile.upnp.service.IProtocolConfiguration;
import org.solbevo.upnp.profile.upnp.service.IRenderingControlServiceProfile;
import org.solbevo.upnp.profile.upnp.service.ServiceFunctionalityType;

/**
 * provides service ConnectionManager, RenderingControl & AVTransport
 */
public class StreamMagic6 extends AbstractDeviceAndServiceProfile 
	implements IConnectionManagerServiceProfile, IRenderingControlServiceProfile, IAVTransportServiceProfile {

	public void redefineSupportedProtocols(IProtocolConfiguration protocolConfiguration) {
		// FLAC is registered for both the LOCAL and SERVER scopes.
		protocolConfiguration.addProtocol(ProtocolDefinition.PROTOCOL_FLAC_AUDIO, new ProtocolScope[] {ProtocolScope.LOCAL, ProtocolScope.SERVER});
	}
	
	@Override
	public boolean isFunctionalityEnabled(UPNPService service, ServiceFunctionalityType function) {
		switch (function) {
		
			// Muting and pause return false whatever service is passed. Every other function type
			// is decided by the superclass.
			case ACTIONS_MUTING : return false;
			case ACTION_PAUSE : return false;
		}
		return super.isFunctionalityEnabled(service, function);
	}
}
