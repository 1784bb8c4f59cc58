/*
 * Extends the container contract with playlist metadata getters; fields that may hold several
 * values, such as artists, genres and languages, are returned as arrays.
 */
package org.solbevo.upnp.classes;

import java.util.Date;

/**
 * UPnP playlist container (object.container.playlistContainer).
 */
public interface IUPnPPlayList extends IUPnPContainer {

	String[] getArtists();

	String[] getGenres();

	String getLongDescription();

	String[] getProducers();

	String getStorageMedium();

	String getDescription();

	String[] getContributors();

	Date getDate();

	String[] getLanguages();

	String[] getRights();
}
