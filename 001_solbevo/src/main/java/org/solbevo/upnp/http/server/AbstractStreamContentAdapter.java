/*
 * Turns a subclass's content into an HTTP response body with byte-range and DLNA header support.
 * sendStream drives the flow: it reads the DLNA transfer-mode header and asks the subclass for the
 * MIME type and for the complete and available lengths. It then resolves the Range header against
 * the available length with determineRange, and only after that opens the subclass stream, skips
 * to the range start and wraps the stream with the computed length. DLNA headers are added only
 * when the client asks for content features, and they come from the subclass's encoder through
 * determineAdditionalResponseHeaders. An invalid range becomes a 416 HTML page and other
 * exceptions become a 500 page.
 */
package org.solbevo.upnp.http.server;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.nio.entity.NStringEntity;
import org.solbevo.upnp.http.server.DLNAInfoEncoder.TransferMode;

/**
 * Extract basic functionality of a content stream.
 * 
 */
public abstract class AbstractStreamContentAdapter {

    private static final String HEADER_RANGE = "Range";

    /**
     * Group 1 is the start and group 2 the end of the first range only; anything after a comma is
     * ignored, so "bytes=0-9,20-29" is handled like "bytes=0-9".
     */
    private static Pattern PATTERN = Pattern.compile("bytes=([0-9]*)-?([0-9]*)?,?.*");

    /**
     * Set by HttpFileHandler right before sendStream and read by subclasses through
     * getPreferredMimeType; null means the player stated no preference.
     */
    private String preferredMimeTypeFromPlayer = null;

    public void setPreferredMimeType(String preferredMimeTypeFromPlayer) {
        this.preferredMimeTypeFromPlayer = preferredMimeTypeFromPlayer;
    }

    protected String getPreferredMimeType() {
        return this.preferredMimeTypeFromPlayer;
    }

    protected abstract String getMimeType();

    /**
     * May return null when there is no DLNA information; requestedTransferMode is null when the
     * client sent no mode or an unknown name.
     */
    protected abstract DLNAInfoEncoder getDLNAInfo(TransferMode requestedTransferMode);

    /**
     * Returns an empty map when the subclass has no encoder. Otherwise contentFeatures.dlna.org is
     * always set, and transferMode.dlna.org is set only when the encoder's mode is not Background.
     * Example: an encoder set to Streaming yields both headers, while one left at Background
     * yields only the content features.
     */
    final Map<String, String> determineAdditionalResponseHeaders(TransferMode requestedTransferMode) {
        Map<String, String> mapHeaders = new HashMap<String, String>();
        DLNAInfoEncoder encoder = getDLNAInfo(requestedTransferMode);
        if (encoder != null) {
            if (encoder.getTransferMode() != TransferMode.Background) {
                mapHeaders.put("transferMode.dlna.org", encoder.getTransferMode().name());
            }
            mapHeaders.put("contentFeatures.dlna.org", encoder.toDLNAContentFeatures());
        }
        return mapHeaders;
    }

    /**
     * Creates a stream to usual content. The stream must not be already at its end.
     * 
     * @throws IOException
     *             complete creation or preparation failed
     */
    protected abstract InputStream createContentStream() throws IOException;

    /**
     * Readable label of this content, for example the filename
     * 
     * @return readable label of this content
     */
    protected abstract String getContentLabel();

    /**
     * Complete length of the content. Must be at least the available length.
     * 
     * @return complete length of the content in byte
     */
    protected abstract long getCompleteContentLength();

    /**
     * Length of the available content. This difference to "complete length" is relevant for streaming of partially
     * available files.
     * 
     * @return available length of the content in byte
     */
    protected abstract long getAvailableContentLength();

    public final void sendStream(HttpRequest request, HttpResponse response) throws IOException {
        // Resolved before the try block; an absent or unknown value gives null, which leaves the
        // choice of a default to the subclass.
        TransferMode transferMode = determineRequiredTransferMode(request.getFirstHeader("transferMode.dlna.org"));
        try {
            // determine stream length (even before creating it)
            String contentType = getMimeType();
            boolean isDLNARequest = false;
            {
                Header dlnaRequestHeader = request.getFirstHeader("getcontentFeatures.dlna.org");
                // Only the value 1, with case ignored, turns on the DLNA headers in the response.
                if (dlnaRequestHeader != null && "1".equalsIgnoreCase(dlnaRequestHeader.getValue())) {
                    isDLNARequest = true;
                }
            }
            long lengthContent = getCompleteContentLength();
            // Any negative complete length collapses to -1, which later prints as "*" in
            // Content-Range.
            if (lengthContent < -1) {
                lengthContent = -1;
            }
            // Ranges are resolved against the available length rather than the complete one. A
            // partially written file is therefore served only up to what exists, while
            // Content-Range still reports the complete size.
            long lengthRange = getAvailableContentLength();
            if (lengthRange < 0) {
                throw new IllegalStateException("available content must be existing");
            }

            // Resolved before the stream exists, so a rejected range (NumberFormatException)
            // leaves no stream to close.
            long[] range = determineRange(request, lengthRange);

            // stream creation
            InputStream stream = createContentStream();
            if (range[0] > -1) {
                try {
                    // skipNBytes throws EOFException if the stream ends first; the stream is
                    // closed here because the catch blocks below cannot reach it.
                    stream.skipNBytes(range[0]);
                } catch (EOFException e) {
                    stream.close();
                    throw new IOException("Stream ended before requested range start " + range[0], e);
                }
            }
            // Example: range 100-199 gives 100 bytes. When the end is unknown (-1), the available
            // length stays the entity length.
            if (range[0] > -1 && range[1] > -1) {
                lengthRange = range[1] - range[0] + 1;
                if (lengthRange < 0) {
                    stream.close();
                    throw new RuntimeException("Resulting length to stream invalid: length=" + lengthRange
                            + " (file size=" + lengthContent + "), range=" + Long.toString(range[0]) + "-"
                            + Long.toString(range[1]));
                }
            } // else send all or break up later
            InputStreamEntity body = new InputStreamEntity(stream, lengthRange);

            if (contentType != null) {
                response.setHeader("Content-Type", contentType);
            }

            response.setEntity(body);

            // Both bounds are known whenever the available length is positive, so this header also
            // appears on plain requests without a Range header.
            if (range[0] > -1 && range[1] > -1) {
                response.addHeader("Accept-Ranges", "bytes");
            }
            if (isDLNARequest) {
                Map<String, String> mapResponseHeaders = determineAdditionalResponseHeaders(transferMode);

                for (Entry<String, String> entry : mapResponseHeaders.entrySet()) {
                    response.addHeader(entry.getKey(), entry.getValue());
                }
            }

            String responseRangeString = "-";
            // A 206 reply needs both bounds. An end that stays unknown raises
            // IllegalStateException, which the generic catch turns into a 500. Example:
            // bytes=100-199 on a 1000-byte file gives "bytes 100-199/1000".
            if (request.getFirstHeader(HEADER_RANGE) != null && range[0] > -1) {
                if (range[1] < 0) {
                    throw new IllegalStateException("range not complete");
                }
                responseRangeString = new StringBuilder("bytes ").append(Long.toString(range[0])).append("-")
                        .append(Long.toString(range[1])).append("/")
                        .append(lengthContent > -1 ? Long.toString(lengthContent) : "*").toString();
                response.addHeader("Content-Range", responseRangeString);
                response.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT); // partial
            } else {
                response.setStatusCode(HttpStatus.SC_OK);
            }
            Server.LOG.log(Level.INFO, new StringBuilder("Serving ").append(getContentLabel()).append(", range=")
                    .append(responseRangeString).append(" (").append(body.getContentLength()).append(" of ")
                    .append(lengthContent).append(" bytes), as ").append(contentType).toString());
        } catch (NumberFormatException e) {
            // Logged only at FINE because a bad range is a client error; the HTML-escaped message
            // names the rejected value.
            Server.LOG.log(Level.FINE, "Couldn't stream " + getContentLabel(), e);
            NStringEntity entity = new NStringEntity(
                    new StringBuilder("<html><body><h1>Invalid byte range</h1><div>").append(escapeHtml(e.getMessage()))
                            .append("</div></body></html>").toString(), "UTF-8");
            response.setEntity(entity);
            entity.setContentType("text/html; charset=UTF-8");
            response.setStatusCode(HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE); // invalid range
        } catch (Exception e) {
            // Covers IOException from stream creation or skipping and the negative
            // available-length and incomplete-range checks, all answered with 500.
            Server.LOG.log(Level.SEVERE, "Couldn't stream " + getContentLabel(), e);
            response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            NStringEntity entity = new NStringEntity(
                    new StringBuilder("<html><body><h1>Access denied</h1><div>").append(escapeHtml(e.getMessage()))
                            .append("</div></body></html>").toString(), "UTF-8");
            entity.setContentType("text/html; charset=UTF-8");
            response.setEntity(entity);
        }
    }

    /**
     * Escapes text for embedding into an HTML page.
     * 
     * @param text
     *            may be null (returns null)
     * @return escaped text
     */
    static String escapeHtml(String text) {
        // Replaces & first so that the ampersands of the entities added afterwards are not escaped
        // again; single quotes are left as they are.
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Fully compatible to DLNA requirements (this method especially offers to stream partial content).
     * 
     * @param request
     *            request
     * @param length
     *            complete length, or "-1" if not available at the time of determination
     * @return range[0], range[1]: range limits starting at "0". (-1) is not defined (but then must be specified in the
     *         response again)
     * @throws NumberFormatException
     *             the requested range is invalid
     */
    private static long[] determineRange(HttpRequest request, long length) throws NumberFormatException {
        // Returns {start, end}, both inclusive. Without a Range header the whole available content
        // is chosen, with end -1 when the length is zero or unknown.
        long[] range = new long[] { -1, -1 };
        Header header = request.getFirstHeader(HEADER_RANGE);
        if (header == null) {
            if (length < 0) {
                return new long[] { 0, -1 };
            }
            return new long[] { 0, length - 1 };
        }
        Matcher matcher = PATTERN.matcher(header.getValue());
        // The result of lookingAt is not checked. If the header does not start like the pattern,
        // group(1) throws IllegalStateException, which is rethrown as NumberFormatException and so
        // answered with 416.
        matcher.lookingAt();
        try {
            String groupStart = matcher.group(1);
            if (groupStart != null && groupStart.length() > 0) {
                range[0] = Long.parseLong(groupStart);
            }
        } catch (Exception ex) {
            throw new NumberFormatException(ex.getMessage());
        }
        try {
            String groupEnd = matcher.group(2);
            if (groupEnd != null && groupEnd.length() > 0) {
                range[1] = Long.parseLong(groupEnd);
                // Suffix form "bytes=-N" has no start but a dash. Example with length 1000 and
                // bytes=-300: start 700, end 999. A larger N gives a negative start, which is
                // raised to 0 below.
                if (range[0] < 0 && header.getValue().indexOf('-') > -1) {
                    if (range[1] < 1) {
                        throw new NumberFormatException("suffix mode: a number of bytes > 0 required");
                    }
                    // the final n bytes
                    range[0] = length - range[1];
                    range[1] = length - 1;
                }
            } else {
                // Open end: bytes=100- on 1000 bytes becomes 100-999.
                range[1] = length - 1;
            }
        } catch (Exception e) {
            // An end that overflows long fails before range[1] is assigned, so it is dropped and
            // the range runs to the end. A suffix that was parsed but rejected is rethrown.
            if (e instanceof NumberFormatException && range[1] > -1) {
                // end was parsed, so the range itself was rejected
                throw (NumberFormatException) e;
            }
            // error? -> ignore
        }
        // Example: bytes=1000- on 1000 bytes fails here; with an unknown length (-1) any start
        // passes.
        if (range[0] >= length && length > -1) {
            throw new NumberFormatException(header.getValue() + " -> range[0] >= length -> " + range[0] + ">=" + length);
        }
        if (range[0] < 0) {
            range[0] = 0;
        }
        // Ends past the content are clamped, so bytes=500-5000 on 1000 bytes becomes 500-999.
        if (range[1] < 0 || (range[1] >= length && length > -1)) {
            if (length > 0) {
                range[1] = length - 1;
            } else {
                range[1] = -1;
            }
        }
        // Reversed ranges such as bytes=200-100 are rejected with the raw header value as message.
        if (range[1] < range[0] && range[1] > -1) {
            throw new NumberFormatException(header.getValue());
        }
        return range;
    }

    /**
     * Matches the enum names exactly, so "Streaming" works but "streaming" gives null, as do an
     * absent header and unknown names.
     */
    private static TransferMode determineRequiredTransferMode(Header dlnaTransferMode) {
        if (dlnaTransferMode != null && dlnaTransferMode.getValue() != null) {
            try {
                return TransferMode.valueOf(dlnaTransferMode.getValue());
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

}
