package org.solbevo.upnp.classes;

/**
 * UPnP person (object.container.person).
 */
public interface IUPnPPerson extends IUPnPContainer {

	String getLanguage();
}
