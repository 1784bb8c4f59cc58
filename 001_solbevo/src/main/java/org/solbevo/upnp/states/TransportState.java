/*
 * Seven transport states, covering stopped, playing, paused, recording and no media.
 */
package org.solbevo.upnp.states;

public enum TransportState {

	STOPPED, PLAYING, TRANSITIONING, PAUSED_PLAYBACK, 
	PAUSED_RECORDING, RECORDING, NO_MEDIA_PRESENT;

}
