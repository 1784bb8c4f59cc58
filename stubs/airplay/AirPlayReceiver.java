/*
 * Stand-in for an AirPlay (RAOP) receiver device, for trying the Bonjour renderer inside
 * ../shared/netns-run. It registers "_raop._tcp.local." through jmdns with the TXT record that
 * org.solbevo.bonjour.BonjourDevice reads, and answers the RTSP requests that
 * org.solbevo.bonjour.rtsp.BonjourConnection sends (OPTIONS, ANNOUNCE, SETUP, RECORD, TEARDOWN)
 * with the headers it checks. Every request received is printed to stdout. No audio is played.
 * Run (after the build, the jars embedded in the core bundle):
 *   java -cp "001_solbevo/target/classes/lib/*" stubs/airplay/AirPlayReceiver.java [address [name]]
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class AirPlayReceiver {

	public static void main(String[] args) throws Exception {
		InetAddress address = InetAddress.getByName(args.length > 0 ? args[0] : "10.77.0.2");
		String name = args.length > 1 ? args[1] : "AirPlay Stand-in";
		ServerSocket server = new ServerSocket(0, 10, address);
		Map<String, String> txt = new HashMap<>();
		txt.put("txtvers", "1");
		txt.put("am", "StandIn,1");
		txt.put("vs", "1.0");
		txt.put("pw", "false");
		txt.put("et", "0,1");
		txt.put("tp", "UDP");
		txt.put("cn", "0,1");
		txt.put("ch", "2");
		txt.put("sr", "44100");
		txt.put("ss", "16");
		JmDNS jmdns = JmDNS.create(address, "airplay-stand-in");
		jmdns.registerService(ServiceInfo.create("_raop._tcp.local.", "0A1B2C3D4E5F@" + name, server.getLocalPort(), 0, 0, txt));
		Runtime.getRuntime().addShutdownHook(new Thread(() -> jmdns.unregisterAllServices()));
		System.out.println("AirPlay stand-in '" + name + "' on " + address.getHostAddress() + ":" + server.getLocalPort());
		while (true) {
			try (Socket socket = server.accept()) {
				answer(socket);
			} catch (Exception ex) {
				System.out.println("Problem: " + ex);
			}
		}
	}

	/** One request per connection, as the client opens a connection for each. */
	private static void answer(Socket socket) throws Exception {
		socket.setSoTimeout(5000);
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		String requestLine = in.readLine();
		Map<String, String> headers = new HashMap<>();
		StringBuilder log = new StringBuilder("REQUEST ").append(requestLine);
		for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
			headers.put(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1).trim());
			log.append("\n  ").append(line);
		}
		int length = Integer.parseInt(headers.getOrDefault("Content-Length", "0"));
		in.skip(length);
		System.out.println(log.append(length > 0 ? "\n  (" + length + " bytes of body)" : ""));
		String method = requestLine.substring(0, requestLine.indexOf(' '));
		StringBuilder response = new StringBuilder("RTSP/1.0 200 OK\r\nCSeq: ").append(headers.get("CSeq")).append("\r\n");
		if (method.equals("OPTIONS")) {
			response.append("Public: ANNOUNCE, SETUP, RECORD, PAUSE, FLUSH, TEARDOWN, OPTIONS, GET_PARAMETER, SET_PARAMETER\r\n");
		} else if (method.equals("ANNOUNCE")) {
			response.append("Apple-Jack-Status: connected; type=analog\r\n");
		} else if (method.equals("SETUP")) {
			response.append("Transport: RTP/AVP/UDP;unicast;mode=record;server_port=6000;control_port=6001;timing_port=6002\r\n");
			response.append("Session: 1\r\n");
		}
		OutputStream out = socket.getOutputStream();
		out.write(response.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
		out.flush();
		// wait for the client to close after reading the answer, so unread bytes cause no reset
		socket.shutdownOutput();
		while (in.read() >= 0) {
		}
	}
}
