/*
 * Reads the mute state of the Master channel from a device's RenderingControl service and reports
 * it as a boolean.
 */
package org.solbevo.upnp.command;

import java.rmi.RemoteException;
import java.util.logging.Level;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.messages.ActionMessage;
import net.sbbi.upnp.messages.ActionResponse;
import net.sbbi.upnp.services.ServiceTypeName;

import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.profile.upnp.service.ServiceFunctionalityType;

public class GetMute extends AbstractCommand {

	public GetMute(UPNPDevice device) throws InstantiationException {
		super(UPnPUtil.findService(device, ServiceTypeName.RENDERING_CONTROL), "GetMute");
	}
	
    @Override
    public boolean isCommandAvailable() {
    	// The device profile can switch muting off; the command then counts as unavailable
    	// whatever the superclass check says.
    	if (!getProfile().isFunctionalityEnabled(getService(), ServiceFunctionalityType.ACTIONS_MUTING))
    		return false;
    	return super.isCommandAvailable();
    }
	
	public boolean process(String instanceId) throws RemoteException {
        ActionMessage request = createRequest(3000);
        request.setInputParameter("InstanceID", instanceId);

        request.setInputParameter("Channel", "Master");
        try {
            ActionResponse response = request.service();
            logResponse(response);
            String muteState = response.getOutActionArgumentValue("CurrentMute");
            if (muteState == null)
            	return false;
            // Accepts "true", "1" or "yes" in any letter case as muted, e.g. "TRUE" gives true and
            // "0" gives false; a missing value or any failure also gives false, so a failure looks
            // the same as unmuted.
            if (muteState.equalsIgnoreCase("true"))
            	return true;
            if (muteState.equalsIgnoreCase("1"))
            	return true;
            if (muteState.equalsIgnoreCase("yes"))
            	return true;
            return false;
        } catch (Exception e) {
        	LOG.log(Level.FINE, "Problem processing " + getCommand() + " command", e);
            return false;
        }
	}
}
