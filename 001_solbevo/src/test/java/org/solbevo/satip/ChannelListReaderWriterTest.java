/*
 * Checks the channel list file in two ways. It checks what parseChannels keeps from a version 2
 * file: only complete channels, with unreadable entries dropped. It also checks that saveChannels
 * followed by parseChannels gives the same description. describe flattens each channel into one
 * string, so a whole collection is compared in one assertion.
 */
package org.solbevo.satip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The channel list file: what is read from it (incomplete channels and bad entries left out), and
 * that a written list reads back the same.
 */
class ChannelListReaderWriterTest {

	private static final String CHANNEL = "<channel servicetype=\"2\"><number>28108</number>"
			+ "<provider><![CDATA[Solbevo]]></provider><name><![CDATA[Radio <Solbevo> & Co]]></name>"
			+ "<querypart><![CDATA[plts=on&freq=11494.0&pol=h]]></querypart><srcs>1,x,3</srcs>"
			+ "<streams><stream type=\"3\" pid=\"5201\"/><stream type=\"3\"/><stream type=\"6\" pid=\"5202\"/></streams></channel>";

	private final ChannelListReaderWriter readerWriter = new ChannelListReaderWriter();

	@Test
	void completeChannelsAreReadAndWrittenBackUnchanged(@TempDir File dir) throws Exception {
		File file = new File(dir, "channels.xml");
		// The second channel has no srcs and the third has empty streams; neither appears in the
		// expected result.
		Files.writeString(file.toPath(), "<channels version=\"2\">" + CHANNEL
				+ "<channel servicetype=\"1\"><number>10302</number><querypart>freq=1</querypart>"
				+ "<streams><stream type=\"2\" pid=\"6201\"/></streams></channel>" // no sources
				+ "<channel servicetype=\"1\"><number>10303</number><querypart>freq=1</querypart><srcs>1</srcs>"
				+ "<streams/></channel></channels>"); // no streams
		URL url = file.toURI().toURL();

		Collection<IChannel> channels = readerWriter.parseChannels(url);
		assertEquals("[28108 Solbevo/Radio <Solbevo> & Co 2 plts=on&freq=11494.0&pol=h [1, 3] [3:5201, 6:5202]]",
				describe(channels));
		// The file is overwritten in place, and the URL still points to it, so the next parse
		// reads the written output.
		readerWriter.saveChannels(channels, file);
		assertEquals(describe(channels), describe(readerWriter.parseChannels(url)));
	}

	@Test
	void missingFileOrOtherVersionGivesNoChannels(@TempDir File dir) throws Exception {
		File file = new File(dir, "channels.xml");
		// The file does not exist yet, and the result is an empty collection rather than an
		// exception.
		assertTrue(readerWriter.parseChannels(file.toURI().toURL()).isEmpty());
		// A well-formed channel under version 1 is also ignored.
		Files.writeString(file.toPath(), "<channels version=\"1\">" + CHANNEL + "</channels>");
		assertTrue(readerWriter.parseChannels(file.toURI().toURL()).isEmpty());
	}

	/**
	 * Each channel becomes program number, provider/name, service type, query part, sources and
	 * type:pid pairs, in the collection's iteration order.
	 */
	private static String describe(Collection<IChannel> channels) {
		List<String> result = new ArrayList<String>();
		for (IChannel c : channels) {
			List<String> streams = new ArrayList<String>();
			for (IStream s : c.getStreamDefinitions()) {
				streams.add(s.getStreamType() + ":" + s.getElementaryPID());
			}
			result.add(c.getProgramNumber() + " " + c.getProviderName() + "/" + c.getProgramName() + " "
					+ c.getServiceType() + " " + c.getPartialQueryPart() + " " + Arrays.toString(c.getProvidingSources())
					+ " " + streams);
		}
		return result.toString();
	}
}
