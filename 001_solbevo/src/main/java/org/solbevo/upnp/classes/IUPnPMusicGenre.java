package org.solbevo.upnp.classes;

/**
 * UPnP music genre (object.container.genre.musicGenre).
 */
public interface IUPnPMusicGenre extends IUPnPGenre {
}
