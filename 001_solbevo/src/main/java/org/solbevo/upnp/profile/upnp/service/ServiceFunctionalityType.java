package org.solbevo.upnp.profile.upnp.service;

/**
 * Enumeration of customizable functionality types
 */
public enum ServiceFunctionalityType {

	/**
	 * shall content caching take place
	 */
	CACHING,
	/**
	 * real volume values in dB are natively supported by backend device and shall therefore be used
	 */
	ACTIONS_VOLUMEDB,
	
	/**
	 * muting is supported by backend device and therefore shall be natively handled
	 */
	ACTIONS_MUTING,
	
	/**
	 * pausing is possible by backend device and therefore shall be used
	 */
	ACTION_PAUSE,
	
	/** 
	 * handling of seeking actions shall be done by the backend device
	 */
	ACTION_SEEK,
	
	/**
	 * shall metadata be sent to the backend
	 */
	SEND_TRACK_METADATA
}
