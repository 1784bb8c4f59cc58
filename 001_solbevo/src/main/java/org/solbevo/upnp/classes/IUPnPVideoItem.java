/*
 * Extends an item with video metadata getters; repeatable fields are arrays and relations are
 * URIs.
 */
package org.solbevo.upnp.classes;

import java.net.URI;

/**
 * UPnP video item (object.item.videoItem).
 */
public interface IUPnPVideoItem extends IUPnPItem {

	String[] getGenres();

	String getDescription();

	String getLongDescription();

	String[] getProducers();

	String[] getPublishers();

	String[] getLanguages();

	URI[] getRelations();
}
