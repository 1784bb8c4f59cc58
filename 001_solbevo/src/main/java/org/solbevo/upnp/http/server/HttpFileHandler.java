/*
 * Answers GET requests for media, either through a registered external accessor or from the local
 * file system. handle decodes the request path and tries its first segment as an accessor name.
 * Otherwise it treats the path as a file path, parses the ':'-separated query, and either returns
 * embedded album art or streams the file with FileStreamContentAdapter. Both streaming paths end
 * in handleContentStream, which passes any mimetype query value to the adapter and lets sendStream
 * build the response. handle is synchronized, so one instance handles its requests one after
 * another.
 */
package org.solbevo.upnp.http.server;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.logging.Level;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpMessage;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.images.Artwork;
import org.solbevo.upnp.UPnPUtil;

/**
 * Serves from both the local file system and external coded handlers.
 * 
 */
class HttpFileHandler implements HttpRequestHandler {

    /**
     * Handles each request by streaming the requested file or a modified file.
     */
    @Override
    public synchronized void handle(HttpRequest request, HttpResponse response, HttpContext context)
            throws HttpException, IOException {
        // Uppercased with a fixed locale so the comparison does not depend on the default locale;
        // every method other than GET, HEAD included, is rejected.
        String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
        if (!method.equals("GET")) {
            throw new MethodNotSupportedException(new StringBuilder(method).append(" method not supported").toString());
        }

        URI uri = null;
        String decodedPath = null;
        try {
            // URI.create rejects malformed syntax, and URLDecoder decodes the raw path once,
            // turning %20 and also '+' into a space; any failure answers 406.
            uri = URI.create(request.getRequestLine().getUri());
            decodedPath = URLDecoder.decode(uri.getRawPath(), "UTF-8");
        } catch (Exception e) {
            response.setStatusCode(HttpStatus.SC_NOT_ACCEPTABLE);
            NStringEntity entity = new NStringEntity(new StringBuilder(
                    "<html><body><h1>URL").append(AbstractStreamContentAdapter.escapeHtml(request.getRequestLine().getUri())).append(
                    " invalid for decoder</h1></body></html>").toString(), "UTF-8");
            entity.setContentType("text/html; charset=UTF-8");
            response.setEntity(entity);
            Server.LOG.log(Level.WARNING, new StringBuilder("Requested URI ").append(
                    request.getRequestLine().getUri()).append(" not decoded").toString());
            return;
        }

        // there may be different file access handlers... try to locate the responsible one
        ILocalFileAccessor accessor = determineExternalAccessorHandler(decodedPath);
        AbstractStreamContentAdapter adapter = null;
        // An accessor whose name equals the first path segment takes over the whole request, and
        // its adapter receives no preferred MIME type.
        if (accessor != null) {
            adapter = accessor.createStreamAdapter(request);
            if (adapter == null) {
                // 404 when the accessor cannot supply an adapter for this request.
                response.setStatusCode(HttpStatus.SC_NOT_FOUND);
                NStringEntity entity = new NStringEntity(
                        "<html><body><h1>No handler for streaming available</h1></body></html>", "UTF-8");
                entity.setContentType("text/html; charset=UTF-8");
                response.setEntity(entity);
                Server.LOG.log(Level.WARNING, new StringBuilder("Local accessor ").append(
                        accessor.getAccessorName()).append(" gives no stream adapter... cannot stream").toString());
                return;
            }
            this.handleContentStream(request, response, adapter, null);
        } else { // handler the same fs access from this code
            String path = decodedPath;
            if (path.startsWith("/local_file")) {
                // Strips the prefix plus the next character, so "/local_file/music/a.mp3" becomes
                // "music/a.mp3". Math.min keeps a bare "/local_file" in bounds and yields an empty
                // path.
                path = path.substring(Math.min(path.length(), "/local_file".length() + 1));
            }
            // getQuery returns the decoded query; a missing query gives an empty collection.
            Collection<QueryParameter> parameters = parseQuery(uri.getQuery());
            // Only the presence of albumArt counts; its value is ignored.
            boolean isPictureCall = selectParameter(parameters, "albumArt") != null;
            File file = determineFile(path);
            if (file == null) {
                response.setStatusCode(HttpStatus.SC_NOT_FOUND);
                NStringEntity entity = new NStringEntity(new StringBuilder(
                        "<html><body><h1>File").append(AbstractStreamContentAdapter.escapeHtml(path)).append(" not found</h1></body></html>")
                        .toString(), "UTF-8");
                entity.setContentType("text/html; charset=UTF-8");
                response.setEntity(entity);
                Server.LOG.log(Level.WARNING, new StringBuilder("File ").append(uri.toString()).append(" not found")
                        .toString());
                return;
            }
            // only media files of the kinds the local browse lists are served
            if (!file.canRead() || file.isDirectory() || !LocalUtil.isSupportedFile(file)) {
                response.setStatusCode(HttpStatus.SC_FORBIDDEN);
                NStringEntity entity = new NStringEntity(
                        "<html><body><h1>Access denied</h1></body></html>", "UTF-8");
                entity.setContentType("text/html; charset=UTF-8");
                response.setEntity(entity);
                Server.LOG
                        .log(Level.WARNING, new StringBuilder("Cannot read (as) file ").append(file.getPath()).toString());
                return;
            }
            if (isPictureCall) {
                // Picture requests bypass the range logic and send the whole artwork.
                handlePictureStream(request, response, file);
            } else {
                adapter = new FileStreamContentAdapter(file);
                // The mimetype value becomes the adapter's preferred MIME type, which
                // FileStreamContentAdapter.getMimeType uses when the protocol accepts it or the
                // file type is unknown.
                QueryParameter parameter = selectParameter(parameters, "mimetype");
                this.handleContentStream(request, response, adapter, parameter != null ? parameter.getValue() : null);
            }
        }
    }

    /**
     * Looks up the accessor for the first path segment: "/music/a.mp3" and "music" both look up
     * "music"; a null path gives null.
     */
    private ILocalFileAccessor determineExternalAccessorHandler(String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        int index = path.indexOf('/');
        String accessorName = path;
        if (index > -1) {
            accessorName = path.substring(0, index);
        }
        return Server.getFileAccessor(accessorName);
    }

    /**
     * Writes every header of a request or response as one FINE log entry, each on its own indented
     * line after the prefix.
     */
    static void debugHeader(HttpMessage request, String debugPrefix) {
        // must not throw an exception!
        StringBuilder buffer = new StringBuilder(debugPrefix);
        Header[] headers = request.getAllHeaders();
        for (int i = 0; i < headers.length; i++) {
            buffer.append("\n  ");
            buffer.append(headers[i].getName());
            buffer.append(": ");
            buffer.append(headers[i].getValue());
        }
        Server.LOG.log(Level.FINE, buffer.toString());
    }

    /**
     * Matches keys without regard to case. With duplicate keys the first in query order wins, and
     * null is returned when none matches.
     */
    private QueryParameter selectParameter(Collection<QueryParameter> parameters, String requestedParameter) {
        for (QueryParameter parameter : parameters) {
            if (parameter.getKey().equalsIgnoreCase(requestedParameter)) {
                return parameter;
            }
        }
        return null;
    }

    /**
     * Separator is ":"
     * 
     * @param query
     *            may be null (returns an empty collection)
     * @return a collection of pairs, in enumeration order
     */
    private Collection<QueryParameter> parseQuery(String query) {
        // Tokens are split at the first '=' only, so "a=b=c" gives key a and value "b=c", while
        // "a" and "a=" both give a key without a value. Empty tokens between consecutive ':' are
        // skipped by StringTokenizer.
        if (query == null) {
            return Collections.emptyList();
        }
        List<QueryParameter> parameters = new ArrayList<QueryParameter>();
        StringTokenizer tokenizer = new StringTokenizer(query, ":");
        while (tokenizer.hasMoreElements()) {
            String pair = tokenizer.nextToken();
            int indexSeparator = pair.indexOf('=');
            if (indexSeparator < 0) {
                parameters.add(new QueryParameter(pair));
            } else if (indexSeparator >= pair.length() - 1) {
                parameters.add(new QueryParameter(pair.substring(0, indexSeparator)));
            } else {
                parameters.add(new QueryParameter(pair.substring(0, indexSeparator), pair
                        .substring(indexSeparator + 1)));
            }
        }
        return parameters;
    }

    /**
     * Tries the path as given, then once more after UPnPUtil.decodeXML and a second URL decoding.
     * Returns null, and so leads to a 404, when the decoded path is unchanged, does not exist or
     * cannot be decoded.
     */
    private File determineFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            return file;
        }
        try {
            String decoded = URLDecoder.decode(UPnPUtil.decodeXML(path), "UTF-8");
            if (decoded.equals(path)) {
                return null;
            }
            file = new File(decoded);
            if (!file.exists()) {
                return null;
            }
            return file;
        } catch (Exception e) {
            return null;
        }
    }

    private void handlePictureStream(HttpRequest request, HttpResponse response, File file) throws HttpException,
            IOException {
        try {
            // Any exception, including the RuntimeExceptions thrown here for a missing file result
            // or missing artwork, ends in the catch with a 500 page.
            AudioFile mediaFile = AudioFileIO.read(file);
            if (mediaFile == null) {
                throw new RuntimeException();
            }
            Artwork artwork = mediaFile.getTag().getFirstArtwork();
            if (artwork == null) {
                throw new RuntimeException();
            }
            // The artwork's own MIME type becomes the Content-Type, and the whole image is sent
            // regardless of any Range header.
            ByteArrayEntity body = new ByteArrayEntity(artwork.getBinaryData());

            response.setHeader("Content-Type", artwork.getMimeType());
            response.setEntity(body);
            response.setStatusCode(HttpStatus.SC_OK);
            // else assume genuine albumArt = null -> just serve first picture
            Server.LOG.log(Level.INFO, new StringBuilder(
                    "Serving album art from file ").append(file.getPath()).append(", length=")
                    .append(body.getContentLength()).append(", as type=").append(artwork.getMimeType()).toString());
        } catch (Exception e) {
            response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            NStringEntity entity = new NStringEntity("<html><body><h1>Access denied</h1></body></html>", "UTF-8");
            entity.setContentType("text/html; charset=UTF-8");
            response.setEntity(entity);
        }
    }

    private void handleContentStream(HttpRequest request, HttpResponse response,
            AbstractStreamContentAdapter adapter, String preferredMimeTypeFromPlayer) throws HttpException, IOException {
        // it is resolved here, in particular when a null value is set (not to update/override)
        adapter.setPreferredMimeType(preferredMimeTypeFromPlayer);
        // sendStream sets the status, headers and entity itself, including its error pages, so
        // nothing follows it.
        adapter.sendStream(request, response);
    }
}
