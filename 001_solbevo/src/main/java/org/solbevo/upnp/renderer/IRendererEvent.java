package org.solbevo.upnp.renderer;

/**
 * Event to update the UI with state changes of the renderer, e.g. playing new
 * content etc.
 * 
 */
public interface IRendererEvent {
	/**
	 * Add2PlaylistCommand sends PLAYLIST_SIZE after adding, and ClearPlaylistCommand sends
	 * PLAYLIST_CLEARED after stopping and clearing.
	 */
	public static enum EventType {
		/** Position information is updated (e.g. elapsed time). */
		UPDATE_POSITION_INFO,

		/** Mute state was updated. */
		UPDATE_MUTE,

		/** Current volume going to be updated. */
		UPDATE_VOLUME_CURRENT,

		/** Transport info was updated. */
		UPDATE_TRANSPORT_INFO,

		/** Media info was updated. */
		UPDATE_MEDIA_INFO,

		/**
		 * Playlist was changed automatically (= in a "non-user accessible"
		 * manner)
		 */
		PLAYLIST_ENTRY_AUTOCHANGE,

		/** The connection to the player was lost. */
		NOTIFY_CONNECTION_LOST,

		/**
		 * Some playlist entries were added.
		 */
		PLAYLIST_SIZE,

		/**
		 * The playlist was fully cleared.
		 */
		PLAYLIST_CLEARED,

		/**
		 * The playlist was started.
		 */
		PLAYLIST_START
	}

	EventType getEventType();
}
