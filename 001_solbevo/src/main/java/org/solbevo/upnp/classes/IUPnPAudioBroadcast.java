/*
 * Adds radio station getters to an audio item; the channel number is a plain int.
 */
package org.solbevo.upnp.classes;

/**
 * UPnP audio broadcast (object.item.audioItem.audioBroadcast).
 */
public interface IUPnPAudioBroadcast extends IUPnPAudioItem {

	String getRegion();

	String getRadioCallSign();

	String getRadioStationID();

	String getRadioBand();

	int getChannelNr();
}
