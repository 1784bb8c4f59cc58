/*
 * Maps each known RTSP response header to the exact key under which the parsed header map stores
 * it.
 */
package org.solbevo.upnp.internal.rtsp;

public enum RTSPReponseEntryType {
    Public("Public"),
    Session("Session"),
    StreamId("com.ses.streamID"),
    Transport("Transport"),
    CSeq("CSeq"),
    ContentLength("Content-Length"),
    AppleJackStatus("Apple-Jack-Status"),
    AppleResponse("Apple-Response");

    private final String key;
    private RTSPReponseEntryType(String key){
        this.key = key;
    }

    public String getKey(){
        return this.key;
    }
}
