/*
 * Queries a device's AVTransport service for the media of one instance and normalises the reply
 * into a MediaInfo. DIDL metadata is parsed to an item or left null on a parse error, the track
 * count becomes -1 when unknown, and storage mediums fall back to UNKNOWN. A current-metadata
 * parse failure sets a flag that callers read after process. Any other exception is wrapped into a
 * RemoteException.
 */
package org.solbevo.upnp.command;

import java.rmi.RemoteException;
import java.text.ParseException;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.messages.ActionMessage;
import net.sbbi.upnp.messages.ActionResponse;
import net.sbbi.upnp.services.ServiceTypeName;

import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.classes.IUPnPItem;
import org.solbevo.upnp.command.misc.CommandUtil;
import org.solbevo.upnp.command.misc.MediaInfo;
import org.solbevo.upnp.states.PlaybackStorageMedium;
import org.solbevo.upnp.states.RecordStorageMedium;

public class GetMediaInfo extends AbstractCommand {
    /**
     * Set once a CurrentURIMetaData value fails to parse and never reset, so it stays true for the
     * life of this instance.
     */
    private boolean hasDeviceProblemsWithSendedMetadata = false;

    public GetMediaInfo(UPNPDevice device) throws InstantiationException {
        super(UPnPUtil.findService(device, ServiceTypeName.AVTRANSPORT),
                "GetMediaInfo");
    }

    public MediaInfo process(String instanceId) throws RemoteException {
        ActionMessage request = createRequest(7000);
        request.setInputParameter("InstanceID", instanceId);

        try {
            ActionResponse response = request.service();
            logResponse(response);

            MediaInfo info = new MediaInfo();
            info.CurrentURI = response.getOutActionArgumentValue("CurrentURI");
            // A bad metadata string yields null instead of aborting the whole reply; the true
            // argument makes this failure set the device-problem flag.
            info.CurrentURIMetaData =
                    parseWithIgnoringError(
                            response.getOutActionArgumentValue("CurrentURIMetaData"),
                            true);
            info.MediaDuration =
                    handleTime(response.getOutActionArgumentValue("MediaDuration"));
            info.NextURI = response.getOutActionArgumentValue("NextURI");
            // False here: an unparsable NextURIMetaData gives null without setting the flag.
            info.NextURIMetaData =
                    parseWithIgnoringError(
                            response.getOutActionArgumentValue("NextURIMetaData"),
                            false);
            info.NrTracks =
                    determineNumberOfTracks(response.getOutActionArgumentValue("NrTracks"));
            info.PlayMedium =
                    determinePlayMedium(response.getOutActionArgumentValue("PlayMedium"));
            info.RecordMedium =
                    determineRecordMedium(response.getOutActionArgumentValue("RecordMedium"));
            info.WriteStatus =
                    response.getOutActionArgumentValue("WriteStatus");

            return info;
        } catch (Exception e) {
            // Any exception from the request or the conversions above is wrapped with the command
            // name.
            throw new RemoteException("Problem processing " + getCommand() +
                    " command", e);
        }
    }

    private IUPnPItem parseWithIgnoringError(String metadata,
            boolean forCurrentMetadata) {
        try {
            // A parse result that is not an item fails the cast; that exception is not caught here
            // and reaches process's catch.
            return (IUPnPItem) CommandUtil.parseToObject(metadata);
        } catch (ParseException e) {
            if (forCurrentMetadata)
                hasDeviceProblemsWithSendedMetadata = true;
            return null;
        }
    }

    private int determineNumberOfTracks(String value) {
        if (value == null)
            return -1;
        try {
            int number = Integer.parseInt(value);
            // -1 marks an unknown count: null, non-numeric and values below 1 all map to it, e.g.
            // "12" gives 12 while "0" or "n/a" give -1.
            return number >= 1 ? number : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * A value named by a constant ("NONE", "NOT_IMPLEMENTED", "UNKNOWN") maps to it; any other
     * medium maps to UNKNOWN.
     */
    private PlaybackStorageMedium determinePlayMedium(String value) {
        if (value == null)
            return PlaybackStorageMedium.UNKNOWN;

        try {
            // valueOf needs the exact constant name, so a value differing only in letter case,
            // e.g. "none", also falls back to UNKNOWN.
            return PlaybackStorageMedium.valueOf(value);
        } catch (IllegalArgumentException e) {
            return PlaybackStorageMedium.UNKNOWN;
        }
    }

    /**
     * Same mapping as determinePlayMedium.
     */
    private RecordStorageMedium determineRecordMedium(String value) {
        if (value == null)
            return RecordStorageMedium.UNKNOWN;

        try {
            return RecordStorageMedium.valueOf(value);
        } catch (IllegalArgumentException e) {
            return RecordStorageMedium.UNKNOWN;
        }
    }

    /**
     * Read after process to learn whether the device sent current metadata that could not be
     * parsed.
     */
    public boolean hasDeviceProblemsWithSendedMetadata() {
        return hasDeviceProblemsWithSendedMetadata;
    }
}
