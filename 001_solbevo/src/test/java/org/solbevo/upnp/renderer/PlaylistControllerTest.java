/*
 * Drives the PlaylistController of a BuiltinAudioPlayer whose processCommand does nothing and
 * which always reports that it is playing. Each playlist call therefore follows the playing-player
 * rules without touching audio. JUnit creates a new test instance per method, so every test starts
 * with a fresh player and an empty playlist. A PlaylistItemContext carries the items, a batch key
 * and a flag; with the flag true, duplicates are dropped.
 */
package org.solbevo.upnp.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.Test;
import org.solbevo.upnp.classes.IUPnPItem;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.classes.UPnPFactory;
import org.solbevo.upnp.command.misc.CommandUtil;
import org.solbevo.upnp.misc.ILayerCommand;
import org.solbevo.upnp.misc.PlaylistItemContext;
import org.solbevo.upnp.renderer.builtin.BuiltinAudioPlayer;

/**
 * The playlist rules of a playing player; the commands the controller queues (PlayItemCommand,
 * PrepareNextItemCommand) are kept back, so only the playlist's own state is looked at.
 */
class PlaylistControllerTest {

	/**
	 * The event job factory returns a job that does nothing, so events raised by the player go
	 * nowhere.
	 */
	private final BuiltinAudioPlayer player = new BuiltinAudioPlayer(
			(context, listeners, events) -> Job.create("events", m -> Status.OK_STATUS)) {
		@Override
		protected void processCommand(ILayerCommand<IPlayer, IRendererEvent> command) {
		}

		@Override
		public boolean isPlayingOrRecording() {
			// Always true, so the controller treats every call as one made during playback.
			return true;
		}
	};
	private final PlaylistController<?> playlist = player.getPlaylist();

	/** Tracks "a", "b", "c" by different artists, and "a" again. */
	private static List<IUPnPItem> tracks() throws Exception {
		// Each item id is the builder's length at the moment it is appended, so all ids differ.
		// The fourth track repeats the first in title, artist and URL, but not in id.
		StringBuilder didl = new StringBuilder("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
				+ " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">");
		for (String title : new String[] { "a", "b", "c", "a" })
			didl.append("<item id=\"" + didl.length() + "\" parentID=\"0\" restricted=\"1\"><dc:title>" + title
					+ "</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class><upnp:artist>" + title
					+ "</upnp:artist><res protocolInfo=\"http-get:*:audio/mpeg:*\">http://10.77.0.1:8200/" + title
					+ ".mp3</res></item>");
		List<IUPnPItem> items = new ArrayList<IUPnPItem>();
		for (IUPnPObject object : UPnPFactory.parseObjects(CommandUtil.correctDIDLHeader(didl + "</DIDL-Lite>")))
			items.add((IUPnPItem) object);
		return items;
	}

	private List<IUPnPItem> abc() throws Exception {
		// subList is a view of the first three tracks, which leaves out the repeated "a".
		List<IUPnPItem> tracks = tracks().subList(0, 3);
		// Added as batch "1" with duplicate filtering off.
		playlist.addToPlaylist(new PlaylistItemContext(tracks, "1", false));
		return tracks;
	}

	@Test
	void nextAndPreviousStopAtTheEndsUnlessRepeatWrapsToTheStart() throws Exception {
		List<IUPnPItem> tracks = abc();
		// The first next lands on index 0, and previous at index 0 stays there rather than
		// wrapping.
		playlist.switchToNextInPlaylist();
		assertEquals(0, playlist.getCurrentPlayIndex());
		playlist.switchToPreviousInPlaylist();
		assertEquals(0, playlist.getCurrentPlayIndex());
		playlist.switchToNextInPlaylist();
		playlist.switchToNextInPlaylist();
		assertEquals(2, playlist.getCurrentPlayIndex());
		// At the last index with repeat off, there is no next item.
		assertNull(playlist.getNextItem());
		playlist.switchToPreviousInPlaylist();
		assertEquals(1, playlist.getCurrentPlayIndex());
		playlist.switchToNextInPlaylist();
		// Moving past the last track with repeat off ends at -1, meaning no current track, rather
		// than wrapping.
		playlist.switchToNextInPlaylist();
		assertEquals(-1, playlist.getCurrentPlayIndex());

		// With repeat on, the next item after the last index is the first one, and handleAutoNext
		// moves there.
		playlist.setCurrentPlayIndex(2);
		playlist.setRepeatingOn(true);
		assertSame(tracks.get(0), playlist.getNextItem());
		playlist.handleAutoNext();
		assertEquals(0, playlist.getCurrentPlayIndex());
	}

	@Test
	void shuffleNeedsTwoTracksAndKeepsThem() throws Exception {
		playlist.addToPlaylist(new PlaylistItemContext(tracks().get(0), "0", false));
		// A single track cannot be shuffled, so shuffle reports false.
		assertFalse(playlist.shuffle());
		playlist.clearPlaylist();
		List<IUPnPItem> tracks = abc();
		playlist.setCurrentPlayIndex(1);
		// Twenty rounds: each shuffle succeeds, and "b" (index 1 before shuffling) remains the
		// current track wherever it lands.
		for (int i = 0; i < 20; i++) {
			assertTrue(playlist.shuffle());
			assertSame(tracks.get(1), playlist.getItem(playlist.getCurrentPlayIndex()));
		}
		// Shuffling only reorders: the same three items are still there.
		assertEquals(new HashSet<IUPnPItem>(tracks), new HashSet<IUPnPItem>(Arrays.asList(playlist.getItems())));
	}

	@Test
	void movingATrackOntoItselfKeepsTheOrder() throws Exception {
		List<IUPnPItem> tracks = abc();
		// move(i, i) leaves the order unchanged, both at the first position and at a middle one.
		playlist.move(0, 0);
		playlist.move(1, 1);
		assertEquals(tracks, Arrays.asList(playlist.getItems()));
	}

	@Test
	void duplicatesAreFilteredOnRequestAndClearedBatchesDropped() throws Exception {
		List<IUPnPItem> tracks = tracks();
		// With filtering on, the second "a" is dropped, so 3 of the 4 tracks are added.
		playlist.addToPlaylist(new PlaylistItemContext(tracks, "1", true));
		assertEquals(3, playlist.getNumberOfElements());
		// With filtering off, that same track is added, this time as a single-item context.
		playlist.addToPlaylist(new PlaylistItemContext(tracks.get(3), "1", false));
		assertEquals(4, playlist.getNumberOfElements());
		// a batch still loading when the playlist is cleared (eject, or a new "Set") adds nothing more
		playlist.clearPlaylist();
		// addToPlaylist returns how many items it added. Batch "1" was cut off by the clear, so it
		// adds 0, while the new key "2" adds all 4.
		assertEquals(0, playlist.addToPlaylist(new PlaylistItemContext(tracks, "1", false)));
		assertEquals(4, playlist.addToPlaylist(new PlaylistItemContext(tracks, "2", false)));
	}

	@Test
	void removingAnEarlierTrackKeepsTheCurrentOne() throws Exception {
		List<IUPnPItem> tracks = abc();
		playlist.setCurrentPlayIndex(2);
		playlist.remove(0);
		// Removing index 0 shifts the current index from 2 to 1, so it still points at "c".
		assertEquals(1, playlist.getCurrentPlayIndex());
		assertSame(tracks.get(2), playlist.getItem(1));
	}
}
