/*
 * Records a live RTP feed into a chain of temporary .ts chunk files and serves that chain over
 * HTTP as one continuous MPEG-TS stream. While recording, notifyRTPStreamData appends TS payloads
 * to the newest chunk, opening a new one once the current file reaches MAX_FILE_SIZE and linking
 * it from the previous entry. createStreamAdapter gives each HTTP request a StreamAdapter whose
 * MultipleFileSpanInputStream reads from the first chunk onward through those links. The write
 * side and the state fields are guarded by the dirCache monitor. Data is kept only after
 * startRecording, and stopRecording or dispose end the recording.
 */
package org.solbevo.satip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.solbevo.satip.rtp.RTPPacket;
import org.solbevo.upnp.ProtocolDefinition;
import org.solbevo.upnp.http.server.AbstractStreamContentAdapter;
import org.solbevo.upnp.http.server.DLNAInfoEncoder;
import org.solbevo.upnp.http.server.ILocalFileAccessor;
import org.solbevo.upnp.http.server.LocalUtil;
import org.solbevo.upnp.http.server.Server;

@Deprecated
public class FileCache implements IStreamListener, ILocalFileAccessor {
    /**
     * Shared by all instances; each constructor bumps it, so accessor names run satip_1, satip_2
     * and so on.
     */
    private static int idCount = 0;
    /**
     * Rollover threshold of 100,000,000 bytes, checked before each batch is written, so a chunk
     * can exceed it by up to one batch.
     */
    private final long MAX_FILE_SIZE = 100000000;
    /**
     * Holds the chunk files and also serves as the lock for all cache state.
     */
    private final File dirCache;

    /**
     * One HTTP stream of the recording, bound to the read-start entry captured when the request
     * arrived.
     */
    private class StreamAdapter extends AbstractStreamContentAdapter {

        private final DLNAInfoEncoder encoder = new DLNAInfoEncoder(LocalUtil.determineDLNAMediaFormatProfileName(ProtocolDefinition.PROTOCOL_MP2T));
        private final CacheEntry currentPlayEntry;

        public StreamAdapter(CacheEntry currentReadCacheEntry) {
            encoder.setTransferMode(DLNAInfoEncoder.TransferMode.Streaming);
            currentPlayEntry = currentReadCacheEntry;
        }

        @Override
        protected String getMimeType() {
            return "video/MP2T";
        }

        @Override
        protected String getContentLabel() {
            return new StringBuilder("Sat>IP stream ").append(channelName).toString();
        }

        @Override
        protected long getAvailableContentLength() {
            // Reports only the captured chunk's current size plus one, not the sizes of the chunks
            // linked after it.
            return currentPlayEntry.cacheFile.length() + 1;
        }

        @Override
        protected long getCompleteContentLength() {
            // Returns -1 whatever has been recorded, since the chain may still grow after the
            // stream opens.
            return -1;
        }

        @Override
        protected DLNAInfoEncoder getDLNAInfo(DLNAInfoEncoder.TransferMode requestedTransferMode) {
            return encoder;
        }

        @Override
        protected InputStream createContentStream() throws IOException {
            // Each call opens a fresh reader at the captured entry, so every request plays from
            // the start of the recording.
            return new MultipleFileSpanInputStream(currentPlayEntry);
        }
    }

    /**
     * One chunk in a singly linked chain; os stays open while this chunk is the write target.
     */
    private class CacheEntry {

        /**
         * Volatile because the writer links it under the dirCache lock while readers follow it
         * without locking.
         */
        private volatile CacheEntry nextCacheEntry = null;
        private final File cacheFile;
        private FileOutputStream os = null;

        public CacheEntry(File cacheFile) throws FileNotFoundException {
            this.cacheFile = cacheFile;
            os = new FileOutputStream(cacheFile);
        }

        /**
         * Repeat calls do nothing, since os is null after the first.
         */
        public void closeOutputStream() {
            if (os == null) {
                return;
            }
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            os = null;
        }
    }

    /**
     * Reads the linked chunks back to back as one byte stream.
     */
    private static class MultipleFileSpanInputStream extends InputStream {

        private CacheEntry currentPlayEntry = null;
        private FileInputStream inputStream = null;

        public MultipleFileSpanInputStream(CacheEntry currentPlayEntry) throws IOException {
            switchTo(currentPlayEntry);
        }

        /**
         * Closes the current file before moving on; a null entry leaves the stream exhausted, so
         * read returns -1.
         */
        private void switchTo(CacheEntry currentPlayEntry) throws IOException {
            if (inputStream != null) {
                inputStream.close();
            }
            this.currentPlayEntry = currentPlayEntry;
            inputStream = null;
            if (this.currentPlayEntry == null) {
                return;
            }
            inputStream = new FileInputStream(currentPlayEntry.cacheFile);
        }

        @Override
        public int read() throws IOException {
            if (inputStream == null) {
                return -1;
            }
            int b = inputStream.read();
            // At the end of a chunk it moves to the next linked entry and retries. If no successor
            // is linked yet, for example while the writer is still filling this chunk,
            // switchTo(null) ends the stream.
            if (b == -1) {
                switchTo(currentPlayEntry.nextCacheEntry);
                return read();
            } else {
                return b;
            }
        }

        @Override
        public void close() throws IOException {
            switchTo(null);
        }
    };
    /**
     * Starts at -1 so the first chunk is 0000; it is never reset, so later recordings continue the
     * count.
     */
    private int fileIndex = -1;
    private CacheEntry currentSaveCacheEntry = null;
    /**
     * Entry that new stream requests start from; null means there is nothing to serve yet.
     */
    private CacheEntry currentReadCacheEntry = null;
    /**
     * Head of the chain, kept so every chunk can be found for deletion.
     */
    private CacheEntry firstSaveCacheEntry = null;
    /**
     * Only its null check is used here: non-null means incoming data is recorded.
     */
    private String cacheGroupName = null;
    private final String builtinServerSatIpHandlerIdentifier;
    private final String channelName;

    public FileCache(File dirCache, String channelName) throws IOException {
        this.dirCache = dirCache;
        this.channelName = channelName;
        dirCache.mkdirs();

        idCount++;
        this.builtinServerSatIpHandlerIdentifier = new StringBuilder("satip_").append(Integer.toString(idCount)).toString();
    }

    @Override
    public String getAccessorName() {
        return builtinServerSatIpHandlerIdentifier;
    }

    @Override
    public AbstractStreamContentAdapter createStreamAdapter(HttpRequest request) throws HttpException, IOException {
        // No chunk exists between startRecording and the first data batch, so requests in that
        // window also get null.
        synchronized (dirCache) {
            if (currentReadCacheEntry == null) {
                // not started
                return null;
            }
            return new StreamAdapter(currentReadCacheEntry);
        }
    }

    private CacheEntry createNextCurrentCacheEntry() throws IOException {
        fileIndex++;
        // For fileIndex 3 the prefix is 0003_, and createTempFile adds a unique part before .ts.
        String name = String.format("%04d", fileIndex);
        File tmpFile = File.createTempFile(new StringBuilder(name).append("_").toString(), ".ts", dirCache);
        tmpFile.deleteOnExit();
        return new CacheEntry(tmpFile);
    }

    /**
     * Must run under the dirCache lock. The first call creates the chain head and sets it as both
     * read start and first entry.
     */
    private CacheEntry determineCurrentCacheEntry() throws IOException {
        if (currentSaveCacheEntry == null) {
            currentSaveCacheEntry = createNextCurrentCacheEntry();
            currentReadCacheEntry = currentSaveCacheEntry;
            firstSaveCacheEntry = currentSaveCacheEntry;
        }
        // On rollover the full chunk's output is closed and the new entry is linked from it, which
        // lets readers cross into it.
        if (currentSaveCacheEntry.cacheFile.length() >= MAX_FILE_SIZE) {
            // next cache file
            currentSaveCacheEntry.closeOutputStream();
            CacheEntry old = currentSaveCacheEntry;
            currentSaveCacheEntry = createNextCurrentCacheEntry();
            old.nextCacheEntry = currentSaveCacheEntry;
        }
        return currentSaveCacheEntry;
    }

    @Override
    public void notifyRTPStreamData(Collection<RTPPacket> data) {
        synchronized (dirCache) {
            if (cacheGroupName == null) {
                return;
            }
            // ensure we have to write to a file:
            try {
                // The entry is picked once per batch, so a whole batch lands in one chunk.
                CacheEntry cacheEntry = determineCurrentCacheEntry();
                for (RTPPacket packet : data) {
                    byte[] ts = packet.getTsData();
                    // only packets starting with the TS sync byte 0x47
                    if (ts.length < 1 || (ts[0] & 0xFF) != 71) {
                        continue;
                    }
                    cacheEntry.os.write(ts);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void startRecording(IChannel channel) throws IOException {
        // Checked before the lock is taken; calling twice without stopRecording throws.
        if (cacheGroupName != null) {
            throw new IllegalStateException("You have to stop recording before");
        }
        synchronized (dirCache) {
            // Files of the previous recording are deleted only here or in dispose.
            deleteCacheFiles(firstSaveCacheEntry);
            this.firstSaveCacheEntry = null;
            this.currentSaveCacheEntry = null;
            this.currentReadCacheEntry = null;

            cacheGroupName = Long.toString(System.currentTimeMillis());
        }
        Server.addLocalFileAccessor(this);
    }

    private static void deleteCacheFiles(CacheEntry start) {
        if (start == null) {
            return;
        }
        CacheEntry current = start;
        // Walks the links from start, closing any open writer before deleting each file.
        while (current != null) {
            current.closeOutputStream();
            current.cacheFile.delete();
            current = current.nextCacheEntry;
        }
    }

    /**
     * Clears the read start so new requests get null. firstSaveCacheEntry is kept so a later
     * startRecording or dispose can delete the files.
     */
    public void stopRecording() {
        synchronized (dirCache) {
            cacheGroupName = null;
            Server.removeLocalFileAccessor(this);
            currentReadCacheEntry = null;
            // do not delete the cache folders here
        }
    }

    public void dispose() {
        stopRecording();

        // Runs after stopRecording has cleared the recording flag, so no new batch writes into the
        // chain while it is deleted.
        deleteCacheFiles(firstSaveCacheEntry);
    }
}
