/*
 * Extends the container contract with getters for album metadata; fields that may hold several
 * values are returned as arrays.
 */
package org.solbevo.upnp.classes;

import java.net.URI;
import java.util.Date;

/**
 * UPnP album (object.container.album).
 */
public interface IUPnPAlbum extends IUPnPContainer {

	String getStorageMedium();

	String getLongDescription();

	String getDescription();

	String[] getPublishers();

	String[] getContributors();

	Date getDate();

	URI[] getRelations();

	String[] getRights();
}
