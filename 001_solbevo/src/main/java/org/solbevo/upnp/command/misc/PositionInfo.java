/*
 * Holds position info as public mutable fields; numeric fields start at -1 and object fields at
 * null until assigned.
 */
package org.solbevo.upnp.command.misc;

import java.net.URI;

import org.solbevo.upnp.classes.IUPnPItem;

/** Encapsulate the Position Info response */
public class PositionInfo {
	public long AbsTime = -1;
	public long TrackDuration = -1;
	public IUPnPItem TrackMetaData = null;
	public String AbsCount = null;
	public URI TrackURI = null;
	public long RelTime = -1;
	public String RelCount = null;
	public int Track = -1;
}
