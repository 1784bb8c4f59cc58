/*
 * Runs end to end against live peers started by Peers: a media server serving three 40-second sine
 * tracks, and a UPnP renderer reached through its fixed description URL. BeforeAll writes the
 * tracks with an external tool, starts the peers, browses to the "Browse Folders" child and
 * connects a UPnPRemotePlayer wrapped in a GenericPlayerAdapter. All tests share these static
 * fields. Assertions ask the renderer itself through UPnP actions on instance "0" and poll with
 * await, instead of relying only on the player's state. AfterAll disconnects the player before
 * closing the peers.
 */
package org.solbevo.upnp.renderer.remote.upnp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solbevo.testsupport.Peers.child;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import net.sbbi.upnp.devices.UPNPRootDevice;
import net.sbbi.upnp.services.UPNPService;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solbevo.testsupport.Peers;
import org.solbevo.upnp.IUPnPServiceEventHandler;
import org.solbevo.upnp.StateVariable;
import org.solbevo.upnp.UPnPEventManager;
import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.classes.IUPnPItem;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.command.Browse;
import org.solbevo.upnp.command.GetMediaInfo;
import org.solbevo.upnp.command.GetMute;
import org.solbevo.upnp.command.GetPositionInfo;
import org.solbevo.upnp.command.GetTransportInfo;
import org.solbevo.upnp.command.GetVolume;
import org.solbevo.upnp.command.Pause;
import org.solbevo.upnp.profile.ProfileAccess;
import org.solbevo.upnp.profile.UserConfigurableWrapperProfile;
import org.solbevo.upnp.renderer.GenericPlayerAdapter;
import org.solbevo.upnp.renderer.NextCommand;
import org.solbevo.upnp.renderer.PauseCommand;
import org.solbevo.upnp.renderer.PlaylistController.PlayAction;
import org.solbevo.upnp.renderer.PreviousCommand;
import org.solbevo.upnp.renderer.SetVolumeCommand;
import org.solbevo.upnp.renderer.StopCommand;
import org.solbevo.upnp.renderer.ToogleMuteCommand;
import org.solbevo.upnp.states.TransportState;
import org.solbevo.upnp.ui.ExportUtil;
import org.solbevo.upnp.ui.connector.TransferToRendererCommand;

/**
 * gmediarender driven as the renderer pane drives it (GenericPlayerAdapter over UPnPRemotePlayer),
 * with the folder of three tracks minidlna serves (saved as M3U, played with the player setting "send
 * no metadata"); its GENA events as UPnPEventManager receives them.
 */
class UPnPRemotePlayerTest {

	/**
	 * The directory is static, so it holds the tracks for the whole class; it is passed to
	 * Peers.start in both places.
	 */
	@TempDir
	static Path media;
	private static Peers peers;
	private static UPNPRootDevice renderer;
	private static UPnPRemotePlayer player;
	private static GenericPlayerAdapter adapter;
	private static IUPnPContainer folder;

	@BeforeAll
	static void connect() throws Exception {
		// Each file is 40 s of a 440 Hz sine at 44100 Hz, 16 bit, stereo. The M3U check later
		// expects that length as "#EXTINF:40". A non-zero exit code fails the setup.
		for (String track : new String[] { "a.wav", "b.wav", "c.wav" })
			assertEquals(0, new ProcessBuilder("sox", "-q", "-n", "-r", "44100", "-b", "16", "-c", "2", media.resolve(track).toString(),
					"synth", "40", "sine", "440").inheritIO().start().waitFor());
		peers = Peers.start(media, media);
		// The root listing is searched for the child titled "Browse Folders"; that container is
		// what "Set" sends later.
		folder = child(new Browse(Peers.server()).browseRootContent(true), "Browse Folders");
		// The device is built directly from its description URL and the UDN Peers exposes, with
		// the remaining arguments null, instead of being found by discovery.
		renderer = new UPNPRootDevice(null, new URL("http://10.77.0.2:49494/description.xml"), null, null,
				Peers.RENDERER_UDN + "::upnp:rootdevice", Peers.RENDERER_UDN);
		// The event job factory returns a job that does nothing.
		player = new UPnPRemotePlayer(renderer, (context, listeners, events) -> Job.create("events", m -> Status.OK_STATUS));
		player.connect();
		adapter = new GenericPlayerAdapter(player);
	}

	@AfterAll
	static void disconnect() throws Exception {
		// The player is disconnected before the peers it talks to are closed.
		player.disconnect();
		peers.close();
	}

	/**
	 * Returns the first service whose type string contains "AVTransport". A renderer without one
	 * fails the test with an AssertionError.
	 */
	private static UPNPService avTransport() {
		for (UPNPService service : renderer.getServices())
			if (service.getServiceType().getServiceTypeString().contains("AVTransport"))
				return service;
		throw new AssertionError();
	}

	/**
	 * Up to 50 polls 200 ms apart, about ten seconds, before the final check fails the test.
	 */
	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 50 && !condition.call(); i++)
			Thread.sleep(200);
		assertTrue(condition.call());
	}

	private static TransportState state() throws Exception {
		return new GetTransportInfo(renderer).process("0").CurrentTransportState;
	}

	private static String track() throws Exception {
		// String.valueOf turns a missing TrackURI into "null", so the equals checks inside await
		// do not throw.
		return String.valueOf(new GetPositionInfo(renderer).process("0").TrackURI);
	}

	@Test
	void setPlaysTheFolderAndTheButtonsDriveGmediarender() throws Exception {
		// "Set" with the folder selected: the container is resolved, the playlist replaced and started
		new TransferToRendererCommand(adapter, Collections.singletonList(folder), null, true, null, true).execute(null);
		await(() -> state() == TransportState.PLAYING);
		// The container has been resolved into its three tracks.
		assertEquals(3, player.getPlaylist().getNumberOfElements());
		String first = player.getPlaylist().getItem(0).getResources()[0].getURISource().getURI().toString();
		String second = player.getPlaylist().getItem(1).getResources()[0].getURISource().getURI().toString();
		// The renderer plays the first item's resource URI and reports metadata carrying that
		// item's id.
		assertEquals(first, track());
		assertEquals(player.getPlaylist().getItem(0).getId(), new GetMediaInfo(renderer).process("0").CurrentURIMetaData.getId());

		adapter.processCommand(new PauseCommand());
		await(() -> state() == TransportState.PAUSED_PLAYBACK);
		// AUTOSELECTION resumes playback after the pause.
		adapter.startPlayer(PlayAction.AUTOSELECTION);
		await(() -> state() == TransportState.PLAYING);

		adapter.processCommand(new NextCommand(true));
		// Both sides must agree: the renderer's track URI is the second item's, and the player
		// reports that it is playing.
		await(() -> second.equals(track()) && player.isPlayingOrRecording());
		assertEquals(1, player.getPlaylist().getCurrentPlayIndex());
		// the device keeps the old NextURI beside the new current one: no track change of its own
		Thread.sleep(4000);
		// Four seconds later the index has still not moved on by itself.
		assertEquals(1, player.getPlaylist().getCurrentPlayIndex());
		adapter.processCommand(new PreviousCommand(true));
		await(() -> first.equals(track()) && player.isPlayingOrRecording());
		assertEquals(0, player.getPlaylist().getCurrentPlayIndex());

		// seek takes milliseconds: 20000 is 20 s into the 40 s track, and RelTime is compared in
		// the same unit.
		assertTrue(player.seek(20000));
		await(() -> new GetPositionInfo(renderer).process("0").RelTime >= 20000);

		adapter.processCommand(new SetVolumeCommand(37));
		// The volume is checked on the renderer (first value GetVolume returns) and in the player.
		await(() -> new GetVolume(renderer).process("0")[0] == 37 && player.getCurrentVolume() == 37);
		adapter.processCommand(new ToogleMuteCommand());
		// One toggle from unmuted to muted, seen both on the device and in the player.
		await(() -> new GetMute(renderer).process("0") && player.isMuted());

		// "Save as M3U" writes the playlist as the dialog's saver does
		File m3u = media.resolve("playlist.m3u").toFile();
		ExportUtil.saveM3UPlaylist(m3u, new ArrayList<IUPnPObject>(Arrays.asList(player.getPlaylist().getItems())),
				new NullProgressMonitor());
		String third = player.getPlaylist().getItem(2).getResources()[0].getURISource().getURI().toString();
		// The header comes first, then for each track an #EXTINF line with its whole seconds and
		// title, followed by its resource URI.
		assertEquals(Arrays.asList("#EXTM3U", "#EXTINF:40,a", first, "#EXTINF:40,b", second, "#EXTINF:40,c", third),
				Files.readAllLines(m3u.toPath()));

		// player settings, "Send no metadata" on the AVTransport profile the settings window shows
		UserConfigurableWrapperProfile profile = (UserConfigurableWrapperProfile) ProfileAccess.determineServiceProfile(avTransport());
		// The profile resolved for the AVTransport service is cast to its user-configurable
		// wrapper, and the change is saved before the next play.
		profile.setSuppressTrackMetadata(true);
		profile.save();
		player.getPlaylist().setSelectionIndex(2);
		// Selecting index 2 and starting with CURRENT_SELECTION plays the third track.
		adapter.startPlayer(PlayAction.CURRENT_SELECTION);
		await(() -> third.equals(track()));
		IUPnPItem metadata = new GetMediaInfo(renderer).process("0").CurrentURIMetaData;
		// With metadata suppressed, the renderer reports either no metadata or metadata whose id
		// is not the third item's.
		assertTrue(metadata == null || !metadata.getId().equals(player.getPlaylist().getItem(2).getId()));

		adapter.processCommand(new StopCommand());
		await(() -> state() == TransportState.STOPPED);
		// After stop, the playlist has no current index.
		assertEquals(-1, player.getPlaylist().getCurrentPlayIndex());
		// gmediarender refuses a pause when stopped: its SOAP fault (501) reaches the command
		assertFalse(new Pause(renderer).process("0"));
	}

	@Test
	void avTransportEventsArriveAndTheSubscriptionEnds() throws Exception {
		UPNPService avTransport = avTransport();
		// offer returns false when the queue of 10 is full instead of blocking, so the handler
		// never waits.
		BlockingQueue<StateVariable> events = new ArrayBlockingQueue<StateVariable>(10);
		IUPnPServiceEventHandler handler = (variable, value) -> events.offer(variable);
		// Registration reports success with true.
		assertTrue(UPnPEventManager.addServiceEventHandler(avTransport, handler));
		// libupnp sends the initial event at once and keeps the connection open for the answer
		assertEquals(StateVariable.LastChange, events.poll(10, TimeUnit.SECONDS));
		// Removing the handler reports success too, which ends the subscription.
		assertTrue(UPnPEventManager.removeServiceEventHandler(avTransport, handler));
	}
}
