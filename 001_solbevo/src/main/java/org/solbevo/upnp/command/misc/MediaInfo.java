/*
 * Holds media info as public mutable fields that callers fill directly; until assigned, numbers
 * stay -1, URIs and metadata stay null, and both storage media stay UNKNOWN.
 */
package org.solbevo.upnp.command.misc;

import org.solbevo.upnp.classes.IUPnPItem;
import org.solbevo.upnp.states.PlaybackStorageMedium;
import org.solbevo.upnp.states.RecordStorageMedium;

/** Media Info */
public class MediaInfo {
	/**
	 * The -1 default lies outside any real duration, so it shows none was assigned.
	 */
	public long MediaDuration = -1;
	public PlaybackStorageMedium PlayMedium = PlaybackStorageMedium.UNKNOWN;
	public String CurrentURI = null;
	public String NextURI = null;
	public IUPnPItem NextURIMetaData = null;
	public IUPnPItem CurrentURIMetaData = null;
	public int NrTracks = -1;
	public String WriteStatus = null;
	public RecordStorageMedium RecordMedium = RecordStorageMedium.UNKNOWN;
}
