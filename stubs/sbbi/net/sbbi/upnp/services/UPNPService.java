/*
 * Stand-in for the SBBI UPnP library class net.sbbi.upnp.services.UPNPService, written from this
 * project's callers (only the members they use).
 */
package net.sbbi.upnp.services;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sbbi.upnp.XMLUtil;
import net.sbbi.upnp.devices.UPNPDevice;

import org.w3c.dom.Element;

/**
 * A service of a device, read from the <code>&lt;service&gt;</code> element of the device
 * description. Its SCPD (actions and state variables) is loaded (HTTP GET) once, on first use; if
 * that fails the service has no actions and no state variables.
 */
public class UPNPService {

	private static final Logger LOG = Logger.getLogger(UPNPService.class.getName());

	private final ServiceType serviceType;
	private final String serviceId;
	private final URL SCPDURL;
	private final URL controlURL;
	private final URL eventSubURL;
	private final UPNPDevice serviceOwnerDevice;

	private boolean loaded = false;
	private String SCDPData = null;
	private String specVersion = null;
	private final Map<String, ServiceAction> actions = new LinkedHashMap<String, ServiceAction>();
	private final Map<String, ServiceStateVariable> stateVariables = new LinkedHashMap<String, ServiceStateVariable>();

	/**
	 * @param service the <code>&lt;service&gt;</code> element
	 * @param urlBase base for relative URLs
	 * @param serviceOwnerDevice the device listing the service
	 */
	public UPNPService(Element service, URL urlBase, UPNPDevice serviceOwnerDevice) {
		this.serviceOwnerDevice = serviceOwnerDevice;
		serviceType = new ServiceType(XMLUtil.text(service, "serviceType"));
		serviceId = XMLUtil.text(service, "serviceId");
		SCPDURL = XMLUtil.resolve(urlBase, XMLUtil.text(service, "SCPDURL"));
		controlURL = XMLUtil.resolve(urlBase, XMLUtil.text(service, "controlURL"));
		eventSubURL = XMLUtil.resolve(urlBase, XMLUtil.text(service, "eventSubURL"));
	}

	private synchronized void loadSCPD() {
		if (loaded) {
			return;
		}
		loaded = true;
		try {
			byte[] data = XMLUtil.fetch(SCPDURL);
			Element scpd = XMLUtil.parse(data).getDocumentElement();
			Element version = XMLUtil.child(scpd, "specVersion");
			if (version != null) {
				specVersion = XMLUtil.text(version, "major") + "." + XMLUtil.text(version, "minor");
			}
			for (Element variable : XMLUtil.children(scpd, "serviceStateTable", "stateVariable")) {
				ServiceStateVariable stateVariable = new ServiceStateVariable(variable, this);
				stateVariables.put(stateVariable.getName(), stateVariable);
			}
			for (Element action : XMLUtil.children(scpd, "actionList", "action")) {
				ServiceAction serviceAction = new ServiceAction(action, stateVariables);
				actions.put(serviceAction.getName(), serviceAction);
			}
			SCDPData = new String(data, StandardCharsets.UTF_8);
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "Cannot load service description " + SCPDURL, ex);
			actions.clear();
			stateVariables.clear();
			specVersion = null;
		}
	}

	public ServiceType getServiceType() {
		return serviceType;
	}

	public String getServiceId() {
		return serviceId;
	}

	/**
	 * @return where SOAP actions are posted to
	 */
	public URL getControlURL() {
		return controlURL;
	}

	/**
	 * @return the GENA subscription URL, <code>null</code> if the service has none
	 */
	public URL getEventSubURL() {
		return eventSubURL;
	}

	public UPNPDevice getServiceOwnerDevice() {
		return serviceOwnerDevice;
	}

	/**
	 * @return UDN of the owner device::service type
	 */
	public String getUSN() {
		return serviceOwnerDevice.getUDN() + "::" + serviceType.getServiceTypeString();
	}

	/**
	 * @return the SCPD as loaded, <code>null</code> if it could not be loaded
	 */
	public String getSCDPData() {
		loadSCPD();
		return SCDPData;
	}

	/**
	 * @return "major.minor" of the SCPD's specVersion, <code>null</code> if the SCPD has none
	 */
	public String getSpecVersion() {
		loadSCPD();
		return specVersion;
	}

	/**
	 * @return the action or <code>null</code> if the service has no such action
	 */
	public ServiceAction getUPNPServiceAction(String actionName) {
		loadSCPD();
		return actions.get(actionName);
	}

	/**
	 * @return the state variable or <code>null</code> if the service has no such variable
	 */
	public ServiceStateVariable getUPNPServiceStateVariable(String stateVariableName) {
		loadSCPD();
		return stateVariables.get(stateVariableName);
	}

	public Collection<String> getAvailableActionsName() {
		loadSCPD();
		return actions.keySet();
	}

	public Iterator<String> getAvailableStateVariableName() {
		loadSCPD();
		return stateVariables.keySet().iterator();
	}
}
