package org.solbevo.upnp.renderer.builtin;

/**
 * Gets notified when the player changes to the next stream
 * 
 */
public interface IStreamNotificator {

	/**
	 * Called when the stream has changed to the one this notificator was registered with via
	 * {@link SoundPlayer#addStream(java.net.URL, IStreamNotificator, int)}.
	 */
	void streamChangedToNext();

}
