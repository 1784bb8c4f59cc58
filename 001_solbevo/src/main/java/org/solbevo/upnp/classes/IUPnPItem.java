package org.solbevo.upnp.classes;

import java.net.URI;

/**
 * UPnP item (object.item).
 */
public interface IUPnPItem extends IUPnPObject {

	URI getIconURI();
}
