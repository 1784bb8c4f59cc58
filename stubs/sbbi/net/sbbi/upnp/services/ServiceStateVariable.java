/*
 * Stand-in for the SBBI UPnP library class net.sbbi.upnp.services.ServiceStateVariable, written
 * from this project's callers (only the members they use).
 */
package net.sbbi.upnp.services;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import net.sbbi.upnp.XMLUtil;
import net.sbbi.upnp.messages.ActionMessage;
import net.sbbi.upnp.messages.UPNPResponseException;

import org.w3c.dom.Element;

/**
 * A state variable of a SCPD. Values missing from the SCPD give <code>null</code>.
 */
public class ServiceStateVariable {

	private final UPNPService service;
	private final String name;
	private final String dataType;
	private final String defaultValue;
	private final boolean sendEvents;
	private Set<String> allowedValues = null;
	private final String minimumRangeValue;
	private final String maximumRangeValue;
	private final String stepRangeValue;

	ServiceStateVariable(Element variable, UPNPService service) {
		this.service = service;
		name = XMLUtil.text(variable, "name");
		dataType = XMLUtil.text(variable, "dataType");
		defaultValue = XMLUtil.text(variable, "defaultValue");
		// the attribute defaults to "yes"
		sendEvents = !"no".equalsIgnoreCase(variable.getAttribute("sendEvents"));
		for (Element value : XMLUtil.children(variable, "allowedValueList", "allowedValue")) {
			if (allowedValues == null) {
				allowedValues = new LinkedHashSet<String>();
			}
			allowedValues.add(value.getTextContent().trim());
		}
		Element range = XMLUtil.child(variable, "allowedValueRange");
		minimumRangeValue = XMLUtil.text(range, "minimum");
		maximumRangeValue = XMLUtil.text(range, "maximum");
		stepRangeValue = XMLUtil.text(range, "step");
	}

	public String getName() {
		return name;
	}

	/**
	 * @return e.g. "ui2", "string"
	 */
	public String getDataType() {
		return dataType;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public boolean isSendEvents() {
		return sendEvents;
	}

	/**
	 * @return the allowed value list, <code>null</code> if the SCPD has none
	 */
	public Set<String> getAllowedvalues() {
		return allowedValues;
	}

	public String getMinimumRangeValue() {
		return minimumRangeValue;
	}

	public String getMaximumRangeValue() {
		return maximumRangeValue;
	}

	public String getStepRangeValue() {
		return stepRangeValue;
	}

	/**
	 * Asks the device for the current value (QueryStateVariable of the UPnP control protocol).
	 */
	public String getValue() throws IOException, UPNPResponseException {
		return XMLUtil.text(ActionMessage.post(service.getControlURL(),
				"urn:schemas-upnp-org:control-1-0", "QueryStateVariable",
				"<u:varName>" + name + "</u:varName>", 5000), "return");
	}
}
