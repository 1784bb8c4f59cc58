/*
 * Parses one fixed DIDL-Lite answer holding two containers and three items, then checks what
 * UPnPFactory builds from it. The tests cover the implementation class chosen for each upnp:class,
 * identifiers and container attributes, the track fields read on demand, the resources, and
 * whether XML written by an object recreates an equal one. Each test calls parse again, so no
 * parsed object or lifecycle state is shared between tests. The tests index the result by position
 * (0 folder, 1 track, 2 photo, 3 video, 4 box set), so they rely on the list keeping document
 * order.
 */
package org.solbevo.upnp.classes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solbevo.upnp.classes.impl.Container;
import org.solbevo.upnp.classes.impl.ImageItem;
import org.solbevo.upnp.classes.impl.MusicAlbum;
import org.solbevo.upnp.classes.impl.MusicTrack;
import org.solbevo.upnp.classes.impl.VideoItem;
import org.solbevo.upnp.command.misc.CommandUtil;
import org.solbevo.upnp.misc.Identifier;

/**
 * DIDL-Lite as minidlna answers a Browse (default DIDL-Lite namespace, dlna:profileID on the album
 * art), passed the way CommandUtil.parseDIDL passes it.
 */
class UPnPFactoryTest {

	/**
	 * The title holds an escaped ampersand, so the parsed title shows whether entities are
	 * decoded. The res attributes carry the numbers the resource tests read back: size 4034560,
	 * duration 0:03:21.600, 44100 Hz and 2 channels. The last container's class extends musicAlbum
	 * with a subclass that has no class of its own.
	 */
	private static final String DIDL = "<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
			+ " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
			+ " xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">"
			+ "<container id=\"1$4\" parentID=\"1\" restricted=\"1\" searchable=\"1\" childCount=\"7\">"
			+ "<dc:title>Folders</dc:title><upnp:class>object.container.storageFolder</upnp:class>"
			+ "<upnp:storageUsed>-1</upnp:storageUsed></container>"
			+ "<item id=\"64$0$1\" parentID=\"64$0\" restricted=\"1\"><dc:title>Rock &amp; Roll</dc:title>"
			+ "<upnp:class>object.item.audioItem.musicTrack</upnp:class><dc:creator>The Band</dc:creator>"
			+ "<upnp:artist>The Band</upnp:artist><upnp:album>First</upnp:album><upnp:genre>Rock</upnp:genre>"
			+ "<upnp:originalTrackNumber>3</upnp:originalTrackNumber><dc:date>2021-05-01</dc:date>"
			+ "<upnp:albumArtURI dlna:profileID=\"JPEG_TN\">http://10.77.0.1:8200/AlbumArt/12-34.jpg</upnp:albumArtURI>"
			+ "<res size=\"4034560\" duration=\"0:03:21.600\" bitrate=\"20000\" sampleFrequency=\"44100\" nrAudioChannels=\"2\""
			+ " protocolInfo=\"http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\">"
			+ "http://10.77.0.1:8200/MediaItems/34.mp3</res></item>"
			+ "<item id=\"64$2$0\" parentID=\"64$2\" restricted=\"1\"><dc:title>Beach</dc:title>"
			+ "<upnp:class>object.item.imageItem.photo</upnp:class><dc:date>2020-08-01T10:00:00</dc:date>"
			+ "<res size=\"53210\" resolution=\"640x480\" protocolInfo=\"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM\">"
			+ "http://10.77.0.1:8200/MediaItems/40.jpg</res></item>"
			+ "<item id=\"64$3$0\" parentID=\"64$3\" restricted=\"1\"><dc:title>Clip</dc:title>"
			+ "<upnp:class>object.item.videoItem</upnp:class>"
			+ "<res size=\"1048576\" duration=\"0:00:10.000\" resolution=\"320x240\" protocolInfo=\"http-get:*:video/mp4:*\">"
			+ "http://10.77.0.1:8200/MediaItems/41.mp4</res></item>"
			+ "<container id=\"1$7$2\" parentID=\"1$7\" restricted=\"1\" childCount=\"2\"><dc:title>Box</dc:title>"
			+ "<upnp:class>object.container.album.musicAlbum.x-boxSet</upnp:class><upnp:artist>The Band</upnp:artist></container>"
			+ "</DIDL-Lite>";

	/**
	 * The result of parseObjects is copied into an ArrayList so each test can pick objects by
	 * index with get.
	 */
	private static List<IUPnPObject> parse() throws Exception {
		return new ArrayList<IUPnPObject>(UPnPFactory.parseObjects(CommandUtil.correctDIDLHeader(DIDL)));
	}

	@Test
	void mapsEachClassToItsImplementation() throws Exception {
		List<IUPnPObject> objects = parse();

		// Five objects: both containers and all three items, with none dropped.
		assertEquals(5, objects.size());
		assertSame(Container.class, objects.get(0).getClass());
		assertSame(MusicTrack.class, objects.get(1).getClass());
		assertSame(ImageItem.class, objects.get(2).getClass());
		assertSame(VideoItem.class, objects.get(3).getClass());
		// unknown subclass: nearest known parent class
		assertSame(MusicAlbum.class, objects.get(4).getClass());
		// The fallback changes only the Java type; the reported class string stays the one from
		// the document.
		assertEquals("object.container.album.musicAlbum.x-boxSet", objects.get(4).getUPnPCLass());
	}

	@Test
	void containersGetContainerIdentifiers() throws Exception {
		List<IUPnPObject> objects = parse();
		IUPnPContainer container = (IUPnPContainer) objects.get(0);

		assertTrue(container.getId() instanceof Identifier.ContainerIdentifier);
		// The raw id keeps its dollar signs unchanged, and parentID "1" becomes the semantic
		// container id.
		assertEquals("1$4", container.getId().getValue());
		assertEquals("1", container.getSemanticContainerId().getValue());
		// Both values come from the container's attributes, childCount="7" and searchable="1".
		assertEquals(7, container.getExpectedChildCount());
		assertTrue(container.isSearchable());
		// Items get identifiers as well, holding the same raw value as their id attribute.
		assertEquals("64$0$1", objects.get(1).getId().getValue());
	}

	@Test
	void trackCarriesResourceAndAlbumArt() throws Exception {
		IUPnPMusicTrack track = (IUPnPMusicTrack) parse().get(1);

		// The &amp; entity comes back decoded.
		assertEquals("Rock & Roll", track.getTitle());
		// Reading the title leaves the track PREPARED, so the title is available without the full
		// parse.
		assertEquals(LifecycleState.PREPARED, track.getLifecycleState());
		assertArrayEquals(new String[] { "The Band" }, track.getArtists());
		// The first read of a detail field (the artists) has parsed the track and moved it to
		// READY.
		assertEquals(LifecycleState.READY, track.getLifecycleState());
		assertEquals(3, track.getOriginalTrackNumber());
		// The URI is taken from the element text, and the dlna:profileID attribute does not
		// disturb it.
		assertEquals(URI.create("http://10.77.0.1:8200/AlbumArt/12-34.jpg"), track.getAlbumArtURI());

		IUPnPResource[] resources = track.getResources();
		assertEquals(1, resources.length);
		assertEquals(URI.create("http://10.77.0.1:8200/MediaItems/34.mp3"), resources[0].getURISource().getURI());
		// The content format is the third colon-separated field of protocolInfo:
		// "http-get:*:audio/mpeg:DLNA..." gives "audio/mpeg".
		assertEquals("audio/mpeg", resources[0].getProtocolInfo().getContentFormat());
		assertEquals(4034560L, resources[0].getSize());
		// The duration stays the string as sent and is not converted to a number.
		assertEquals("0:03:21.600", resources[0].getDuration());
		assertEquals(44100L, resources[0].getSampleFrequency());
		assertEquals(2, resources[0].getNrAudioChannels());
	}

	@Test
	void imageAndVideoResourcesKeepResolution() throws Exception {
		List<IUPnPObject> objects = parse();

		// Resolution is kept as the raw "WIDTHxHEIGHT" string on both the image and the video
		// resource.
		assertEquals("640x480", objects.get(2).getResources()[0].getResolution());
		assertEquals("image/jpeg", objects.get(2).getResources()[0].getProtocolInfo().getContentFormat());
		assertEquals("320x240", objects.get(3).getResources()[0].getResolution());
	}

	@Test
	void storedXMLCreatesTheSameObject() throws Exception {
		IUPnPMusicTrack track = (IUPnPMusicTrack) parse().get(1);
		// This string is the stored form from which the track is recreated below.
		String xml = track.toXML();
		// renderer metadata: DIDL-Lite with its default namespace
		assertTrue(xml.startsWith("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""));

		// createObject gets the id, title and class apart from the XML, the way a stored entry
		// would carry them.
		IUPnPObject restored = UPnPFactory.createObject(track.getId().getValue(), track.getTitle(), track.getUPnPCLass(), xml);

		assertSame(MusicTrack.class, restored.getClass());
		// Freshly created from XML, the object has not been parsed yet.
		assertEquals(LifecycleState.PREPARED, restored.getLifecycleState());
		// The albums can only come from the XML, since the other arguments hold just id, title and
		// class.
		assertArrayEquals(new String[] { "First" }, ((IUPnPMusicTrack) restored).getAlbums());
		assertEquals(URI.create("http://10.77.0.1:8200/MediaItems/34.mp3"), restored.getResources()[0].getURISource().getURI());
		assertEquals(URI.create("http://10.77.0.1:8200/AlbumArt/12-34.jpg"), ((IUPnPMusicTrack) restored).getAlbumArtURI());
		// Writing the restored object gives back the identical string, so repeated store and
		// restore cycles stay stable.
		assertEquals(xml, restored.toXML());
	}
}
