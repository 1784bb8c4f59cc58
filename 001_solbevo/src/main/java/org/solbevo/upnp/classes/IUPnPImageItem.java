/*
 * Extends an item with image metadata; the rating is a string and the date a java.util.Date.
 */
package org.solbevo.upnp.classes;

import java.util.Date;

/**
 * UPnP image item (object.item.imageItem).
 */
public interface IUPnPImageItem extends IUPnPItem {

	String getDescription();

	String getLongDescription();

	String getStorageMedium();

	String getRating();

	String[] getPublishers();

	String[] getRights();

	Date getDate();
}
