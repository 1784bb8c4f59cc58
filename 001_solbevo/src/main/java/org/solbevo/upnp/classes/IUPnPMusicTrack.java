package org.solbevo.upnp.classes;

import java.net.URI;
import java.util.Date;

/**
 * UPnP music track (object.item.audioItem.musicTrack).
 */
public interface IUPnPMusicTrack extends IUPnPAudioItem {

	String[] getArtists();

	String[] getAlbums();

	/**
	 * @return the track number, -1 if unknown.
	 */
	int getOriginalTrackNumber();

	String[] getPlaylists();

	String getStorageMedium();

	String[] getContributors();

	Date getDate();

	URI getAlbumArtURI();
}
