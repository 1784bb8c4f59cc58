package org.solbevo.upnp.ui;

/**
 * Definition of keyboard shortcut actions.
 */
public enum KeyboardAction {

	/**
	 * Each constant names one renderer control that a shortcut can trigger.
	 */
	RENDERER_CONTINUE, //
	RENDERER_MUTE, //
	RENDERER_NEXT, //
	RENDERER_PAUSE, //
	RENDERER_PREVIOUS, //
	RENDERER_STOP,//

}
