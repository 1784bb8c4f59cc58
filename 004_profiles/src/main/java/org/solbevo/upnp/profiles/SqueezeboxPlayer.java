/*
 * Profile for an AV transport player that turns off seek and supplies its own transport-state
 * tracker. The tracker first takes whatever the base class decides. If the base class does not
 * confirm the state and the requested state is TRANSITIONING, it reports stopped or playing from
 * the current state, but only once that state has lasted long enough.
 */
package org.solbevo.upnp.profiles;

import net.sbbi.upnp.services.UPNPService;

import org.solbevo.upnp.profile.AbstractDeviceAndServiceProfile;
import org.solbevo.upnp.profile.upnp.service.IAVTransportServiceProfile;
import org.solbevo.upnp.profile.upnp.service.ServiceFunctionalityType;
import org.solbevo.upnp.profile.upnp.service.TransportStateTracker;
import org.solbevo.upnp.states.TransportState;

/**
 * provides: AVtransport service
 */
public class SqueezeboxPlayer extends AbstractDeviceAndServiceProfile implements IAVTransportServiceProfile  {

	private final SqueezeboxTransportStateTracker trackerTransportState = new SqueezeboxTransportStateTracker();
	
	public TransportStateTracker getTransportStateTracker() {
		return trackerTransportState;
	}
	
	@Override
	public boolean isFunctionalityEnabled(UPNPService service, ServiceFunctionalityType function) {
		switch (function) {
		
			case ACTION_SEEK:	return false;
		}
		return super.isFunctionalityEnabled(service, function);
	}
	
	private class SqueezeboxTransportStateTracker extends TransportStateTracker {
		@Override
		public boolean isStopped(TransportState requestedState) {
			boolean isStopped = super.isStopped(requestedState);
			if (isStopped)
				return isStopped;
			if (TransportState.TRANSITIONING == requestedState) {
				// Example: if TRANSITIONING is requested while the current state has been STOPPED
				// for 1300, this returns true. At 1250 or less it returns false.
				if (getCurrentTransportStateDuration() > 1250) {
					if (TransportState.STOPPED == getCurrentTransportState()) {
						return true;
					}
					return false;
				}
				return false;
			}
			return false;
		}
		
		@Override
		public boolean isPlaying(TransportState requestedState) {
			boolean isPlaying = super.isPlaying(requestedState);
			if (isPlaying)
				return isPlaying;
			if (TransportState.TRANSITIONING == requestedState) {
				// Playing needs a longer hold than stopped: more than 5000 in PLAYING, against
				// more than 1250 in STOPPED.
				if (getCurrentTransportStateDuration() > 5000) {
					if (TransportState.PLAYING == getCurrentTransportState()) {
						return true;
					}
					return false;
				}
				return false;
			}
			return false;
		}
	}
}
