/*
 * Stand-in for the SBBI UPnP library class net.sbbi.upnp.messages.ActionMessage, written from this
 * project's callers (only the members they use).
 */
package net.sbbi.upnp.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sbbi.upnp.XMLUtil;
import net.sbbi.upnp.services.ServiceAction;
import net.sbbi.upnp.services.UPNPService;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A SOAP action request. Input values go into the envelope as given (callers escape them), in the
 * order they were set.
 */
public class ActionMessage {

	/**
	 * The device answered an action with an empty message.
	 */
	public static class NoResponseException extends IOException {

		private static final long serialVersionUID = 1L;

		public NoResponseException(String message) {
			super(message);
		}
	}

	private final UPNPService service;
	private final ServiceAction serviceAction;
	private final int timeout;
	private final Map<String, String> inputParameters = new LinkedHashMap<String, String>();

	/**
	 * @param timeout connect and read timeout in milliseconds
	 */
	public ActionMessage(UPNPService service, ServiceAction serviceAction, int timeout) {
		this.service = service;
		this.serviceAction = serviceAction;
		this.timeout = timeout;
	}

	public void setInputParameter(String name, String value) {
		inputParameters.put(name, value);
	}

	public void setInputParameter(String name, int value) {
		setInputParameter(name, Integer.toString(value));
	}

	/**
	 * Posts the action and reads the out arguments of the answer.
	 * 
	 * @throws UPNPResponseException if the device answers with a UPnP error
	 * @throws IOException on connection problems, timeouts or an answer that is no SOAP response
	 */
	public ActionResponse service() throws IOException, UPNPResponseException {
		StringBuilder args = new StringBuilder();
		for (Map.Entry<String, String> parameter : inputParameters.entrySet()) {
			args.append('<').append(parameter.getKey()).append('>').append(parameter.getValue())
					.append("</").append(parameter.getKey()).append('>');
		}
		Element answer = post(service.getControlURL(), service.getServiceType().getServiceTypeString(),
				serviceAction.getName(), args.toString(), timeout);
		ActionResponse response = new ActionResponse();
		for (Element out : XMLUtil.children(answer, "*")) {
			response.addOutArgument(out.getLocalName(), serviceAction.getOutActionArgument(out.getLocalName()),
					out.getTextContent());
		}
		return response;
	}

	/**
	 * SOAP POST of one action.
	 * 
	 * @param args the argument elements, inserted as given
	 * @param timeout connect and read timeout in milliseconds
	 * @return the <code>&lt;actionName&gt;Response</code> element of the answer
	 */
	public static Element post(URL controlURL, String serviceType, String actionName, String args, int timeout)
			throws IOException, UPNPResponseException {
		byte[] envelope = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
				+ "<u:" + actionName + " xmlns:u=\"" + serviceType + "\">" + args + "</u:" + actionName + ">"
				+ "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
		HttpURLConnection con = (HttpURLConnection) controlURL.openConnection();
		try {
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setFixedLengthStreamingMode(envelope.length);
			con.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
			con.setRequestProperty("SOAPACTION", "\"" + serviceType + "#" + actionName + "\"");
			try (OutputStream out = con.getOutputStream()) {
				out.write(envelope);
			}
			int status = con.getResponseCode();
			byte[] data = new byte[0];
			try (InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream()) {
				if (in != null) {
					data = in.readAllBytes();
				}
			}
			if (data.length == 0) {
				if (status == HttpURLConnection.HTTP_OK) {
					throw new NoResponseException("Empty answer to " + actionName + " from " + controlURL);
				}
				throw new IOException("HTTP " + status + " for " + actionName + " at " + controlURL);
			}
			Element body = XMLUtil.child(XMLUtil.parse(data).getDocumentElement(), "Body");
			Element fault = XMLUtil.child(body, "Fault");
			if (fault != null) {
				Element error = XMLUtil.child(XMLUtil.child(fault, "detail"), "UPnPError");
				if (error == null) {
					throw new IOException("SOAP fault " + XMLUtil.text(fault, "faultstring") + " for "
							+ actionName + " at " + controlURL);
				}
				throw new UPNPResponseException(Integer.parseInt(XMLUtil.text(error, "errorCode")),
						XMLUtil.text(error, "errorDescription"));
			}
			Element answer = XMLUtil.child(body, actionName + "Response");
			if (status != HttpURLConnection.HTTP_OK || answer == null) {
				throw new IOException("HTTP " + status + ", no " + actionName + "Response from " + controlURL);
			}
			return answer;
		} catch (SAXException ex) {
			throw new IOException("Answer to " + actionName + " from " + controlURL + " is no XML", ex);
		} finally {
			con.disconnect();
		}
	}
}
