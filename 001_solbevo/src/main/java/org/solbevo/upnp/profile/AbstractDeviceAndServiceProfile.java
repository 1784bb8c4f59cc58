package org.solbevo.upnp.profile;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.services.UPNPService;

import org.solbevo.upnp.misc.FileExtension;
import org.solbevo.upnp.misc.ProtocolScope;
import org.solbevo.upnp.profile.upnp.service.IProtocolConfiguration;
import org.solbevo.upnp.profile.upnp.service.ServiceFunctionalityType;
import org.solbevo.upnp.profile.upnp.service.TransportStateTracker;

/**
 * Common base class for any available service profile. The profile is automatically
 * shared in between any service type of a device. This class will provide and maintain
 * additional internal status data needed by the implementing profiles.
 */
public abstract class AbstractDeviceAndServiceProfile  implements IDeviceProfile, IServiceProfile {

	
	/**
	 * Functionality provider for transport state transitions.
	 */
	private final TransportStateTracker trackerTransportState = new TransportStateTracker();
	
	
	/**
	 * The base profile accepts any device. ProfileAccess asks canHandle only after all declared
	 * patterns and service types matched, so an override can only narrow that selection further.
	 */
	public boolean canHandle(final UPNPDevice device) {
		return true;
	}
	
	
	/**
	 * No device functionality is ever refused here. DeviceFunctionalityType declares no constants,
	 * so only null can reach this parameter.
	 */
	public boolean isFunctionalityEnabled(
			UPNPDevice device, 
			DeviceFunctionalityType function) {
		return true;
	}
	
	
	/**
	 * Every service functionality is enabled by default; subclasses may switch single
	 * functionalities off per service.
	 */
	public boolean isFunctionalityEnabled(
			UPNPService service, 
			ServiceFunctionalityType function) {
		return true;
	}
	
	
	/**
	 * Left empty so that subclasses only override when a device needs a different protocol set.
	 */
	public void redefineSupportedProtocols(
			IProtocolConfiguration protocolConfiguration) {
		// we do not redefine anything in the base profile
	}
	
	
	public void modifyContentURI(final IContentURIModificator modificator) {
		
		// Only URIs of local scope get the extension fragment; any other scope keeps its URI
		// unchanged.
		if ( modificator.getScope() != ProtocolScope.LOCAL )
			return;
		
		// we add a fragment with the file extension to the URI
		final FileExtension extension = 
			FileExtension.determineExtension(modificator.getURIProtocol());
		
		// A protocol without a known file extension leaves the existing fragment as it is.
		if ( extension != null )
			modificator.replaceFragment(extension.getExtension());
	}
	
	/**
	 * Always returns the same tracker for this profile instance, so transport state persists
	 * across calls.
	 */
	public TransportStateTracker getTransportStateTracker() {
		return this.trackerTransportState;
	}
	
}
