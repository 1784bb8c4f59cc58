/*
 * Extends an item with audio metadata getters; fields that may repeat, such as genres, are arrays.
 */
package org.solbevo.upnp.classes;

import java.net.URI;

/**
 * UPnP audio item (object.item.audioItem).
 */
public interface IUPnPAudioItem extends IUPnPItem {

	String[] getGenres();

	String getDescription();

	String getLongDescription();

	String[] getPublishers();

	String getLanguage();

	URI[] getRelations();

	String[] getRights();
}
