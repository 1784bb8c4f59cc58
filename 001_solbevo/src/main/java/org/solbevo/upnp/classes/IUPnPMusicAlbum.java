package org.solbevo.upnp.classes;

import java.net.URI;

/**
 * UPnP music album (object.container.album.musicAlbum).
 */
public interface IUPnPMusicAlbum extends IUPnPAlbum {

	URI[] getAlbumArtURIs();
}
