/*
 * Stand-in for the SBBI UPnP library class net.sbbi.upnp.ServiceEventMessageParser, written from
 * this project's callers (only the members they use).
 */
package net.sbbi.upnp;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for a GENA event body:
 * <code>&lt;e:propertyset&gt;&lt;e:property&gt;&lt;Name&gt;value&lt;/Name&gt;&lt;/e:property&gt;...</code>.
 * Collects each changed state variable with its new value.
 */
public class ServiceEventMessageParser extends DefaultHandler {

	private final Map<String, String> changedStateVars = new HashMap<String, String>();
	/**
	 * Element depth: 1 propertyset, 2 property, 3 the state variable.
	 */
	private int depth = 0;
	private String varName = null;
	private final StringBuilder value = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		depth++;
		if (depth == 3) {
			varName = localName.length() > 0 ? localName : qName;
			value.setLength(0);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (varName != null) {
			value.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (depth == 3) {
			changedStateVars.put(varName, value.toString());
			varName = null;
		}
		depth--;
	}

	/**
	 * @return state variable names mapped to their new values
	 */
	public Map<String, String> getChangedStateVars() {
		return changedStateVars;
	}
}
