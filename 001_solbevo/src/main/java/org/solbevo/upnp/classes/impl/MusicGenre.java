package org.solbevo.upnp.classes.impl;

import org.solbevo.upnp.classes.IUPnPMusicGenre;

/**
 * Implementation of the IUPnPMusicGenre interface
 */
public class MusicGenre extends Genre implements IUPnPMusicGenre {

}
