package org.solbevo.upnp.internal.rtsp;

import java.io.IOException;

/**
 * An RTSP response whose status code reports no success.
 */
public class ResponseCodeException extends IOException {

    private static final long serialVersionUID = 1L;

    private final int statusCode;

    public ResponseCodeException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
