/*
 * Carries the items of a playlist edit together with a transaction id and a duplicate-filter flag.
 * The constructor copies the given list and rejects a null or empty txId. getItems returns a
 * read-only view of that copy, so the set of items stays fixed after construction.
 */
package org.solbevo.upnp.misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solbevo.upnp.classes.IUPnPItem;

/**
 * Set of parameters passed to editing player context
 * @see CommandAddItemToPlaylist
 * @see EditPlaylistContent
 */
public class PlaylistItemContext {
	private final List<IUPnPItem> listItems;
	private final String txId;
	private final boolean filterDuplicates;
	
	/*
	 * Constructor
	 */
	public PlaylistItemContext(IUPnPItem item, String txId, boolean filterDuplicates) {
		// The single item is wrapped in a one-element list and then copied like any other list.
		this(Collections.singletonList(item), txId, filterDuplicates);
	}
	
	public PlaylistItemContext(List<IUPnPItem> listItems, String txId, boolean filterDuplicates) {
		//copy list
		this.listItems = new ArrayList<IUPnPItem>(listItems);
		this.txId = txId;
		this.filterDuplicates = filterDuplicates;
		
		if (txId == null || txId.length() == 0) {
			throw new IllegalArgumentException("txId required");
		}
	}

	/*
	 * Getter
	 */
	public List<IUPnPItem> getItems() {
		return Collections.unmodifiableList(listItems);
	}
	public String getTxId() {
		return txId;
	}
	public boolean isFilterDuplicates() {
		return filterDuplicates;
	}
	
	/*
	 * Overridden Object Methods
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("PlaylistItemContext [");
		// Fewer than 10 items are printed in full; with 12 items only "listItems (size)=12" is
		// printed.
		if (listItems.size() < 10) {
			builder.append("listItems=");
			builder.append(listItems);
			builder.append(", ");
		}
		else {
			builder.append("listItems (size)=");
			builder.append(listItems.size());
			builder.append(", ");
		}
		if (txId != null) {
			builder.append("txId=");
			builder.append(txId);
			builder.append(", ");
		}
		builder.append("filterDuplicates=");
		builder.append(filterDuplicates);
		builder.append("]");
		return builder.toString();
	}
}
