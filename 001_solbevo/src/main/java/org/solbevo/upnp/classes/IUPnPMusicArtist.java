package org.solbevo.upnp.classes;

/**
 * UPnP music artist (object.container.person.musicArtist).
 */
public interface IUPnPMusicArtist extends IUPnPPerson {
}
