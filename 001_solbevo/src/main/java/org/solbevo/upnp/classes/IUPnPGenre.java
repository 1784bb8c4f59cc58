/*
 * A container that also carries a short and a long description.
 */
package org.solbevo.upnp.classes;

/**
 * UPnP genre (object.container.genre).
 */
public interface IUPnPGenre extends IUPnPContainer {

	String getDescription();

	String getLongDescription();
}
