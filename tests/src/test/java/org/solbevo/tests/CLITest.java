/*
 * Runs the command-line launcher beside the peers and checks its output and exit code: a scan
 * lists both test devices, streaming a URL puts the renderer into PLAYING and a stop then into
 * STOPPED, and a run with no command prints usage.
 */
package org.solbevo.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The command-line application through the real launcher, against minidlna and gmediarender. */
class CLITest {
	/**
	 * Posts a raw GetTransportInfo SOAP request to the renderer's control URL with curl and keeps
	 * only the CurrentTransportState text, so the renderer's state is read without going through
	 * the program under test.
	 */
	private static final String TRANSPORT_INFO = "curl -s -H 'Content-Type: text/xml; charset=\"utf-8\"'"
			+ " -H 'SOAPACTION: \"urn:schemas-upnp-org:service:AVTransport:1#GetTransportInfo\"'"
			+ " --data '<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
			+ " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:GetTransportInfo"
			+ " xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\"><InstanceID>0</InstanceID>"
			+ "</u:GetTransportInfo></s:Body></s:Envelope>'"
			+ " http://10.77.0.2:49494/upnp/control/rendertransport1 | grep -o 'CurrentTransportState>[A-Z_]*'";

	@Test
	void scanListsBothPeers() throws Exception {
		Program p = Program.runWithPeers("./run.sh cli --scan --timeout=6");
		assertEquals(0, p.exitCode);
		assertTrue(p.output.contains("Test Media Server"), p.output);
		assertTrue(p.output.contains("Test Renderer"), p.output);
	}

	@Test
	void streamURLPlaysAndStopStops() throws Exception {
		Program p = Program.runWithPeers("./run.sh cli --timeout=6 --streamURL http://10.77.0.1:8200/MediaItems/1.wav "
				+ Program.RENDERER_UDN + "; sleep 1; " + TRANSPORT_INFO + "; ./run.sh cli --timeout=6 --stop "
				+ Program.RENDERER_UDN + "; sleep 1; " + TRANSPORT_INFO);
		assertTrue(p.output.matches("(?s).*CurrentTransportState>PLAYING.*CurrentTransportState>STOPPED.*"), p.output);
	}

	@Test
	void noCommandPrintsHelpAndReturnsMinusOne() throws Exception {
		Program p = Program.runWithPeers("./run.sh cli --timeout=1");
		// The process exit code is an unsigned byte, so a return of -1 shows up as 255.
		assertEquals(255, p.exitCode);
		assertTrue(p.output.contains("Usage: cli"), p.output);
	}
}
