/*
 * Serves one local file, in full or in part, with the file's length as both the complete and the
 * available length. The constructor picks a DLNA encoder from the file's protocol definition,
 * falling back to the upper-case extension name, or to none. getMimeType follows the same order
 * and prefers a MIME type the player asked for when the protocol accepts it.
 */
package org.solbevo.upnp.http.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.logging.Level;

import org.solbevo.upnp.ProtocolDefinition;
import org.solbevo.upnp.http.server.DLNAInfoEncoder.TransferMode;
import org.solbevo.upnp.misc.FileExtension;

class FileStreamContentAdapter extends AbstractStreamContentAdapter {
    private final File file;
    private final ProtocolDefinition protocol;
    private final FileExtension extension;
    private final DLNAInfoEncoder encoder;

    public FileStreamContentAdapter(File file) {
        this.file = file;
        this.protocol = LocalUtil.determineProtocol(this.file);
        this.extension = FileExtension.determineExtension(this.file);
        if (this.protocol != null) {
            this.encoder = new DLNAInfoEncoder(
                    LocalUtil.determineDLNAMediaFormatProfileName(this.protocol));
        } else {
            if (this.extension != null) {
                this.encoder = new DLNAInfoEncoder(this.extension.name().toUpperCase(Locale.US));
            } else {
                // With neither a protocol nor an extension, getDLNAInfo returns null and no DLNA
                // headers are added.
                this.encoder = null;
            }
        }
    }

    @Override
    public String getMimeType() {
        String contentType = null;
        if (protocol != null) {
            if (protocol.isCompatibleContentFormat(getPreferredMimeType())) {
                // let player decide type -> is an expected type
                contentType = getPreferredMimeType();
            } else {
                contentType = protocol.getContentFormat();
            }
        } else if (extension != null) {
            // The lower-cased name of the extension constant becomes the subtype.
            contentType = "application/".concat(extension.name().toLowerCase(Locale.US));
        } else {
            Server.LOG.log(Level.SEVERE, new StringBuilder(
                    "Unsupported file type for builtin server and file ").append(
                    this.file.getAbsolutePath()).toString());
            // Unknown files fall back to the player's preference, which may be null, in which case
            // no Content-Type is set.
            contentType = getPreferredMimeType();
        }
        return contentType;
    }

    @Override
    protected String getContentLabel() {
        return new StringBuilder("file ").append(this.file.getPath()).toString();
    }

    @Override
    protected long getCompleteContentLength() {
        return this.file.length();
    }

    @Override
    protected long getAvailableContentLength() {
        return this.file.length();
    }

    @Override
    protected InputStream createContentStream() throws IOException {
        return new FileInputStream(this.file);
    }

    @Override
    protected DLNAInfoEncoder getDLNAInfo(TransferMode requestedTransferMode) {
        // Changes this adapter's single encoder in place, so a requested mode stays set for later
        // calls. Audio defaults to Streaming only when the client sent no mode.
        if (this.encoder == null) {
            // unknown file type: no DLNA information
            return null;
        }
        if (requestedTransferMode != null) {
            this.encoder.setTransferMode(requestedTransferMode);
        } else if (this.protocol != null && this.protocol.isAudio()) {
            // streaming for audio as default
            this.encoder.setTransferMode(TransferMode.Streaming);
        }
        return this.encoder;
    }

}
