/*
 * Checks the command line that Kodi starts for a DIDL item. The program found first on PATH writes
 * its arguments into the file named by KODI_LOG, which each check deletes, waits for and reads
 * back.
 */
package org.solbevo.upnp.elp.linux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.junit.jupiter.api.Test;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.classes.UPnPFactory;
import org.solbevo.upnp.command.misc.CommandUtil;

/** Kodi with the stand-in kodi of stubs/ first on PATH (see the pom), which records its arguments in KODI_LOG. */
class KodiTest {

	/**
	 * Parses a DIDL document holding one item with the given class and resource URL, and returns
	 * that item.
	 */
	private static IUPnPObject item(String upnpClass, String url) throws Exception {
		Iterator<IUPnPObject> objects = UPnPFactory.parseObjects(CommandUtil.correctDIDLHeader("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
				+ " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">"
				+ "<item id=\"1\" parentID=\"0\" restricted=\"1\"><dc:title>Clip</dc:title><upnp:class>" + upnpClass
				+ "</upnp:class><res protocolInfo=\"http-get:*:video/mp4:*\">" + url + "</res></item></DIDL-Lite>")).iterator();
		return objects.next();
	}

	/** The line the stand-in writes for the next start. */
	private static String nextStart(Kodi kodi, IUPnPObject item) throws Exception {
		Path log = Path.of(System.getenv("KODI_LOG"));
		// Deleting the log first means the wait below sees only the line written for this start.
		Files.deleteIfExists(log);
		// canOpen must accept the item before open is called, so an item it refuses fails here.
		assertTrue(kodi.canOpen(item));
		kodi.open(item);
		// Polls up to 50 times at 100 ms, about five seconds, until the started process has
		// written a non-empty log.
		for (int i = 0; i < 50 && !(Files.exists(log) && Files.size(log) > 0); i++) {
			Thread.sleep(100);
		}
		// trim drops the trailing line break the log line ends with.
		return Files.readString(log).trim();
	}

	@Test
	void openRunsKodiWithTheItemURL() throws Exception {
		// The item's URL follows --nolirc unchanged.
		assertEquals("--nolirc http://10.77.0.1:8200/MediaItems/22.mp4",
				nextStart(new Kodi(), item("object.item.videoItem", "http://10.77.0.1:8200/MediaItems/22.mp4")));
	}

	@Test
	void takesVideoOnlyAndHandsRTPMulticastOverAsUDP() throws Exception {
		Kodi kodi = new Kodi();
		assertFalse(kodi.canOpen(item("object.item.audioItem.musicTrack", "http://10.77.0.1:8200/MediaItems/1.mp3")));
		assertEquals("--nolirc udp://239.1.2.3:5004", nextStart(kodi, item("object.item.videoItem", "rtp://239.1.2.3:5004")));
	}
}
