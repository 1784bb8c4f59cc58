/*
 * Covers how a RAOP or AirPlay TXT record becomes a BonjourDevice, and how a device found by mDNS
 * discovery connects and disconnects. The unit tests build ServiceInfo records by hand through
 * raop(). The last test starts a receiver process and waits for its discovery event. It connects a
 * BonjourRemotePlayer and then checks the request methods the receiver wrote to its log.
 */
package org.solbevo.bonjour;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jmdns.ServiceInfo;

import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.Test;
import org.solbevo.bonjour.BonjourDevice.AudioCodec;
import org.solbevo.bonjour.BonjourDevice.AudioInfo;
import org.solbevo.bonjour.BonjourDevice.TransportType;
import org.solbevo.upnp.renderer.remote.bonjour.BonjourRemotePlayer;

/**
 * Reading of a RAOP TXT record, and the connect path against the AirPlay stand-in
 * (stubs/airplay) discovered over mDNS in the test's private network.
 */
class BonjourTest {

	/**
	 * Arguments alternate key and value, so an odd count throws ArrayIndexOutOfBoundsException at
	 * txt[i + 1].
	 */
	private static BonjourDevice raop(String... txt) {
		Map<String, String> properties = new HashMap<>();
		for (int i = 0; i < txt.length; i += 2) {
			properties.put(txt[i], txt[i + 1]);
		}
		// Both keys are set after the loop, so they override any am or et a test passes.
		properties.put("am", "Model,1");
		properties.put("et", "0");
		return new BonjourDevice(BonjourServiceType.RAOP, ServiceInfo.create("_raop._tcp.local.", "0A1B2C3D4E5F@Room", 5000, 0, 0, properties), null);
	}

	@Test
	void audioFormatNeedsChannelsSampleRateAndSampleSize() {
		// The expected codec list has two entries for four items, so x (not a number) and 9 are
		// left out, and the rest keep their order.
		AudioInfo audio = raop("cn", "0,1,x,9", "ch", "2", "sr", "44100", "ss", "16").getAudioInfo();
		assertEquals(List.of(AudioCodec.PCM, AudioCodec.AppleLossless), List.copyOf(audio.getCodecs()));
		assertEquals(44100, audio.getSampleRate());
		// With no cn key the audio info still exists, but its codec collection is empty.
		assertTrue(raop("ch", "2", "sr", "44100", "ss", "16").getAudioInfo().getCodecs().isEmpty());
		// without a readable sample rate there is no audio info, so the window offers no renderer
		assertNull(raop("cn", "0", "ch", "2", "ss", "16").getAudioInfo());
		// A non-numeric sample rate such as 44.1k is treated like a missing one.
		assertNull(raop("cn", "0", "ch", "2", "sr", "44.1k", "ss", "16").getAudioInfo());
	}

	@Test
	void transportIsUdpOrTcpInAnyCaseElseUnknown() {
		assertEquals(TransportType.UDP, raop("tp", "udp").getTransportType());
		assertEquals(TransportType.TCP, raop("tp", "TCP").getTransportType());
		// A value that names both transports is Unknown, not either one.
		assertEquals(TransportType.Unknown, raop("tp", "TCP,UDP").getTransportType());
		assertEquals(TransportType.Unknown, raop().getTransportType());
	}

	@Test
	void airplayRecordWithoutDeviceIdStillMakesADevice() {
		Map<String, String> properties = new HashMap<>();
		properties.put("model", "AppleTV3,2");
		BonjourDevice device = new BonjourDevice(BonjourServiceType.AirPlay, ServiceInfo.create("_airplay._tcp.local.", "Room", 7000, 0, 0, properties), null);
		assertEquals("AppleTV3", device.getModelName());
		assertNull(device.getDeviceHardwareIdentifier());
	}

	@Test
	void discoveredReceiverConnectsAndTearsDown() throws Exception {
		assumeTrue(NetworkInterface.getByInetAddress(InetAddress.getByName("10.77.0.2")) != null, "runs inside ../shared/netns-run");
		File log = File.createTempFile("airplay", ".log");
		// The receiver runs as a single-file source program on the built libraries, with stdout
		// and stderr merged into the temporary log that the last assertion reads.
		Process receiver = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes/lib/*",
				"../stubs/airplay/AirPlayReceiver.java", "10.77.0.2").redirectErrorStream(true).redirectOutput(log).start();
		// Discovery calls the listener on its own thread; the blocking queue hands the first
		// device over to the test thread.
		BlockingQueue<BonjourDevice> found = new LinkedBlockingQueue<>();
		IBonjourDeviceListener listener = new IBonjourDeviceListener() {
			public void notifyBonjourDeviceAdded(BonjourDevice device) {
				found.add(device);
			}

			public void notifyBonjourDeviceRemoved(BonjourDevice device) {
			}
		};
		try {
			BonjourDiscoveryManager.start();
			BonjourDiscoveryManager.addDeviceListener(listener);
			// If nothing arrives within 30 s, poll returns null and the next line fails with a
			// NullPointerException.
			BonjourDevice device = found.poll(30, TimeUnit.SECONDS);
			assertEquals("AirPlay Stand-in", device.getFriendlyName());
			// The event job factory returns a job that does nothing, so connect and disconnect run
			// without event handling.
			BonjourRemotePlayer player = new BonjourRemotePlayer(device, (context, listeners, events) -> Job.create("events", monitor -> {}));
			player.connect();
			assertTrue(player.isConnected());
			player.disconnect();
			assertFalse(player.isConnected());
		} finally {
			BonjourDiscoveryManager.removeDeviceListener(listener);
			BonjourDiscoveryManager.stop();
			receiver.destroy();
			receiver.waitFor();
		}
		// TEARDOWN is sent only while the session set up by SETUP is still valid
		assertEquals(List.of("OPTIONS", "ANNOUNCE", "SETUP", "RECORD", "TEARDOWN"), Files.readAllLines(log.toPath()).stream()
				.filter(line -> line.startsWith("REQUEST ")).map(line -> line.split(" ")[1]).toList());
	}
}
