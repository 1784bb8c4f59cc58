/*
 * Builds media with command-line tools: cover art, a picture, an album of three MP3s whose file
 * order differs from their track order, an album of three FLACs tagged after encoding, and an M3U
 * playlist. It serves them through Peers and then checks browsing, server and client search,
 * paging, navigation paths, local folders read through LocalBrowse and the built-in HTTP server,
 * loads that fail, the content filter and the container cache. All tests share the static temp
 * folder, the running peers and one Browse. The built-in Server is started inside one test and
 * stopped after all of them.
 */
package org.solbevo.upnp.ui.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solbevo.testsupport.Peers.child;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solbevo.testsupport.Peers;
import org.solbevo.upnp.Activator;
import org.solbevo.upnp.cache.ICacheManager;
import org.solbevo.upnp.classes.IChildLoadingListener;
import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.classes.IUPnPMusicTrack;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.classes.impl.AbstractBaseUPnPElement;
import org.solbevo.upnp.classes.impl.ClientSearchContainer;
import org.solbevo.upnp.classes.impl.LocalComputerUPnPContainer;
import org.solbevo.upnp.classes.impl.ServerSearchContainer;
import org.solbevo.upnp.command.Browse;
import org.solbevo.upnp.command.misc.CommandUtil;
import org.solbevo.upnp.http.server.Server;
import org.solbevo.upnp.internal.LocalBrowse;
import org.solbevo.upnp.misc.Identifier;
import org.solbevo.upnp.misc.IterableList;
import org.solbevo.upnp.search.LogicalOperator;
import org.solbevo.upnp.search.SearchExpression;
import org.solbevo.upnp.search.SearchMatcher;

/**
 * The server pane's jobs through the project's commands and containers, against minidlna serving
 * media made here (two tagged albums with cover art, a picture, an M3U playlist), and the local
 * computer over the built-in HTTP server.
 */
class ServerPaneTest {
	/**
	 * Working directory of every tool run; the album folders, the picture and the playlist go
	 * under media/.
	 */
	@TempDir
	static Path dir;
	static Peers peers;
	static Browse browse;

	private static void run(String... command) throws Exception {
		// Tools run in the temp folder, so the relative paths in their arguments land there, and a
		// failure message shows the whole command.
		assertEquals(0, new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start().waitFor(), Arrays.toString(command));
	}

	@BeforeAll
	static void start() throws Exception {
		Files.createDirectories(dir.resolve("media/First Light"));
		Files.createDirectories(dir.resolve("media/Second Wind"));
		// A 64x64 red image, embedded into each MP3 as album art through --ti.
		run("convert", "-size", "64x64", "xc:red", "cover.jpg");
		run("convert", "-size", "64x48", "xc:blue", "media/beach.jpg");
		run("sox", "-q", "-n", "-r", "44100", "-c", "2", "tone.wav", "synth", "1", "sine", "440");
		// file names out of track order
		String[][] tracks = { { "01 Noon", "2" }, { "02 Dusk", "3" }, { "03 Dawn", "1" } };
		// t[0] is the file name, substring(3) drops its "NN " prefix to give the title, and t[1]
		// is the track number. For example, "01 Noon" becomes title Noon, track 2.
		for (String[] t : tracks) {
			run("lame", "--quiet", "--tt", t[0].substring(3), "--ta", "The Testers", "--tl", "First Light", "--tn", t[1],
					"--ti", "cover.jpg", "tone.wav", "media/First Light/" + t[0] + ".mp3");
		}
		String[][] flacs = { { "a", "Gale", "2" }, { "b", "Breeze", "1" }, { "c", "Don't Stop", "3" } };
		for (String[] t : flacs) {
			// Each FLAC is encoded untagged and then tagged with metaflac. The file names a, b and
			// c carry no order; the track numbers put Breeze, Gale and Don't Stop in that order.
			run("flac", "-s", "tone.wav", "-o", "media/Second Wind/" + t[0] + ".flac");
			run("metaflac", "--set-tag=TITLE=" + t[1], "--set-tag=ARTIST=Other Band", "--set-tag=ALBUM=Second Wind",
					"--set-tag=TRACKNUMBER=" + t[2], "media/Second Wind/" + t[0] + ".flac");
		}
		// Paths are relative to the media folder and pick one track from each album: Dusk and
		// Breeze.
		Files.writeString(dir.resolve("media/mix.m3u"), "First Light/02 Dusk.mp3\nSecond Wind/b.flac\n");

		peers = Peers.start(dir, dir.resolve("media"));
		browse = new Browse(Peers.server());
	}

	@AfterAll
	static void stop() throws Exception {
		// Server.start is called inside a test, so the built-in server is stopped here once for
		// all tests.
		Server.stop();
		peers.close();
	}

	/**
	 * Walks down by child title; every step must be a container, or the cast fails.
	 */
	private static IUPnPContainer path(IUPnPContainer container, String... titles) {
		for (String title : titles)
			container = (IUPnPContainer) child(container, title);
		return container;
	}

	/** A folder of the local computer, joined to its browse as LocalBrowse joins a subfolder. */
	private static LocalComputerUPnPContainer localFolder(Path folder) {
		// The container id is the folder path. prepareHierarchy joins it to a LocalBrowse of that
		// folder, with no parent.
		LocalComputerUPnPContainer local = new LocalComputerUPnPContainer(new Identifier.ContainerIdentifier(folder.toString()));
		local.prepareHierarchy(new LocalBrowse(folder.toFile()), null);
		return local;
	}

	private static List<String> titles(IUPnPContainer container) {
		// Loads with no listener and reads the titles in list order, so the order assertions check
		// the container's own sorting.
		IterableList<IUPnPObject> children = container.getAllChilds(null);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < children.size(); i++)
			titles.add(children.get(i).getTitle());
		return titles;
	}

	@Test
	void browsesAlbumWithTagsAndCover() throws Exception {
		IUPnPContainer album = path(browse.browseRootContent(false), "Music", "Album", "First Light");

		// Ordered by track number (Dawn 1, Noon 2, Dusk 3), not by the file names 01 Noon, 02
		// Dusk, 03 Dawn.
		assertEquals(List.of("Dawn", "Noon", "Dusk"), titles(album));
		IUPnPMusicTrack dawn = (IUPnPMusicTrack) child(album, "Dawn");
		assertArrayEquals(new String[] { "The Testers" }, dawn.getArtists());
		assertEquals(1, dawn.getOriginalTrackNumber());
		// The track's album-art URI is fetched over the network, and it must return a non-empty
		// body.
		try (InputStream cover = dawn.getAlbumArtURI().toURL().openStream()) {
			assertTrue(cover.readAllBytes().length > 0);
		}
	}

	@Test
	void searchesOnServerAndOnClient() throws Exception {
		IUPnPContainer music = path(browse.browseRootContent(false), "Music");
		// as SearchDialog builds it: Title contains "u" OR Title contains "Gale" AND Artist contains "Other"
		SearchMatcher matcher = new SearchMatcher(List.of(
				new SearchExpression<Object>(LogicalOperator.OR, SearchDialog.CRITERIA[0], 0, "u", "u"),
				new SearchExpression<Object>(LogicalOperator.OR, SearchDialog.CRITERIA[0], 0, "Gale", "Gale"),
				new SearchExpression<Object>(LogicalOperator.AND, SearchDialog.CRITERIA[3], 0, "Other", "Other")));

		// The same matcher is sent to the server as a UPnP search string and also applied on the
		// client. Dusk matches "u" alone, while Gale matches only through "Gale" AND "Other", so
		// the AND joins just the two expressions beside it.
		List<String> server = titles(new ServerSearchContainer(browse, music, matcher.buildUPnPSearchExpression()));
		List<String> client = titles(new ClientSearchContainer(browse, music, matcher, null));
		for (List<String> found : List.of(server, client)) {
			assertTrue(found.containsAll(List.of("Dusk", "Gale")), found.toString());
			assertTrue(found.stream().noneMatch(List.of("Dawn", "Noon", "Breeze", "Don't Stop")::contains), found.toString());
		}

		// results arrive page by page (10 per request); listeners see the index in the whole result
		List<Integer> indices = new ArrayList<>();
		// Searches every container below the root, which gives more results than fit on one page.
		ServerSearchContainer containers = new ServerSearchContainer(browse, browse.browseRootContent(false),
				"upnp:class derivedfrom \"object.container\"");
		// The listener records the loading index passed with each child as it arrives.
		containers.getAllChilds(new IChildLoadingListener() {
			public void loadingStarted(IUPnPContainer container) {
			}

			public void notifyChildItemLoaded(IUPnPContainer container, IUPnPObject item, int loadingIndex) {
				indices.add(loadingIndex);
			}

			public void notifyLoadingProblem(Exception problem) {
			}

			public void loadingFinished(IUPnPContainer container) {
			}
		});
		int count = containers.getAllChilds(null).size();
		// More than 10 containers means several pages were fetched. The recorded indices must run
		// 0, 1, 2 and on across all pages instead of restarting at 0 on each page.
		assertTrue(count > 10, "only " + count);
		for (int i = 0; i < count; i++)
			assertEquals(i, indices.get(i));
	}

	@Test
	void pinnedFolderIsFoundFromNewRoot() throws Exception {
		IUPnPContainer album = path(browse.browseRootContent(false), "Music", "Album", "Second Wind");
		// Turns the album's position into a string path, then resolves that path against a root
		// browsed anew, so the match cannot rely on the same object.
		String pin = ServerHomeSettingSelectionListener.buildNavigationPath(album);

		IUPnPContainer restored = ServerHomeSettingSelectionListener.resolveNavigationPath(browse.browseRootContent(true), pin);

		// Found by its path, the restored container carries the same id and title as the original.
		assertEquals(album.getId(), restored.getId());
		assertEquals("Second Wind", restored.getTitle());
	}

	@Test
	void localComputerListsAlbumsAndPlaylistsAndServesFiles() throws Exception {
		// Resources of local files point at the built-in HTTP server, so it must run before they
		// are opened.
		Server.start();
		File media = dir.resolve("media").toFile();
		LocalComputerUPnPContainer local = localFolder(media.toPath());

		// Subfolders, the picture and the playlist are listed by name without their extensions.
		assertTrue(titles(local).containsAll(List.of("First Light", "Second Wind", "beach", "mix")), titles(local).toString());
		IUPnPContainer album = path(local, "First Light");
		// A folder of tagged tracks is classed as a music album, and its tracks come in
		// track-number order, as on the server.
		assertEquals("object.container.album.musicAlbum", album.getUPnPCLass());
		assertEquals(List.of("Dawn", "Noon", "Dusk"), titles(album));
		// resolved like any local folder: sorted by title
		assertEquals(List.of("Breeze", "Dusk"), titles(path(local, "mix")));
		IUPnPMusicTrack dawn = (IUPnPMusicTrack) child(album, "Dawn");
		assertArrayEquals(new String[] { "The Testers" }, dawn.getArtists());

		// URI of the track's first resource, which points at the built-in server.
		URI served = dawn.getResources()[0].getURISource().getURI();
		try (InputStream in = served.toURL().openStream()) {
			// The served bytes must equal the file on disk.
			assertArrayEquals(Files.readAllBytes(media.toPath().resolve("First Light/03 Dawn.mp3")), in.readAllBytes());
		}
		// a file that is no media is not served
		Path notes = Files.writeString(dir.resolve("notes.txt"), "not for the network");
		// The request path is "local_file/" plus the file's absolute path, URL-encoded as one
		// segment, and the server must refuse it with 403.
		URI other = served.resolve("/" + URLEncoder.encode("local_file/" + notes, StandardCharsets.UTF_8));
		assertEquals(403, ((HttpURLConnection) other.toURL().openConnection()).getResponseCode());
	}

	@Test
	void loadsThatFailEndUnresolved() throws Exception {
		// The container built below was never listed by this server, so browsing it fails.
		IUPnPContainer root = browse.browseRootContent(false);
		// listed once, then gone from the server: minidlna answers its browse with error 701
		IUPnPContainer gone = (IUPnPContainer) CommandUtil.parseToObject("<container id=\"gone\" parentID=\"0\" restricted=\"1\">"
				+ "<dc:title>Gone</dc:title><upnp:class>object.container</upnp:class></container>");
		((AbstractBaseUPnPElement) gone).prepareHierarchy(browse, root);
		// The failed browse leaves no children and the container unresolved.
		assertEquals(List.of(), titles(gone));
		assertFalse(gone.isResolved());
		// a search the server refuses (error 708) ends instead of asking again and again
		ServerSearchContainer refused = new ServerSearchContainer(browse, root, "dc:title contains");
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertEquals(List.of(), titles(refused)));
		assertFalse(refused.isResolved());
	}

	@Test
	void reloadAfterClearIsNotEndedByTheDroppedLoad() throws Exception {
		// 50 subfolders make the listing slow enough that clear() falls into a running load.
		Path busy = Files.createDirectories(dir.resolve("busy"));
		for (int i = 0; i < 50; i++)
			Files.createDirectories(busy.resolve(String.format("d%02d", i)));
		LocalComputerUPnPContainer local = localFolder(busy);
		// a page takes about half a second; the first load is dropped while it runs
		local.getAllChilds((IChildLoadingListener) Proxy.newProxyInstance(IChildLoadingListener.class.getClassLoader(),
				new Class<?>[] { IChildLoadingListener.class }, (proxy, method, args) -> null));
		// Waits until the first load is under way, then drops it with clear().
		Thread.sleep(300);
		local.clear();

		// The reload must bring all 50 children and still hold 50 a second later. So the dropped
		// load neither ends the new one early nor adds its own children to it.
		assertEquals(50, titles(local).size());
		Thread.sleep(1000);
		assertEquals(50, titles(local).size());
	}

	private static int keptByFilter(String filter, String... titles) {
		// The provider is fed children directly; each proxy answers getTitle and returns null for
		// every other method.
		ServerContainerContentProvider provider = new ServerContainerContentProvider(null);
		provider.setFilterPattern(filter);
		for (String title : titles) {
			provider.notifyChildElementAdded((IUPnPObject) Proxy.newProxyInstance(IUPnPObject.class.getClassLoader(),
					new Class<?>[] { IUPnPObject.class }, (proxy, method, args) -> "getTitle".equals(method.getName()) ? title : null));
		}
		// getContentSize counts only the children that passed the filter.
		return provider.getContentSize();
	}

	@Test
	void filterTakesPlusAndQuestionMarkLiterally() {
		// '*' is the only wildcard: "c+c" must find "C+C Music", "why?" must not find "Whale"
		assertEquals(1, keptByFilter("c+c", "C+C Music"));
		// As "c+c" in "C+C Music" shows, matching ignores case and may hit any part of a title.
		assertEquals(1, keptByFilter("why?", "Why?", "Whale"));
	}

	@Test
	void localFolderOfMoreThanOnePageListsEachChildOnce() throws Exception {
		// 51 names (one page is 50), the hidden one skipped
		Path big = Files.createDirectories(dir.resolve("big"));
		// A name starting with a dot, which the listing leaves out.
		Files.createDirectories(big.resolve(".hidden"));
		for (int i = 0; i < 50; i++)
			Files.createDirectories(big.resolve(String.format("d%02d", i)));
		LocalComputerUPnPContainer local = localFolder(big);

		List<String> titles = titles(local);
		// 50 titles, all distinct: reading the second page must not list a child of the first page
		// again.
		assertEquals(50, titles.size(), titles.toString());
		assertEquals(50, titles.stream().distinct().count());
	}

	@Test
	void cacheStoresReloadsAndResets() throws Exception {
		ICacheManager cache = Activator.getCacheManager();
		// The cache is used only while this preference is on, so it is switched on before caching.
		Activator.getPreferenceStore().setValue(Activator.PREFERENCE_LOCALCACHE_ENABLED_ID, true);
		IUPnPContainer album = path(browse.browseRootContent(false), "Music", "Album", "Second Wind");
		Identifier.DeviceIdentifier device = browse.getSourceIdentifier();
		Identifier.ContainerIdentifier id = album.getId();

		// Stores the album's children for this device, then reads them back by device and
		// container id.
		cache.cacheContainer(device, album);
		List<String> cached = new ArrayList<>();
		for (IUPnPObject entry : cache.loadCachedEntries(device, id))
			cached.add(entry.getTitle());
		// The cached entries match the live album's titles in the same order, including the
		// apostrophe in Don't Stop.
		assertEquals(titles(album), cached);
		assertTrue(cached.contains("Don't Stop"));
		// switched off in the settings: not used
		Activator.getPreferenceStore().setValue(Activator.PREFERENCE_LOCALCACHE_ENABLED_ID, false);
		// With the preference off, loading gives null even though entries were stored.
		assertNull(cache.loadCachedEntries(device, id));

		Activator.getPreferenceStore().setValue(Activator.PREFERENCE_LOCALCACHE_ENABLED_ID, true);
		cache.clearCache();
		// clearCache removed the entries, so even with the cache switched on again nothing is
		// found.
		assertNull(cache.loadCachedEntries(device, id));
	}
}
