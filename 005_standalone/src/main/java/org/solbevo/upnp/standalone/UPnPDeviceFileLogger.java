/*
 * Writes diagnostic files for a discovered UPnP root device into a "log/devices" folder under the
 * user directory that Activator returns. logUPnPDevice first saves the device description XML
 * under the device USN. It then walks the device tree, saving each service's SCPD XML to its own
 * file. A text summary of the header, service types, actions, state variables and protocol info
 * goes into one StringWriter shared by every step, and is written last to a "-capabilities.log"
 * file. Exceptions that reach logUPnPDevice become a warning, an exception from one service's
 * details is logged and skipped, and file write errors are ignored.
 */
package org.solbevo.upnp.standalone;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.devices.UPNPRootDevice;
import net.sbbi.upnp.services.ServiceStateVariable;
import net.sbbi.upnp.services.UPNPService;

import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.command.GetProtocolInfo;
import org.solbevo.upnp.misc.IUPnPDeviceLogger;

public class UPnPDeviceFileLogger implements IUPnPDeviceLogger  {

	/**
	 * The logger takes the interface's name rather than this class's, so its records appear under
	 * that name.
	 */
	private static final Logger LOG = Logger.getLogger(IUPnPDeviceLogger.class.getName());
	
	@Override
	public void logUPnPDevice(UPNPRootDevice device) {
		// A null device produces no files and no warning.
		if(device == null) {
			return;
		}
		try {
			// 10000 is only the initial buffer capacity; the StringWriter grows as the summary
			// gets longer.
			Writer logCapabilties = new StringWriter(10000);			
			debugHeaderInformation(device, logCapabilties);
			
			String xml = device.getDeviceDefLocData();
			// The file name is the USN passed through convertToValidFilename plus ".xml"; a later
			// run for the same USN overwrites it.
			File file = determineXMLFileName(device.getUSN(), ".xml");
			writeFile(file, xml);
			
			debugUPnPDevice(device, logCapabilties);
			
			// The capabilities log is written only after the whole tree walk, so it holds every
			// section appended above.
			File fileDebug = determineXMLFileName(device.getUSN().concat("-capabilities"), ".log");
			logCapabilties.flush();
			writeFile(fileDebug, logCapabilties.toString());
		} catch (Exception ex) {
			// If this is reached before the capabilities file is written, the summary built so far
			// is lost; XML files already written stay on disk.
			LOG.log(Level.WARNING, "Problem while creating log files for device " +
					device.getFriendlyName(), ex);
		}
	}
	
	/**
	 * emits a header before a bunch of device logs
	 */
	private void debugHeaderInformation(final UPNPDevice device, final Writer logCapabilties)
		throws Exception {
		// The type checks run in a fixed order, so a device that passes the renderer check is
		// labelled Renderer even if it would also pass the server checks.
		logCapabilties.append("Model: " + device.getModelName() + " (" + device.getFriendlyName() + ")\n");
		
		if(UPnPUtil.isMediaRenderer(device)) {
			logCapabilties.append("Type: Device is handled as Renderer\n");
		} else if (UPnPUtil.isMediaServer(device)) {
			logCapabilties.append("Type: Device is handled as Server\n");
		} else if (UPnPUtil.isSatIPServer(device)) {
			logCapabilties.append("Type: Device is handled as Sat>IP Server\n");
		} else {
			logCapabilties.append("Type: Device is not supported (as renderer or server)\n");
		}
	}	
	
	/**
	 * Returns quietly when the command is not available, writes "<empty>" for a null result, and
	 * otherwise lists the sender (arrSource) and receiver (arrSink) entries, each section only if
	 * non-empty. Any exception becomes a log line instead of propagating, so the remaining service
	 * report continues. Example: arrSource with entries A and B gives "GetProtocolInfo (as
	 * sender): A, B".
	 */
	private void debugGetProtocolInfo(final UPNPDevice device, final Writer logCapabilties) 
		throws Exception {
		try {
			GetProtocolInfo commandGetProtocolInfo = new GetProtocolInfo(device);
			if(!commandGetProtocolInfo.isCommandAvailable()) {
				return;
			}
			GetProtocolInfo.ProtocolInfo protocolInfo = commandGetProtocolInfo.process();
			if(protocolInfo == null) {
				logCapabilties.append("\nGetProtocolInfo: <empty>\n");
			} else {
				StringBuffer buffer = new StringBuffer();
				if(!protocolInfo.arrSource.isEmpty()) {
					buffer.append("\nGetProtocolInfo (as sender): ");
					for(int i=0;i<protocolInfo.arrSource.size();i++) {
						buffer.append(protocolInfo.arrSource.get(i).toString());
						// A separator is added only between entries, never after the last one.
						if(i < protocolInfo.arrSource.size() - 1) {
							buffer.append(", ");
						}
					}
					buffer.append('\n');
				}
				if(!protocolInfo.arrSink.isEmpty()) {
					buffer.append("\nGetProtocolInfo (as receiver): ");
					for(int i=0;i<protocolInfo.arrSink.size();i++) {
						buffer.append(protocolInfo.arrSink.get(i).toString());
						if(i < protocolInfo.arrSink.size() - 1) {
							buffer.append(", ");
						}
					}
					buffer.append('\n');
				}
				logCapabilties.append(buffer.toString());
			}
		} catch(Exception ex) {
			logCapabilties.append("\nGetProtocolInfo: Problem while processing (" + ex.getMessage() + ")\n");
		}
	}
	
	/**
	 * Depth-first: a device's own services are reported before its child devices, so the log
	 * follows the tree order. A null child list is treated as having no children.
	 */
	private void debugUPnPDevice(final UPNPDevice device, final Writer logCapabilties) throws Exception {
		if(device == null) {
			return;
		}
		List<UPNPService> services = device.getServices();
		for(UPNPService service : services) {
			debugUPnPService(service, logCapabilties);
		}
		
		List<UPNPDevice> childDevices = device.getChildDevices();
		if(childDevices != null) {
			for(UPNPDevice childDevice : childDevices) {
				debugUPnPDevice(childDevice, logCapabilties);
			}
		}
	}
	
	/**
	 * The XML file is written before the details are inspected, so it exists even if inspection
	 * fails. An inspection failure is logged as a warning and swallowed, so sibling services are
	 * still reported. A service with no SCPD data gets only a warning line, with no file and no
	 * details.
	 */
	private void debugUPnPService(final UPNPService service, final Writer logCapabilties) throws Exception {
		if(service == null) {
			return;
		}
		String xml = service.getSCDPData();
		if(xml != null) {
			File file = determineXMLFileName(service.getUSN(), ".xml");
			writeFile(file, xml);
			try {
				debugServiceDetails(service, logCapabilties);
			} catch (Exception ex) {
				LOG.log(Level.WARNING, "Problem while inspecting service " + service.getUSN() +
						" for device " + service.getServiceOwnerDevice().getFriendlyName(), ex);
			}
		} else {
			logCapabilties.append("\nWarning: The service " + service.getUSN() +
					" doesn't have existing XML declaration data, write no file!\n");
		}
	}

	/**
	 * issues a printout of the status of the UPnP Service
	 * @param pService
	 * @param pWriter
	 */
	private void debugServiceDetails(UPNPService pService, Writer pWriter) throws Exception {
		// The service type string is underlined with dashes of the same length, e.g. a
		// 30-character type gets 30 dashes.
		pWriter.append("\n" + pService.getServiceType().getServiceTypeString() + "\n");
		for(int i=0;i<pService.getServiceType().getServiceTypeString().length();i++) {
			pWriter.append('-');
		}
		pWriter.append('\n');
		
		Collection<String> listActionNames = pService.getAvailableActionsName();
		// With a title, the result ends in a newline, which puts the action list on its own line.
		pWriter.append(convertIteratorToString(listActionNames.iterator(), "Available Actions"));
		
		// All state variables go on one line as "name {type=..., min=..., max=..., default=...,
		// stepwidth=..., evented}", and each optional part appears only when it is non-null or
		// set. Allowed values follow in square brackets.
		Iterator<String> itStates = pService.getAvailableStateVariableName();
		if(itStates.hasNext()) {
			pWriter.append("StateVariables: ");
		}
		while(itStates.hasNext()) {
			ServiceStateVariable variable = pService.getUPNPServiceStateVariable(itStates.next());
			pWriter.append(variable.getName());
			pWriter.append(" {");
			pWriter.append("type=" + variable.getDataType());
			if(variable.getMinimumRangeValue() != null) {
				pWriter.append(", min=" + variable.getMinimumRangeValue());
			}
			if(variable.getMaximumRangeValue() != null) {
				pWriter.append(", max=" + variable.getMaximumRangeValue());
			}
			if(variable.getDefaultValue() != null) {
				pWriter.append(", default=" + variable.getDefaultValue());
			}
			if(variable.getStepRangeValue() != null) {
				pWriter.append(", stepwidth=" + variable.getStepRangeValue());
			}
			if(variable.isSendEvents()) {
				pWriter.append(", evented");
			}
			pWriter.append("}");
			if((variable.getAllowedvalues() != null) && (variable.getAllowedvalues().size() > 0)) {
				pWriter.append(" [");
				pWriter.append(convertIteratorToString(variable.getAllowedvalues().iterator(), null));
				pWriter.append("]");
			}
			// Comma only when another variable follows.
			if(itStates.hasNext()) {
				pWriter.append(", ");
			}
		}
		// The newline is written even when there are no state variables, ending the section.
		pWriter.append("\n");
		// The protocol query targets the owning device, so it runs once for each of that device's
		// services that lists a GetProtocolInfo action.
		if(listActionNames.contains("GetProtocolInfo")) {
			debugGetProtocolInfo(pService.getServiceOwnerDevice(), pWriter);
		}
	}
	
	/**
	 * With title "T" and items a, b this returns "T: a, b" plus a newline. Without a title it
	 * returns just "a, b", for inline use such as allowed values. An empty iterator with a title
	 * gives "T: " and a newline.
	 */
	private String convertIteratorToString(Iterator<String> it, String title) {
		StringBuffer buffer = new StringBuffer();
		if(title != null) {
			buffer.append(title + ": ");
		}
		while (it.hasNext()) {
			buffer.append(it.next());
			if(it.hasNext()) {
				buffer.append(", ");
			}
		}
		if(title != null) {
			buffer.append('\n');
		}
		return buffer.toString();
	}
	
	/**
	 * Null content is skipped. An existing file is overwritten because append is false. The
	 * finally block closes the writer even when write fails. IOException is swallowed, so callers
	 * cannot tell whether the file was written.
	 */
	private void writeFile(File file, String content) {
		if(content == null) {
			return;
		}
		try {
			FileWriter writer = new FileWriter(file, false);
			try {
				writer.write(content);
			} finally {
				writer.close();
			}
		} catch (IOException pEx) {
			// do nothing in failure case
		}
	}

	/**
	 * generates a debug file based on the logged in user folder with a given simple filename
	 * 
	 * @param simpleFileName the simple file name of the file to be created
	 * @return File object for storing the data
	 */
	private File determineXMLFileName(final String simpleFileName, final String fileExtension) {
		// mkdirs runs on every call and its result is not checked; when the folder already exists
		// it changes nothing.
		File dirEezUPnP = org.solbevo.upnp.Activator.determineEezupnpUserDirectory();
		File dirLoggingDevices = new File(dirEezUPnP, "log/devices");
		dirLoggingDevices.mkdirs();
		return new File(dirLoggingDevices, UPnPUtil.convertToValidFilename(simpleFileName).concat(fileExtension));
	}
	
}
