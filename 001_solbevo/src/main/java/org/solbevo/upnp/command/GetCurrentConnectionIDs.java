package org.solbevo.upnp.command;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.messages.ActionMessage;
import net.sbbi.upnp.messages.ActionResponse;
import net.sbbi.upnp.services.ServiceTypeName;

import org.solbevo.upnp.UPnPUtil;

public class GetCurrentConnectionIDs extends AbstractCommand {

    /**
     * Creates a new command instance for catching the current connection ids
     * active on the device.
     * 
     * @param device
     *            The UPnP device as command target.
     */
    public GetCurrentConnectionIDs(UPNPDevice device) throws InstantiationException {
        super(UPnPUtil.findService(device, ServiceTypeName.CONNECTION_MANAGER),
                "GetCurrentConnectionIDs");
    }

    /**
     * @return A list of current connection ids active on the device. Empty if
     *         the device reports none.
     */
    public String[] process() throws RemoteException {
        ActionMessage messageConnectionId = createRequest(5000);
        try {
            ActionResponse response = messageConnectionId.service();

            return parseList(response.getOutActionArgumentValue("ConnectionIDs"));
        } catch (Exception e) {
            // Every failure, whether request or response handling, surfaces as a RemoteException.
            throw new RemoteException(e.getMessage(), e);
        }
    }

    /**
     * Splits on commas and trims each token: "0, 1" gives {"0", "1"}. Empty tokens are skipped, so
     * "" or ",," gives an empty array, as does null.
     */
    private String[] parseList(String listCSV) {
        if (listCSV == null)
            return new String[0];

        ArrayList<String> listTokens = new ArrayList<String>();
        StringTokenizer tokenizer = new StringTokenizer(listCSV, ",");
        while (tokenizer.hasMoreElements()) {
            listTokens.add(tokenizer.nextToken().trim());
        }
        return listTokens.toArray(new String[listTokens.size()]);
    }
}
