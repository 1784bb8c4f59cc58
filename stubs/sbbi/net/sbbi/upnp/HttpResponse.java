/*
 * Stand-in for the SBBI UPnP library class net.sbbi.upnp.HttpResponse, written from this project's
 * callers (only the members they use).
 */
package net.sbbi.upnp;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A parsed HTTP message (response or request, such as SSDP or GENA messages): its first line, its
 * header fields and its body.
 */
public class HttpResponse {

	private final String header;
	/**
	 * Field names in lower case; a repeated field keeps its first value.
	 */
	private final Map<String, String> fields = new HashMap<String, String>();
	private final String body;

	/**
	 * @param rawHttpResponse the message text, header block and optional body
	 * @throws IllegalArgumentException if the first line is neither a status line nor a request line
	 */
	public HttpResponse(String rawHttpResponse) throws IllegalArgumentException {
		String[] parts = rawHttpResponse.split("\r?\n\r?\n", 2);
		body = parts.length > 1 ? parts[1] : "";
		String[] lines = parts[0].split("\r?\n");
		header = lines[0].trim();
		if (header.indexOf("HTTP/") == -1) {
			throw new IllegalArgumentException("Not an HTTP message: " + header);
		}
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0) {
				fields.putIfAbsent(lines[i].substring(0, colon).trim().toLowerCase(Locale.ENGLISH),
						lines[i].substring(colon + 1).trim());
			}
		}
	}

	/**
	 * @return the first line, e.g. "HTTP/1.1 200 OK" or "NOTIFY * HTTP/1.1"
	 */
	public String getHeader() {
		return header;
	}

	/**
	 * @param fieldName case-insensitive name
	 * @return the trimmed value, or <code>null</code> if the field is missing
	 */
	public String getHTTPHeaderField(String fieldName) {
		return fields.get(fieldName.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * Looks up one <code>name=value</code> element of a comma separated field, e.g. max-age in
	 * "Cache-Control: max-age = 1800".
	 * 
	 * @return the trimmed value, or <code>null</code> if the field or the element is missing
	 */
	public String getHTTPFieldElement(String fieldName, String elementName) {
		String value = getHTTPHeaderField(fieldName);
		if (value == null) {
			return null;
		}
		for (String element : value.split(",")) {
			int eq = element.indexOf('=');
			if (eq != -1 && element.substring(0, eq).trim().equalsIgnoreCase(elementName)) {
				return element.substring(eq + 1).trim();
			}
		}
		return null;
	}

	/**
	 * @return the text after the empty line ending the header block, "" if there is none
	 */
	public String getBody() {
		return body;
	}
}
