package org.solbevo.upnp.command;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sbbi.upnp.messages.ActionMessage;
import net.sbbi.upnp.messages.ActionResponse;
import net.sbbi.upnp.services.ServiceAction;
import net.sbbi.upnp.services.ServiceActionArgument;
import net.sbbi.upnp.services.UPNPService;

import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.profile.IServiceProfile;
import org.solbevo.upnp.profile.ProfileAccess;

/*
 * Base Class for all Commands
 */
public abstract class AbstractCommand {

	/*
	 * standard UPnP error codes
	 */
	public static final int ERROR_CODE_ACTION_FAILED = 501;

	public static final int ERROR_CODE_TRANSISTION_NOT_AVAILABLE = 701;

	public static final int ERROR_CODE_SEEK_MODE_NOT_SUPPORTED = 710;

	public static final int ERROR_CODE_ILLEGAL_MIMETYPE = 714;

	public static final int ERROR_CODE_RESOURCE_NOT_FOUND = 716;

	public static final int ERROR_CODE_ACCESS_DENIED = 801;

	/*
	 * Logger
	 */
	protected final static Logger LOG = Logger
			.getLogger(AbstractCommand.class.getPackage().getName());

	private final UPNPService service;

	private final String command;

	/*
	 * cached service profile for the service
	 */
	private final IServiceProfile profile;

	/**
	 * Constructor
	 * 
	 * @param service
	 *            the UPnP service to access
	 * @param command
	 *            the command name
	 * @throws InstantiationException
	 *             if the service is <code>null</code>
	 */
	public AbstractCommand(final UPNPService service, final String command)
			throws InstantiationException {
		this.service = service;

		if (service == null) {
			throw new InstantiationException("Device has no service");
		}

		this.command = command;
		// Looked up once per command instance and cached for its lifetime.
		profile = ProfileAccess.determineServiceProfile(service);
	}

	/**
	 * @return Returns the service.
	 */
	public final UPNPService getService() {
		return service;
	}

	/**
	 * @return Returns the profile.
	 */
	protected IServiceProfile getProfile() {
		return profile;
	}

	/**
	 * @return Returns the friendly name of the device owning the service.
	 */
	protected String determineDeviceName() {
		return service.getServiceOwnerDevice().getFriendlyName();
	}

	/**
	 * @return Returns the command.
	 */
	protected final String getCommand() {
		return command;
	}

	/**
	 * Create a new request stub, checking if the actions are available for the
	 * command
	 * 
	 * @param timeout
	 *            timeout for the request
	 * @throws RemoteException
	 *             if the action is not available
	 */
	protected final ActionMessage createRequest(final int timeout)
			throws RemoteException {
		// The action is looked up by command name on every request; a missing action becomes a
		// RemoteException, so callers handle it like a failed remote call.
		ServiceAction serviceAction = service.getUPNPServiceAction(command);
		if (serviceAction == null) {
			throw new RemoteException(command + "() action not available");
		}

		return new ActionMessage(service, serviceAction, timeout);
	}

	public boolean isCommandAvailable() {
		// Same lookup as createRequest, but reports absence instead of throwing.
		if (service.getUPNPServiceAction(command) != null) {
			return true;
		}

		return false;
	}

	/**
	 * Parses the given string as an duration value and converts it to
	 * milliseconds. Returns -1 for <code>null</code>, END_OF_MEDIA and
	 * NOT_IMPLEMENTED.
	 */
	protected long handleTime(final String strTime) {
		if (strTime == null) {
			return -1;
		}

		// Both markers compare case-insensitively and map to -1, the same value as a null time, so
		// callers treat -1 as "no usable duration".
		if ("END_OF_MEDIA".equalsIgnoreCase(strTime)) {
			return -1;
		} else if ("NOT_IMPLEMENTED".equalsIgnoreCase(strTime)) {
			return -1;
		}

		return UPnPUtil.parseDurationToMillis(strTime);
	}

	/**
	 * logs the output arguments of the response at FINER level
	 * 
	 * @param response
	 */
	protected void logResponse(ActionResponse response) {
		/*
		 * check if log level is high enough, exit immediately if not
		 */
		if (!LOG.isLoggable(Level.FINER)) {
			// Returning before the buffer is built avoids all string work when FINER is off.
			return;
		}

		/*
		 * prepare log buffer
		 */
		StringBuffer buffer = new StringBuffer();
		buffer.append("---------- Response " + command + " for "
				+ service.getServiceOwnerDevice().getFriendlyName() + "\n");

		/*
		 * append each output argument with its related state variable
		 */
		Iterator<?> itANames = response.getOutActionArgumentNames().iterator();
		while (itANames.hasNext()) {
			// The library returns raw types; the names are cast to String.
			String name = (String) itANames.next();
			ServiceActionArgument argument = response
					.getOutActionArgument(name);
			buffer.append("Argument: " + name + ", value="
					+ response.getOutActionArgumentValue(name) + "\n");

			// State-variable details can throw; the message is appended instead, so logging
			// continues with the remaining arguments.
			try {
				buffer.append("          state variable: "
						+ argument.getRelatedStateVariable().getName()
						+ ", min/max: "
						+ argument.getRelatedStateVariable()
								.getMinimumRangeValue()
						+ "/"
						+ argument.getRelatedStateVariable()
								.getMaximumRangeValue() + "\n");

				buffer.append(", value: "
						+ argument.getRelatedStateVariable().getValue() + "\n");
			} catch (Exception ex) {
				buffer.append(", value (not accesible): " + ex.getMessage()
						+ "\n");
			}
		}

		/*
		 * output the content buffer
		 */
		LOG.log(Level.FINER, buffer.toString());
	}

}
