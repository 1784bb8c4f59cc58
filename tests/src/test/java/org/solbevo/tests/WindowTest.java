package org.solbevo.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The window through the real launcher on the test's display, driven with xdotool (keyboard for the
 * menus), beside minidlna and gmediarender. Each start keeps its settings in the temporary
 * directory, so a second start sees what the first one stored.
 */
class WindowTest {
	/** w NAME: id of the visible window so named; k ID KEYS: keys to that window; start/quit N. */
	private static final String HELPERS = "w() { for i in $(seq 60); do id=$(xdotool search --onlyvisible --name \"$1\" | head -1);"
			+ " [ -n \"$id\" ] && { echo $id; return; }; sleep 0.5; done; }\n"
			+ "k() { xdotool windowfocus $1; shift; for x; do xdotool key $x; sleep 0.5; done; }\n"
			+ "start() { ./run.sh window > $T/$1.log 2>&1 & P=$!; W=$(w '^Solbevo UPnP'); sleep 8; }\n"
			+ "quit() { k $W F10 Down Return; wait $P; echo \"exit=$?\"; }\n";

	private static Program run(Path home, String script) throws Exception {
		return Program.runWithPeers("T=" + home + "; export JAVA_OPTS=-Duser.home=$T DATA=$T/ws\n" + HELPERS + script);
	}

	private static int count(String text, String part) {
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	@Test
	void startShowsDevicesLogsThemAndExitKeepsBoundsAndLanguage(@TempDir Path home) throws Exception {
		Program p = run(home, "start 1; xdotool windowmove $W 40 30; sleep 1\n"
				// open the device header, then click the first entry's name
				+ "xdotool mousemove --window $W 45 38 click 1; sleep 1\n"
				+ "xdotool mousemove --window $W 44 100 mousedown 1 sleep 0.2 mouseup 1\n"
				+ "D=$(w '^Test (Renderer|Media Server)'); echo \"info=$(xdotool getwindowname $D)\"; k $D Return\n"
				// Language > Deutsch (the first entry) says a restart is required
				+ "k $W F10 Right Down Right Return; sleep 1; xdotool key Return\n"
				+ "quit; grep language= $T/ws/org.solbevo.upnp.properties; start 2; xdotool getwindowgeometry $W\n"
				+ "k $W F10 Right Down Down Return; echo \"german=$(w '^Farbprofil')\"; xdotool key Escape; quit\n"
				+ "ls $T/.eezUPnP/log/devices; grep -h '^Type' $T/.eezUPnP/log/devices/*-capabilities.log");
		assertEquals(2, count(p.output, "exit=0"), p.output);
		assertTrue(p.output.contains("info=Test "), p.output);
		assertTrue(p.output.contains("Position: 40,30"), p.output);
		assertTrue(p.output.contains("language=de"), p.output);
		assertTrue(p.output.matches("(?s).*german=[0-9].*"), p.output);
		assertTrue(p.output.contains(Program.RENDERER_UDN.replace(':', '_') + "__upnp_rootdevice.xml"), p.output);
		assertTrue(p.output.contains("__urn_schemas-upnp-org_service_AVTransport_1.xml"), p.output);
		assertTrue(p.output.contains("__urn_schemas-upnp-org_service_ContentDirectory_1.xml"), p.output);
		assertTrue(p.output.contains("Type: Device is handled as Renderer"), p.output);
		assertTrue(p.output.contains("Type: Device is handled as Server"), p.output);
	}

	@Test
	void settingsAreStoredAndApplyAtNextStart(@TempDir Path home) throws Exception {
		Program p = run(home, "start 1; echo \"before $(xdotool getwindowgeometry $W | grep Geometry)\"\n"
				+ "k $W F10 Right Right Down Return; A=$(w '^About '); echo \"about=$(xdotool getwindowname $A)\"; k $A Return\n"
				+ "k $W F10 Right Down Down Down Down Return; C=$(w '^Cache'); echo \"cache=$(xdotool getwindowname $C)\"; k $C Escape\n"
				// LAME: Yes is the button before the default No
				+ "k $W F10 Right Down Down Down Return; k $(w '^LAME integration') shift+Tab space\n"
				// color profile: Night, then OK (the colour buttons are disabled for Night)
				+ "k $W F10 Right Down Down Return; k $(w '^Color profile') Down Tab space\n"
				// Double size (the last entry) says a restart is required
				+ "k $W F10 Right Down Down Down Down Down Return; sleep 1; xdotool key Return\n"
				+ "quit; cat $T/ws/org.solbevo.upnp.properties\n"
				+ "start 2; echo \"after $(xdotool getwindowgeometry $W | grep Geometry)\"; quit\n"
				// the doubled DPI handler has no art of its own and says so for each image it scales
				+ "grep -c 'No perfect resource found' $T/1.log $T/2.log");
		assertEquals(2, count(p.output, "exit=0"), p.output);
		assertTrue(p.output.contains("about=About Solbevo UPnP"), p.output);
		assertTrue(p.output.contains("cache=Cache"), p.output);
		for (String stored : new String[] { "activate.lame=true", "colorProfileId=2", "doublesize=true" }) {
			assertTrue(p.output.contains(stored), p.output);
		}
		// the second start uses the doubled DPI handler: bigger fonts make the window larger
		assertTrue(p.output.contains("/1.log:0") && !p.output.contains("/2.log:0"), p.output);
		Matcher before = Pattern.compile("before\\s+Geometry: (\\d+)x(\\d+)").matcher(p.output);
		Matcher after = Pattern.compile("after\\s+Geometry: (\\d+)x(\\d+)").matcher(p.output);
		assertTrue(before.find() && after.find(), p.output);
		for (int i = 1; i <= 2; i++) {
			assertTrue(Integer.parseInt(after.group(i)) > Integer.parseInt(before.group(i)), p.output);
		}
	}
}
