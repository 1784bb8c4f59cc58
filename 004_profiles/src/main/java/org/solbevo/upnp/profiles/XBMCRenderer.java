package org.solbevo.upnp.profiles;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;

import net.sbbi.upnp.services.UPNPService;

import org.solbevo.upnp.ProtocolDefinition;
import org.solbevo.upnp.misc.ProtocolScope;
import org.solbevo.upnp.profile.AbstractDeviceAndServiceProfile;
import org.solbevo.upnp.profile.IContentURIModificator;
import org.solbevo.upnp.profile.upnp.service.IConnectionManagerServiceProfile;
import org.solbevo.upnp.profile.upnp.service.IProtocolConfiguration;
import org.solbevo.upnp.profile.upnp.service.IRenderingControlServiceProfile;
import org.solbevo.upnp.profile.upnp.service.ServiceFunctionalityType;

/**
 * provides: ConnectionManager and RenderingControl
 */
public class XBMCRenderer extends AbstractDeviceAndServiceProfile
													implements IConnectionManagerServiceProfile, IRenderingControlServiceProfile {

	public void redefineSupportedProtocols(IProtocolConfiguration protocolConfiguration) {
		// MKV video and FLAC audio are added for both local and server scopes.
		protocolConfiguration.addProtocol(ProtocolDefinition.PROTOCOL_MKV_VIDEO, new ProtocolScope[] {ProtocolScope.LOCAL, ProtocolScope.SERVER});
		protocolConfiguration.addProtocol(ProtocolDefinition.PROTOCOL_FLAC_AUDIO, new ProtocolScope[] {ProtocolScope.LOCAL, ProtocolScope.SERVER});
	}
		
	@Override
	public boolean isFunctionalityEnabled(UPNPService service, ServiceFunctionalityType function) {
		switch (function) {
		
			// Only dB volume actions are disabled. The rest is left to the superclass.
			case ACTIONS_VOLUMEDB: return false;
		}
		return super.isFunctionalityEnabled(service, function);
	}

	@Override
	public void modifyContentURI(IContentURIModificator modificator) {
		// The base modification runs first, so the scheme replacement below is applied on top of
		// it.
		super.modifyContentURI(modificator);
		if (this.isRTPMulticast(modificator.getOriginalURI())) {
			modificator.replaceURIScheme("udp");
		}
	}

	/**
	 * An rtp stream is a multicast stream if the host, declared in the stream
	 * URI, is a valid multicast address.
	 * 
	 * @param uri the URI to examine for being a multicast rtp stream.
	 * @return {@code true}, if the stream's scheme is rtp, and it's host part declares a 
	 * 	    multicast host, and {@code false} if the given scheme is not {@code rtp} or
	 *      the host is not a valid address or the host is a unicast address.
	 */
	private boolean isRTPMulticast(URI uri) {
		try {
			// The host is resolved before the scheme is checked, so every URI's host is looked up.
			// An unresolvable host yields false rather than an exception.
			InetAddress address = InetAddress.getByName(uri.getHost());
			if (!"rtp".equalsIgnoreCase(uri.getScheme()))
				return false;
			return address.isMulticastAddress();
		} catch (UnknownHostException e) {
			return false;
		}
	}
}
