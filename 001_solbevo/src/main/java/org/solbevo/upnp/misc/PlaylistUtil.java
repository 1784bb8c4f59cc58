package org.solbevo.upnp.misc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.classes.IUPnPItem;
import org.solbevo.upnp.classes.IUPnPMusicTrack;

public class PlaylistUtil {

	/**
	 * Supplies numbers for key parts of items without a title or artist. removeDuplicates resets
	 * it to 0.
	 */
	private static long uniqueKeyCounter = 0;

	/**
	 * Add items to the existing list, skipping items that are already contained.
	 * 
	 * @param listExistingItems
	 *            the existing items, receives the added items
	 * @param listItemsToAdd
	 *            the items to add
	 */
	public static void addWithFilteringDuplicates(
			List<IUPnPItem> listExistingItems, List<IUPnPItem> listItemsToAdd) {

		//build map to find duplicates
		final HashSet<String> setExistingItems = new HashSet<String>();
		// Duplicates are found by artist and title key, not by identity. The existing list is
		// changed in place. Duplicates within listItemsToAdd are also skipped, since each added
		// key joins the set.
		int size = listExistingItems.size();
		for (int i = 0; i < size; i++) {
			final IUPnPItem item = listExistingItems.get(i);
			final String key = buildKey(item);
			setExistingItems.add(key);
		}

		size = listItemsToAdd.size();
		for (int i = 0; i < size; i++) {
			final IUPnPItem item = listItemsToAdd.get(i);
			final String key = buildKey(item);
			//filter duplicates
			if (setExistingItems.add(key)) {
				listExistingItems.add(item);
			}
		}
	}

	/**
	 * Remove duplicates within the specified list.
	 * @param listItems list of items
	 * @return new instance of list of unique items
	 */
	public static <T extends IUPnPItem> List<T> removeDuplicates(List<T> listItems) {
		uniqueKeyCounter = 0;
		//build map to find duplicates
		final List<T> listNew = new ArrayList<T>();
		final HashSet<String> setAlreadyAddedItems = new HashSet<String>();
		
		final int sizeStart = listItems.size();
		for (int i = 0; i < sizeStart; i++) {
			final T item = listItems.get(i);
			final String key = buildKey(item);
			if (setAlreadyAddedItems.add(key)) {
				listNew.add(item);
			}
		}
		return listNew;
	}

	/**
	 * The key is "artist###title". A missing part takes the next counter value, so two untitled
	 * tracks by "A" get the keys "A###0" and "A###1" and are both kept.
	 */
	private static String buildKey(IUPnPItem item) {
		String title = item.getTitle();
		//working dummy
		if (title == null || title.length() == 0) {
			title = Long.toString(uniqueKeyCounter++);
		}
		
		String artist = null;
		if (item instanceof IUPnPMusicTrack) {
			// Music tracks use their artist list, and other items use the creator.
			artist = UPnPUtil.arrayToString(((IUPnPMusicTrack) item).getArtists());
		}
		else {
			artist = item.getCreator();
		}
		if (artist == null || artist.length() == 0) {
			artist = Long.toString(uniqueKeyCounter++);
		}
		return new StringBuilder(artist).append("###").append(title).toString();
	}
}
