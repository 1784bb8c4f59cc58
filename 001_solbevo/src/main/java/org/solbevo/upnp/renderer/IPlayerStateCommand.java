package org.solbevo.upnp.renderer;

/**
 * Marker interface for commands that affect the state of an {@link IPlayer}.
 * 
 */
public interface IPlayerStateCommand {
	// Marker interface
}
