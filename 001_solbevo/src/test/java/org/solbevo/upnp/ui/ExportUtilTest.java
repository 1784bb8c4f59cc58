/*
 * Builds four three-second tracks in two albums with command-line encoders and serves them through
 * Peers. It then drives the export dialog's Exporter, either on browsed album containers or on
 * tracks parsed from hand-written DIDL. The static media folder, the running peers and the browsed
 * Album container are shared: they are set up once before all tests and closed after them. Each
 * test exports into its own temporary folder, then checks the sorted relative file names, the
 * playlist text, byte equality of copied files or the tags of converted MP3s.
 */
package org.solbevo.upnp.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.solbevo.testsupport.Peers.child;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;


import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solbevo.testsupport.Peers;
import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.classes.UPnPFactory;
import org.solbevo.upnp.command.Browse;
import org.solbevo.upnp.command.misc.CommandUtil;
import org.solbevo.upnp.ui.ExportUtil.DirectoryStructure;
import org.solbevo.upnp.ui.ExportUtil.ExportConfiguration;

/**
 * Export as the export dialog's OK starts it (Exporter: progress dialog, export thread), from
 * minidlna serving two albums made here with sox, flac and lame; the naming and duplicate rules on
 * tracks parsed from DIDL whose resources are local files.
 */
class ExportUtilTest {

	/**
	 * Holds the generated tracks that the server lists and that every hand-written DIDL item
	 * points at.
	 */
	@TempDir
	static Path media;
	private static Peers peers;
	private static IUPnPContainer albums;

	/**
	 * Runs an external tool with its output on the test console, and fails setup unless it exits
	 * with status 0.
	 */
	private static void run(String... command) throws Exception {
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	@BeforeAll
	static void serveTwoAlbums() throws Exception {
		String wav = media.resolve("tone.wav").toString();
		// One stereo tone of three seconds is the audio of every track. The #EXTINF:3 lines and
		// the 3.0-second length check rest on this duration.
		run("sox", "-q", "-n", "-r", "44100", "-b", "16", "-c", "2", wav, "synth", "3", "sine", "440");
		// Album First gets a FLAC and an MP3. Album Second gets an MP3 Sunrise by the same artist,
		// which is the duplicate, and a FLAC whose title contains a slash.
		run("flac", "-s", "-T", "TITLE=Sunrise", "-T", "ARTIST=Alpha", "-T", "ALBUM=First", "-T", "TRACKNUMBER=1",
				"-o", media.resolve("a1.flac").toString(), wav);
		run("lame", "--quiet", "--tt", "Noon", "--ta", "Alpha", "--tl", "First", "--tn", "2", wav, media.resolve("a2.mp3").toString());
		run("lame", "--quiet", "--tt", "Sunrise", "--ta", "Alpha", "--tl", "Second", "--tn", "1", wav, media.resolve("b1.mp3").toString());
		run("flac", "-s", "-T", "TITLE=Night/Day", "-T", "ARTIST=Beta", "-T", "ALBUM=Second", "-T", "TRACKNUMBER=2",
				"-o", media.resolve("b2.flac").toString(), wav);
		// The source WAV is removed so that only the four tagged tracks remain in the folder.
		Files.delete(media.resolve("tone.wav"));
		peers = Peers.start(media, media);
		// Browses a fresh root down through the Music and Album containers; the album containers
		// are named after the ALBUM tags.
		albums = child(child(new Browse(Peers.server()).browseRootContent(true), "Music"), "Album");
	}

	@AfterAll
	static void stop() throws Exception {
		peers.close();
	}

	/**
	 * Sets only the target folder and the structure; every other option keeps its field default.
	 */
	private static ExportConfiguration settings(File dir, DirectoryStructure structure) {
		ExportConfiguration settings = new ExportConfiguration();
		settings.dir = dir;
		settings.directoryStructure = structure;
		return settings;
	}

	/** Runs the export as ExportDialog.okPressed does and waits until its progress dialog closes. */
	private static void export(ExportConfiguration settings, List<IUPnPObject> selection) {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		// The loop below keeps the UI thread dispatching events until the shell has no child
		// shells left, that is, until the progress dialog has closed.
		new ExportDialog.Exporter(shell, selection, settings).run();
		while (shell.getShells().length > 0)
			if (!display.readAndDispatch())
				display.sleep();
		// Disposing the parent shell after each export keeps shells from piling up across the
		// tests.
		shell.dispose();
	}

	/** Paths of the exported files below dir, sorted. */
	private static List<String> files(File dir) throws Exception {
		// Files.walk holds directory handles until it is closed, hence the try-with-resources.
		// Paths are made relative and sorted, so the lists compare equal whatever the walk order.
		try (Stream<Path> paths = Files.walk(dir.toPath())) {
			return paths.filter(Files::isRegularFile).map(p -> dir.toPath().relativize(p).toString()).sorted()
					.collect(Collectors.toList());
		}
	}

	@Test
	void exportsAlbumsInArtistAlbumFoldersWithPlaylist(@TempDir File dir) throws Exception {
		// Artist_Album layout with a playlist and duplicate filtering. In the playlist the EXTINF
		// line keeps the title "Night/Day", while the file name turns the slash into "_".
		ExportConfiguration settings = settings(dir, DirectoryStructure.Artist_Album);
		settings.exportM3U = true;
		settings.filterDuplicates = true;
		export(settings, Arrays.asList(child(albums, "First"), child(albums, "Second")));

		// Sunrise by Alpha on "Second" is a duplicate of the one on "First"
		assertEquals("#EXTM3U\n#EXTINF:3,Sunrise\nAlpha/First/01 - Sunrise.flac\n#EXTINF:3,Noon\nAlpha/First/02 - Noon.mp3\n"
				+ "#EXTINF:3,Night/Day\nBeta/Second/02 - Night_Day.flac\n", Files.readString(dir.toPath().resolve("playlist.m3u")));
		// Three written tracks plus playlist.m3u make four files, because the filtered duplicate
		// is never written.
		assertEquals(4, files(dir).size());
		// Files.mismatch returns -1 only for identical content, so the FLAC is copied byte for
		// byte when no conversion is asked for.
		assertEquals(-1, Files.mismatch(dir.toPath().resolve("Alpha/First/01 - Sunrise.flac"), media.resolve("a1.flac")));
	}

	@Test
	void convertsFlacToMp3WithTheTracksTags(@TempDir File dir) throws Exception {
		// Album layout with conversion: the FLAC must come out as an MP3 carrying its tags, and
		// the MP3 must be left alone.
		ExportConfiguration settings = settings(dir, DirectoryStructure.Album);
		settings.convertFlac2Mp3 = true;
		export(settings, Arrays.asList(child(albums, "First")));

		assertEquals(Arrays.asList("First/01 - Sunrise.mp3", "First/02 - Noon.mp3"), files(dir));
		AudioFile mp3 = AudioFileIO.read(new File(dir, "First/01 - Sunrise.mp3"));
		MP3AudioHeader header = (MP3AudioHeader) mp3.getAudioHeader();
		assertEquals("Layer 3", header.getMpegLayer());
		// A length within 0.1 s of the three-second source shows that the whole audio was
		// re-encoded.
		assertEquals(3.0, header.getPreciseTrackLength(), 0.1);
		assertEquals("Sunrise", mp3.getTag().getFirst(FieldKey.TITLE));
		assertEquals("Alpha", mp3.getTag().getFirst(FieldKey.ARTIST));
		assertEquals("First", mp3.getTag().getFirst(FieldKey.ALBUM));
		// an MP3 is copied as it is
		assertEquals(-1, Files.mismatch(new File(dir, "First/02 - Noon.mp3").toPath(), media.resolve("a2.mp3")));
	}

	/** Music tracks as a server would describe them; their resource is a local file. */
	private static List<IUPnPObject> tracks(String... titleArtistAlbumGenreNumber) throws Exception {
		// Builds one DIDL item per argument. The fields, split at '|', fill the tags array in
		// order, and the project's parser then turns the document into objects.
		StringBuilder didl = new StringBuilder("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
				+ " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">");
		String[] tags = { "dc:title", "upnp:artist", "upnp:album", "upnp:genre", "upnp:originalTrackNumber" };
		for (int i = 0; i < titleArtistAlbumGenreNumber.length; i++) {
			didl.append("<item id=\"" + i + "\" parentID=\"p\" restricted=\"1\"><upnp:class>object.item.audioItem.musicTrack</upnp:class>");
			// The limit -1 keeps trailing empty fields, so "Untagged||||" yields five values, four
			// of them empty. Empty values get no element, which leaves those tags missing on the
			// track.
			String[] values = titleArtistAlbumGenreNumber[i].split("\\|", -1);
			for (int t = 0; t < values.length; t++)
				if (!values[t].isEmpty())
					didl.append("<" + tags[t] + ">" + values[t] + "</" + tags[t] + ">");
			// Every item's resource is the same local MP3, so each export copies real bytes and
			// the files end in .mp3.
			didl.append("<res protocolInfo=\"http-get:*:audio/mpeg:*\">" + media.resolve("a2.mp3").toUri() + "</res></item>");
		}
		// The document goes through correctDIDLHeader before UPnPFactory parses it, and the
		// objects are copied into a mutable list.
		return new ArrayList<IUPnPObject>(UPnPFactory.parseObjects(CommandUtil.correctDIDLHeader(didl + "</DIDL-Lite>")));
	}

	@Test
	void namesFoldersAndFilesByStructure(@TempDir File dir) throws Exception {
		// One track whose title, artist and album contain '/' or ':', and one track with only a
		// title.
		List<IUPnPObject> tracks = tracks("Night/Day|AC/DC|Best: Of|Rock|3", "Untagged||||");
		// Rows are picked by ordinal, so they follow the enum's declaration order. '/' and ':'
		// become '_', missing tags become _unknown_, and track number 3 shows as "03 - " only
		// where the layout uses numbers and the track has one.
		String[][] expected = {
				{ "AC_DC - Best_ Of - Night_Day.mp3", "_unknown_ - _unknown_ - Untagged.mp3" },
				{ "AC_DC/Best_ Of/03 - Night_Day.mp3", "_unknown_/_unknown_/Untagged.mp3" },
				{ "AC_DC/Night_Day.mp3", "_unknown_/Untagged.mp3" },
				{ "Best_ Of/03 - Night_Day.mp3", "_unknown_/Untagged.mp3" },
				{ "Rock/Night_Day.mp3", "_unknown_/Untagged.mp3" } };
		// Each structure exports into its own subfolder, so the file lists do not mix.
		for (DirectoryStructure structure : DirectoryStructure.values()) {
			File target = new File(dir, structure.name());
			target.mkdir();
			export(settings(target, structure), tracks);
			// The structure name is the failure message, so a failing layout is named.
			assertEquals(Arrays.asList(expected[structure.ordinal()]), files(target), structure.name());
		}
	}

	@Test
	void skipsTracksOfTheSameArtistAndTitleOnlyWhenAsked(@TempDir File dir) throws Exception {
		// The same artist and title on two albums, plus the same title by another artist.
		List<IUPnPObject> tracks = tracks("Sunrise|Alpha|First", "Sunrise|Alpha|Second", "Sunrise|Beta|Second");
		ExportConfiguration settings = settings(new File(dir, "filtered"), DirectoryStructure.None);
		settings.dir.mkdir();
		settings.filterDuplicates = true;
		export(settings, tracks);
		// Only the later Alpha Sunrise, from album Second, is skipped; a different artist keeps a
		// track of the same title.
		assertEquals(Arrays.asList("Alpha - First - Sunrise.mp3", "Beta - Second - Sunrise.mp3"), files(settings.dir));

		// A new folder, so the unfiltered output is counted on its own.
		settings.dir = new File(dir, "all");
		settings.dir.mkdir();
		settings.filterDuplicates = false;
		export(settings, tracks);
		// Without filtering all three are written, and their album names keep the file names
		// apart.
		assertEquals(3, files(settings.dir).size());
	}
}
