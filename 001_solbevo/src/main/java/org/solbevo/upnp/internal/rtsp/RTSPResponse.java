package org.solbevo.upnp.internal.rtsp;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RTSPResponse {


    /**
     * The parser stores the response body under this key, next to the header entries.
     */
    static final String BODY = "#Body#";
    private static final char ENTRY_SEPARATOR = ';';
    private static final Pattern PATTERN_TIMEOUT = Pattern.compile("timeout=([0-9]*)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE); // e.g. "RTSP/1.0 200 OK\r\nCSeq: 6847\r\nPublic: OPTIONS, DESCRIBE, SETUP, TEARDOWN, PLAY, PAUSE\r\nSession: 3A5339E6A130BC31D2BAC7987B7A8A6F; timeout=31\r\n\r\n"

    private final Map<String, Object> responseData;
    
    RTSPResponse(Map<String, Object> responseData){ // default access!
        if (responseData == null) {
            throw new IllegalArgumentException("map required");
        }
        this.responseData = responseData;
    }

    @SuppressWarnings("unchecked")
    public <R> R determineResponseEntry(RTSPReponseEntryType entry){
        return (R)responseData.get(entry.getKey());
    }

    /**
     * Returns -1 when there is no Session header or no timeout in it. Example: "abc; timeout=31"
     * gives 31.
     */
    public int determineSessionTimeout(){
        String sessionValue = (String)responseData.get(RTSPReponseEntryType.Session.getKey());
        if (sessionValue == null) {
            return -1;
        }
        Matcher matcher = PATTERN_TIMEOUT.matcher(sessionValue);
        if (!matcher.find()){
            return -1;
        }
        String timeout = matcher.group(1);
        try {
            return Integer.parseInt(timeout);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Determines the session id from the session entry in the response data.<p>
     *
     * For example, the session timeout value gets removed from the value automaticec.
     *
     * @return null if the results doesn't contain a session id entry.
     */
    public String determineSessionId(){
        String sessionValue = (String) responseData.get(RTSPReponseEntryType.Session.getKey());
        if (sessionValue == null){
            return null;
        }
        // The id is the text before the last ';'. Example: "abc; timeout=31" gives "abc". With no
        // ';', or one at index 0, the whole value is returned trimmed.
        int indexEnd = sessionValue.lastIndexOf(ENTRY_SEPARATOR);
        if (indexEnd < 1){
            return sessionValue.trim();
        }
        return sessionValue.substring(0, indexEnd).trim();
    }

    public String determineStreamId(){
        return (String) responseData.get(RTSPReponseEntryType.StreamId.getKey());
    }

    public String getResponseBody(){
        return (String) responseData.get(BODY);
    }
}
