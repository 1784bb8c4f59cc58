/*
 * Lists the UPnP class names that class-based search operators offer as fixed choices. Each
 * constant pairs the dotted class string used in queries with a localized label, and toString
 * returns the label so choice lists show readable text.
 */
package org.solbevo.upnp.search;

import org.solbevo.upnp.Messages;

public enum DefinedValue {
	ALBUM("object.container.album", Messages.DefinedValue_Album), 
	MUSIC_ALBUM("object.container.album.musicAlbum", Messages.DefinedValue_MusicAlbum), 
	GENRE("object.container.genre", Messages.DefinedValue_Genre), 
	MUSICGENRE("object.container.genre.musicGenre", Messages.DefinedValue_MusicGenre), 

	AUDIOITEM("object.item.audioItem", Messages.DefinedValue_AudioItem), 
	MUSICTRACK("object.item.audioItem.musicTrack", Messages.DefinedValue_MusicTrack);
	
	private final String theValue;
	
	private final String label;

	private DefinedValue(final String key, final String label) {
		this.theValue = key;
		this.label = label;
	}

	/**
	 * The dotted class string, the part that belongs in a search query.
	 */
	public String getValue() {
		return theValue;
	}
	
	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		return getLabel();
	}
}
