package net.sbbi.upnp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.devices.UPNPRootDevice;
import net.sbbi.upnp.messages.ActionMessage;
import net.sbbi.upnp.messages.ActionResponse;
import net.sbbi.upnp.messages.UPNPResponseException;
import net.sbbi.upnp.services.ServiceStateVariable;
import net.sbbi.upnp.services.ServiceTypeName;
import net.sbbi.upnp.services.UPNPService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.solbevo.upnp.UPnPUtil;

import com.sun.net.httpserver.HttpServer;

/**
 * Rules of the SBBI stand-in: HTTP header parsing, device description and SCPD reading, SOAP
 * answers and faults. The device is served by a local HTTP server.
 */
class SbbiStandInTest {

	private static final String DESCRIPTION = "<?xml version=\"1.0\"?>"
			+ "<root xmlns=\"urn:schemas-upnp-org:device-1-0\" xmlns:dlna=\"urn:schemas-dlna-org:device-1-0\">"
			+ "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
			+ "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
			+ "<friendlyName> Living room </friendlyName><UDN>uuid:root</UDN>"
			+ "<dlna:X_DLNADOC>DMR-1.50</dlna:X_DLNADOC>"
			+ "<iconList><icon><mimetype>image/png</mimetype><width>48</width><height>32</height>"
			+ "<depth>24</depth><url>/icon.png</url></icon></iconList>"
			+ "<serviceList><service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType>"
			+ "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId><SCPDURL>scpd.xml</SCPDURL>"
			+ "<controlURL>/ctl</controlURL><eventSubURL></eventSubURL></service></serviceList>"
			+ "<deviceList><device><deviceType>urn:schemas-upnp-org:device:Printer:1</deviceType>"
			+ "<UDN>uuid:child</UDN></device></deviceList>"
			+ "</device></root>";

	private static final String SCPD = "<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"
			+ "<actionList><action><name>Seek</name><argumentList>"
			+ "<argument><name>Unit</name><direction>in</direction><relatedStateVariable>A_ARG_TYPE_SeekMode</relatedStateVariable></argument>"
			+ "</argumentList></action>"
			+ "<action><name>GetVolume</name><argumentList>"
			+ "<argument><name>CurrentVolume</name><direction>out</direction><relatedStateVariable>Volume</relatedStateVariable></argument>"
			+ "</argumentList></action></actionList>"
			+ "<serviceStateTable>"
			+ "<stateVariable sendEvents=\"no\"><name>A_ARG_TYPE_SeekMode</name><dataType>string</dataType>"
			+ "<allowedValueList><allowedValue>REL_TIME</allowedValue><allowedValue>TRACK_NR</allowedValue></allowedValueList></stateVariable>"
			+ "<stateVariable><name>Volume</name><dataType>ui2</dataType><defaultValue>20</defaultValue>"
			+ "<allowedValueRange><minimum>0</minimum><maximum>100</maximum><step>1</step></allowedValueRange></stateVariable>"
			+ "</serviceStateTable></scpd>";

	private static final String SOAP_VOLUME = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
			+ "<u:GetVolumeResponse xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">"
			+ "<CurrentVolume>&lt;7&gt;</CurrentVolume></u:GetVolumeResponse></s:Body></s:Envelope>";

	private static final String SOAP_FAULT = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
			+ "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
			+ "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>710</errorCode>"
			+ "<errorDescription>Seek mode not supported</errorDescription></UPnPError>"
			+ "</detail></s:Fault></s:Body></s:Envelope>";

	private HttpServer server;
	private String lastSoapAction;
	private String lastRequest;

	@BeforeEach
	void startDevice() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/desc.xml", exchange -> answer(exchange, 200, DESCRIPTION));
		server.createContext("/scpd.xml", exchange -> answer(exchange, 200, SCPD));
		server.createContext("/ctl", exchange -> {
			lastSoapAction = exchange.getRequestHeaders().getFirst("SOAPACTION");
			lastRequest = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (lastSoapAction.endsWith("#Seek\"")) {
				answer(exchange, 500, SOAP_FAULT);
			} else {
				answer(exchange, 200, SOAP_VOLUME);
			}
		});
		server.start();
	}

	private static void answer(com.sun.net.httpserver.HttpExchange exchange, int status, String xml)
			throws java.io.IOException {
		byte[] data = xml.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	@AfterEach
	void stopDevice() {
		server.stop(0);
	}

	private UPNPRootDevice loadDevice() throws Exception {
		URL location = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/desc.xml");
		return new UPNPRootDevice(InetAddress.getLoopbackAddress(), location, "1800", "Linux UPnP/1.0 Test/1",
				"uuid:root::upnp:rootdevice", "uuid:root");
	}

	@Test
	void httpHeaderFieldsAreCaseInsensitiveAndTheBodyFollowsTheEmptyLine() {
		HttpResponse msg = new HttpResponse("NOTIFY * HTTP/1.1\r\nCACHE-CONTROL: no-cache, max-age = 1800\r\n"
				+ "Usn: uuid:x::upnp:rootdevice\r\nSID: a\r\nSID: b\r\n\r\n<e:propertyset/>\r\n\r\nrest");

		assertEquals("NOTIFY * HTTP/1.1", msg.getHeader());
		assertEquals("uuid:x::upnp:rootdevice", msg.getHTTPHeaderField("usn"));
		assertEquals("1800", msg.getHTTPFieldElement("Cache-Control", "MAX-AGE"));
		assertNull(msg.getHTTPFieldElement("Cache-Control", "s-maxage"));
		assertEquals("a", msg.getHTTPHeaderField("sid"));
		assertNull(msg.getHTTPHeaderField("location"));
		assertEquals("<e:propertyset/>\r\n\r\nrest", msg.getBody());
		// a trimmed answer without body is still a message
		assertEquals("", new HttpResponse("HTTP/1.1 200 OK\r\nSID: uuid:s").getBody());
		assertThrows(IllegalArgumentException.class, () -> new HttpResponse("garbage\r\n\r\n"));
	}

	@Test
	void descriptionAndScpdAreReadWithRelativeUrlsResolved() throws Exception {
		UPNPRootDevice device = loadDevice();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();

		assertEquals("Living room", device.getFriendlyName());
		assertNull(device.getModelNumber());
		assertEquals("uuid:root::upnp:rootdevice", device.getUSN());
		assertEquals("DMR-1.50", device.getDeviceCapability("dlna:X_DLNADOC").getValue());
		assertEquals(base + "/icon.png", device.getDeviceIcons().iterator().next().getUrl().toString());
		assertEquals(48, device.getDeviceIcons().iterator().next().getWidth());
		UPNPDevice child = device.getChildDevices().get(0);
		assertTrue(UPnPUtil.isPrinter(child));
		assertTrue(child.getServices().isEmpty());
		assertNull(child.getChildDevices());

		UPNPService service = UPnPUtil.findService(device, ServiceTypeName.AVTRANSPORT);
		assertTrue(UPnPUtil.isMediaRenderer(device));
		assertNull(service.getEventSubURL());
		assertEquals("uuid:root::urn:schemas-upnp-org:service:AVTransport:1", service.getUSN());
		assertNull(service.getSpecVersion());
		assertEquals(Arrays.asList("Seek", "GetVolume"), Arrays.asList(service.getAvailableActionsName().toArray()));
		assertNull(service.getUPNPServiceAction("Play"));
		ServiceStateVariable seekMode = service.getUPNPServiceStateVariable("A_ARG_TYPE_SeekMode");
		assertEquals(Arrays.asList("REL_TIME", "TRACK_NR"), Arrays.asList(seekMode.getAllowedvalues().toArray()));
		assertTrue(!seekMode.isSendEvents());
		ServiceStateVariable volume = service.getUPNPServiceStateVariable("Volume");
		assertTrue(volume.isSendEvents());
		assertNull(volume.getAllowedvalues());
		assertEquals("100", volume.getMaximumRangeValue());
		assertEquals("1", volume.getStepRangeValue());
		assertEquals("20", volume.getDefaultValue());
	}

	@Test
	void actionsAnswerOutArgumentsAndUpnpFaultsCarryTheErrorCode() throws Exception {
		UPNPService service = loadDevice().getServices().get(0);

		ActionMessage getVolume = new ActionMessage(service, service.getUPNPServiceAction("GetVolume"), 2000);
		getVolume.setInputParameter("InstanceID", 0);
		getVolume.setInputParameter("Channel", "Master&amp;");
		ActionResponse response = getVolume.service();
		assertEquals("\"urn:schemas-upnp-org:service:AVTransport:1#GetVolume\"", lastSoapAction);
		// values go into the envelope as given, in the order set
		assertTrue(lastRequest.contains("<InstanceID>0</InstanceID><Channel>Master&amp;</Channel>"), lastRequest);
		assertEquals("<7>", response.getOutActionArgumentValue("CurrentVolume"));
		assertEquals("Volume", response.getOutActionArgument("CurrentVolume").getRelatedStateVariable().getName());

		ActionMessage seek = new ActionMessage(service, service.getUPNPServiceAction("Seek"), 2000);
		seek.setInputParameter("Unit", "ABS_COUNT");
		UPNPResponseException fault = assertThrows(UPNPResponseException.class, seek::service);
		assertEquals(710, fault.getDetailErrorCode());
		assertTrue(fault.getMessage().contains("Seek mode not supported"));
	}

	@Test
	void eventPropertySetGivesEachChangedVariable() throws Exception {
		ServiceEventMessageParser parser = new ServiceEventMessageParser();
		javax.xml.parsers.SAXParserFactory factory = javax.xml.parsers.SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(new org.xml.sax.InputSource(new java.io.StringReader(
				"<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\"><e:property><LastChange>"
						+ "&lt;Event/&gt;</LastChange></e:property><e:property><Volume>5</Volume></e:property>"
						+ "</e:propertyset>")), parser);

		Map<String, String> vars = parser.getChangedStateVars();
		assertEquals("<Event/>", vars.get("LastChange"));
		assertEquals("5", vars.get("Volume"));
		assertEquals(2, vars.size());
	}
}
