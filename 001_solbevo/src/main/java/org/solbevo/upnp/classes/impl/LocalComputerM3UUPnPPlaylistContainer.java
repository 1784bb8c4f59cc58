package org.solbevo.upnp.classes.impl;

import java.io.File;
import java.util.Collection;
import java.util.LinkedList;

import org.solbevo.upnp.Messages;
import org.solbevo.upnp.classes.IUPnPProperty;
import org.solbevo.upnp.internal.LocalBrowse;
import org.solbevo.upnp.misc.IContentSource;
import org.solbevo.upnp.misc.Identifier;
import org.solbevo.upnp.properties.StringUPnPProperty;

/**
 * Represents an m3u playlist. 
 * 
 */
public class LocalComputerM3UUPnPPlaylistContainer extends AbstractLocalComputerUPnPContainer {

	/**
	 * Playlist title
	 */
	private final String title;
	
	/**
	 * Number of available childs
	 */
	private final int childCount = 0;
	
	/**
	 * Playlist content loader and parser
	 */
	private M3UParser parser = null;
	
	
	/**
	 * Creates proxy object for m3u playlist
	 * @param fileM3UPlaylist the file of the m3u playlist
	 */
	public LocalComputerM3UUPnPPlaylistContainer(File fileM3UPlaylist) {
		// The id is the absolute path, so the same playlist file always gets the same id.
		super(new Identifier.ContainerIdentifier(fileM3UPlaylist.getAbsolutePath()));
		
		// Avoid returning the file extension as part of the title
		String name = fileM3UPlaylist.getName();
		// The suffix check ignores case: "Party.M3U" becomes "Party", while "list.m3u8" is kept
		// whole.
		if (name.toLowerCase().endsWith(".m3u")) 
			title = name.substring(0, name.length() - 4);
		else
			title = name;
		
	}

	@Override
	public String getUPnPCLass() {
		return "object.container.playlistContainer";
	}

	@Override
	public String getTitle() {
		return title;
	}	
	
	@Override
	public void validateContent() {
		// Nothing to do
	}
	
	@Override
	public Collection<IUPnPProperty> getProperties() {
		Collection<IUPnPProperty> listProperties = new LinkedList<IUPnPProperty>();
		addPropertyIfNotNull(listProperties, "dc:title");
		return listProperties;
	}

	@Override
	public IUPnPProperty getProperty(String propertyName) {
		if (propertyName == null)
			return null;
		
		if ("dc:title".equals(propertyName) && title != null) {
			return new StringUPnPProperty("dc:title",
					Messages.UPnPObject_PropertyTitle, title);
		}
		return null;
	}
	
	@Override
	protected int getChildCount() {
		// childCount is a final 0, so this always reports 0 whatever the playlist holds.
		return childCount;
	}

	@Override
	protected IContentSource getContentLoader() {
		// The parser is created on first use and reused afterwards. The content source must be a
		// LocalBrowse.
		if (parser == null)
			parser = new M3UParser((LocalBrowse)getContentSource());
		return parser;
	}

}
