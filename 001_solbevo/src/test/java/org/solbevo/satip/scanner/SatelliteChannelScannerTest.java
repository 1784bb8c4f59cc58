/*
 * Starts a Python SAT>IP server and builds its root device straight from the description URL. It
 * runs SatelliteChannelScanner over a configuration narrowed to one transponder. Tuning is locked
 * on that transponder; the scanner then follows the second transponder named in the NIT. The
 * channels found are keyed by program number, each with its SAT>IP query string. They are then
 * compared as one sorted string.
 */
package org.solbevo.satip.scanner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.util.Collection;
import java.util.TreeMap;

import net.sbbi.upnp.devices.UPNPRootDevice;

import org.junit.jupiter.api.Test;
import org.solbevo.satip.ForwardErrorCorrection;
import org.solbevo.satip.IChannel;
import org.solbevo.satip.ModulationSystem;
import org.solbevo.satip.ModulationType;
import org.solbevo.satip.Polarisation;
import org.solbevo.satip.internal.SatIPConnection;
import org.solbevo.satip.upnpbridge.KnownChannelsAccessor;

/**
 * Scans one transponder of the SAT>IP stand-in (stubs/satip, started here inside the test's
 * network namespace): the brute-force tuning locks on it, its NIT names a second transponder, and
 * the channels of both come from the PAT, SDT and PMTs received.
 */
class SatelliteChannelScannerTest {

	@Test
	void scanFindsTheChannelsOfBothTranspondersThroughTheNIT() throws Exception {
		// The server runs from the parent directory, with all of its output going to
		// target/satip-server.log.
		Process server = new ProcessBuilder("python3", "stubs/satip/satip-server.py")
				.directory(new File(System.getProperty("user.dir"), "..")).redirectErrorStream(true)
				.redirectOutput(new File("target/satip-server.log")).start();
		try {
			// A fixed wait stands in for a readiness check; if the server starts more slowly, the
			// first requests fail.
			Thread.sleep(1500);
			// The device is built directly instead of being found by discovery, with the
			// description URL on port 8875.
			UPNPRootDevice device = new UPNPRootDevice(InetAddress.getByName("10.77.0.1"),
					new URL("http://10.77.0.1:8875/desc.xml"), "1800", "test", "uuid:satip::upnp:rootdevice",
					"uuid:satip");
			SatelliteScanningConfiguration config = new SatelliteScanningConfiguration();
			// The frequency range and the single choice of each parameter match the first
			// transponder in the expected result (11494, horizontal, 22000, DVB-S2, 8PSK, 2/3).
			config.setFreqLower(11490);
			config.setFreqUpper(11500);
			config.getPolarisations().add(Polarisation.Horizontal);
			config.getSymbolrates().add(22000);
			config.getModulationSystems().add(ModulationSystem.DVB_S2);
			config.getModulationTypes().add(ModulationType.PSK_8);
			config.getForwardErrorCorrectionTypes().add(ForwardErrorCorrection.TWO_THREE);
			SatIPConnection connection = new SatIPConnection(device, SatIPConnection.SocketType.Unicast);

			Collection<IChannel> channels = new SatelliteChannelScanner(connection, null).scan(config);
			// The connection is disposed before the assertions, so a failed assertion does not
			// leave it open.
			connection.dispose();

			// Keyed by program number, so the string is in sorted order whatever order the scan
			// returns.
			TreeMap<Integer, String> found = new TreeMap<Integer, String>();
			for (IChannel c : channels) {
				found.put(c.getProgramNumber(), c.getProviderName() + "/" + c.getProgramName() + "/" + c.getServiceType()
						+ " " + KnownChannelsAccessor.buildSatIPQuery(c));
			}
			// The two 12188 vertical channels lie outside the configured range; they can only come
			// from the NIT.
			assertEquals("{10301=Testfunk/Klassik Radio Test/2 plts=off&freq=12188.0&pol=v&sr=27500&msys=dvbs&ro=0.35&mtype=qpsk&fec=34&src=1&pids=6101, "
					+ "10302=Testfunk/Testfunk TV/1 plts=off&freq=12188.0&pol=v&sr=27500&msys=dvbs&ro=0.35&mtype=qpsk&fec=34&src=1&pids=6201,6202, "
					+ "28106=Solbevo/Solbevo Eins HD/25 plts=on&freq=11494.0&pol=h&sr=22000&msys=dvbs2&ro=0.35&mtype=8psk&fec=23&src=1&pids=5101,5102, "
					+ "28108=Solbevo/Radio Solbevo/2 plts=on&freq=11494.0&pol=h&sr=22000&msys=dvbs2&ro=0.35&mtype=8psk&fec=23&src=1&pids=5201, "
					+ "28110=Solbevo/Solbevo Daten/12 plts=on&freq=11494.0&pol=h&sr=22000&msys=dvbs2&ro=0.35&mtype=8psk&fec=23&src=1&pids=5301}",
					found.toString());
		} finally {
			// Runs even when the scan or the assertion fails, and waits for the process to end.
			server.destroy();
			server.waitFor();
		}
	}
}
