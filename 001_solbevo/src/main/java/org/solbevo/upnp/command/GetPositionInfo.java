/*
 * Queries a device's AVTransport service for the playback position of one instance and fills a
 * PositionInfo. Counts stay raw strings, times go through handleTime, the track number is
 * normalised, and the track URI and DIDL metadata are parsed leniently so a bad value only leaves
 * that field empty. Any other failure is wrapped into a RemoteException.
 */
package org.solbevo.upnp.command;

import java.net.URI;
import java.rmi.RemoteException;
import java.text.ParseException;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.messages.ActionMessage;
import net.sbbi.upnp.messages.ActionResponse;
import net.sbbi.upnp.services.ServiceTypeName;

import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.classes.IUPnPItem;
import org.solbevo.upnp.command.misc.CommandUtil;
import org.solbevo.upnp.command.misc.PositionInfo;

public class GetPositionInfo extends AbstractCommand {

    public GetPositionInfo(UPNPDevice device) throws InstantiationException {
        super(UPnPUtil.findService(device, ServiceTypeName.AVTRANSPORT),
                "GetPositionInfo");
    }

    public PositionInfo process(String instanceId) throws RemoteException {
        ActionMessage request = createRequest(3000);
        request.setInputParameter("InstanceID", instanceId);

        try {
            ActionResponse response = request.service();
            logResponse(response);

            PositionInfo info = new PositionInfo();
            info.AbsCount = response.getOutActionArgumentValue("AbsCount");
            info.AbsTime =
                    handleTime(response.getOutActionArgumentValue("AbsTime"));
            info.RelCount = response.getOutActionArgumentValue("RelCount");
            info.RelTime =
                    handleTime(response.getOutActionArgumentValue("RelTime"));
            info.Track =
                    handleTrack(response.getOutActionArgumentValue("Track"));
            info.TrackDuration =
                    handleTime(response.getOutActionArgumentValue("TrackDuration"));
            String uri = response.getOutActionArgumentValue("TrackURI");
            if (uri != null) {
                try {
                    info.TrackURI = new URI(uri);
                } catch (Exception e) {
                    // an invalid track URI is ignored
                }
            }
            info.TrackMetaData =
                    parseWithIgnoringError(response.getOutActionArgumentValue("TrackMetaData"));
            return info;
        } catch (Exception e) {
            throw new RemoteException("Problem processing " + getCommand() +
                    " command", e);
        }
    }

    /**
     * A parse error gives null metadata instead of failing the whole position reply.
     */
    private IUPnPItem parseWithIgnoringError(String metadata) {
        try {
            return (IUPnPItem) CommandUtil.parseToObject(metadata);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * -1 marks no track: null, "0" and non-numeric values map to it, while other numbers pass
     * unchanged, e.g. "3" gives 3 and "-2" gives -2.
     */
    private int handleTrack(String value) {
        if (value == null)
            return -1;
        if ("0".equals(value))
            return -1;

        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return -1;
        }
    }
}
