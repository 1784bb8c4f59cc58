package org.solbevo.upnp.classes;

/**
 * UPnP video broadcast (object.item.videoItem.videoBroadcast).
 */
public interface IUPnPVideoBroadcast extends IUPnPVideoItem {
}
