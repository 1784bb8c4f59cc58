package org.solbevo.upnp.renderer.builtin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solbevo.upnp.classes.IUPnPItem;
import org.solbevo.upnp.classes.UPnPFactory;
import org.solbevo.upnp.command.misc.CommandUtil;
import org.solbevo.upnp.misc.PlaylistItemContext;
import org.solbevo.upnp.renderer.GenericPlayerAdapter;
import org.solbevo.upnp.renderer.StopCommand;

/**
 * The built-in player fed through GenericPlayerAdapter, its Java Sound output going to ALSA's
 * default device, which $HOME/.asoundrc (HOME set by the surefire configuration) routes to a file.
 */
class BuiltinAudioPlayerTest {

	/** 44100 Hz, 16 bit, stereo: bytes of PCM per second */
	private static final int RATE = 44100 * 4;
	@TempDir
	static Path media;
	private static File pcm;
	private static BuiltinAudioPlayer player;
	private static GenericPlayerAdapter adapter;

	@BeforeAll
	static void routeAlsaToFile() throws Exception {
		File home = new File(System.getenv("HOME"));
		assertEquals("alsa-home", home.getName());
		home.mkdirs();
		pcm = media.resolve("out.raw").toFile();
		Files.writeString(new File(home, ".asoundrc").toPath(), "pcm.!default { type file; slave.pcm \"null\"; file \""
				+ pcm + "\"; format \"raw\" }\n");
		String wav = media.resolve("t.wav").toString();
		run("sox", "-q", "-n", "-r", "44100", "-b", "16", "-c", "2", wav, "synth", "10", "sine", "440");
		run("flac", "-s", "-o", media.resolve("t.flac").toString(), wav);
		run("lame", "--quiet", wav, media.resolve("t.mp3").toString());
		player = new BuiltinAudioPlayer((context, listeners, events) -> Job.create("events", m -> Status.OK_STATUS));
		player.connect();
		adapter = new GenericPlayerAdapter(player);
	}

	@AfterAll
	static void disconnect() {
		player.disconnect();
	}

	private static void run(String... command) throws Exception {
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++)
			Thread.sleep(100);
		assertTrue(condition.call());
	}

	private static IUPnPItem track(String file, String mime) throws Exception {
		return (IUPnPItem) UPnPFactory.parseObjects(CommandUtil.correctDIDLHeader(
				"<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
						+ " xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><item id=\"" + file + "\" parentID=\"0\""
						+ " restricted=\"1\"><dc:title>" + file + "</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class>"
						+ "<res duration=\"0:00:10.000\" protocolInfo=\"http-get:*:" + mime + ":*\">"
						+ media.resolve(file).toUri() + "</res></item></DIDL-Lite>")).iterator().next();
	}

	/** Plays the track alone, as "Set" does; returns the bytes of PCM that reached the device once stopped. */
	private static long play(IUPnPItem track) throws Exception {
		Files.deleteIfExists(pcm.toPath());
		adapter.clearPlaylist();
		adapter.addToPlaylist(new PlaylistItemContext(track, track.getTitle(), false));
		adapter.startPlayingImmediately();
		await(() -> player.isPlayingOrRecording());
		// the file device takes the data as fast as it comes: the track is through well before 10 s
		await(() -> player.getCurrentTrackTimeInMillis() >= 10000);
		adapter.processCommand(new StopCommand());
		await(() -> player.isStopped());
		return pcm.length();
	}

	@Test
	void playsFlacToTheEndAfterPauseAndResumeAtEveryVolume() throws Exception {
		Files.deleteIfExists(pcm.toPath());
		adapter.clearPlaylist();
		adapter.addToPlaylist(new PlaylistItemContext(track("t.flac", "audio/flac"), "flac", false));
		adapter.startPlayingImmediately();
		await(() -> player.isPlayingOrRecording());
		assertTrue(player.doPause());
		assertTrue(player.isPaused());
		// a chunk already on its way to the line still lands
		Thread.sleep(300);
		long written = pcm.length();
		Thread.sleep(500);
		assertEquals(written, pcm.length());
		assertTrue(player.doPlay());
		// every slider position reads back as set (percent to the line's gain in dB and back)
		for (int volume = 1; volume <= 100; volume++) {
			assertTrue(player.setVolume(volume));
			assertEquals(volume, player.getCurrentVolume());
		}
		await(() -> player.getCurrentTrackTimeInMillis() >= 10000);
		adapter.processCommand(new StopCommand());
		await(() -> player.isStopped());
		assertEquals(10 * RATE, pcm.length());
	}

	@Test
	void playsMp3WithTheDecodersPadding() throws Exception {
		long written = play(track("t.mp3", "audio/mpeg"));
		// LAME adds encoder delay and padding, less than three frames of 1152 samples
		assertTrue(written >= 10 * RATE && written < 10 * RATE + 3 * 1152 * 4, Long.toString(written));
	}
}
