/*
 * Shapes what this player is offered: it adds MP4 video for server scope, MKV for local and server
 * scope, and FLAC for local scope only, and it drops OGG audio in both scopes. For local-scope
 * content URIs, it pins the MIME type query parameter and, for FLAC content, replaces the fragment
 * with the AC3 extension.
 */
package org.solbevo.upnp.profiles;

import org.solbevo.upnp.ProtocolDefinition;
import org.solbevo.upnp.misc.FileExtension;
import org.solbevo.upnp.misc.ProtocolScope;
import org.solbevo.upnp.profile.AbstractDeviceAndServiceProfile;
import org.solbevo.upnp.profile.IContentURIModificator;
import org.solbevo.upnp.profile.upnp.service.IAVTransportServiceProfile;
import org.solbevo.upnp.profile.upnp.service.IConnectionManagerServiceProfile;
import org.solbevo.upnp.profile.upnp.service.IProtocolConfiguration;

public class PopcornHourA110  extends AbstractDeviceAndServiceProfile implements	IAVTransportServiceProfile, IConnectionManagerServiceProfile {


	@Override
	public void redefineSupportedProtocols(IProtocolConfiguration protocolConfiguration) {

		protocolConfiguration.addProtocol(ProtocolDefinition.PROTOCOL_MP4_VIDEO, new ProtocolScope[] { ProtocolScope.SERVER });
		protocolConfiguration.addProtocol(ProtocolDefinition.PROTOCOL_MKV_VIDEO, new ProtocolScope[] { ProtocolScope.LOCAL, ProtocolScope.SERVER });

		// FLAC is offered locally only and gets rewritten to AC3 in modifyContentURI
		protocolConfiguration.addProtocol(ProtocolDefinition.PROTOCOL_FLAC_AUDIO, new ProtocolScope[] { ProtocolScope.LOCAL });

		protocolConfiguration.removeProtocol(ProtocolDefinition.PROTOCOL_OGG_AUDIO, true, new ProtocolScope[] { ProtocolScope.LOCAL, ProtocolScope.SERVER });
	}

	@Override
	public void modifyContentURI(IContentURIModificator modificator) {

		// The base-class URI changes run first, so the local adjustments below are applied on top
		// of them.
		super.modifyContentURI(modificator);

		// Any scope other than LOCAL keeps only the base-class changes.
		if (modificator.getScope() != ProtocolScope.LOCAL)
			return;

		// The MIME type is read from the URI's protocol before the fragment is replaced below.
		String mimetype = modificator.getURIProtocol().getContentFormat();

		// force provider mimetype information
		modificator.setQueryParameterMimetype(mimetype);

		// FLAC to AC3 workaround
		if (ProtocolDefinition.PROTOCOL_FLAC_AUDIO.isCompatible(modificator.getURIProtocol()))
			modificator.replaceFragment(FileExtension.AC3.getExtension());
	}
}
