/*
 * Writes the TS payloads of incoming RTP packets to one file, starting it with a PAT and PMT built
 * from the channel's stream definitions. startRecording opens the file and writes that header,
 * notifyRTPStreamData appends data only while the stream is open, and stopRecording closes it.
 */
package org.solbevo.satip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;

import org.solbevo.satip.rtp.RTPPacket;
import org.solbevo.satip.ts.TSBuilder;

/**
 * Thread safe iff the file is only accessed from here, as all access
 * synchronizes on the file object of this recorder instance.
 */
public class Recorder implements IStreamListener {

    private FileOutputStream os = null;
    private final File file;
    private final TSBuilder tsBuilder = new TSBuilder();

    public Recorder(File file) throws IOException {
        this.file = file;
    }

    @Override
    public void notifyRTPStreamData(Collection<RTPPacket> data) {
        synchronized (file) {
            // Batches arriving before startRecording or after stopRecording are dropped.
            if (this.os == null) {
                return;
            }
            for (RTPPacket packet : data) {
                byte[] ts = packet.getTsData();
                // only packets starting with the TS sync byte 0x47
                if (ts.length < 1 || (ts[0] & 0xFF) != 71) {
                    continue;
                }
                // A failed write is printed, and the loop goes on with the next packet.
                try {
                    os.write(ts);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void startRecording(IChannel channel) throws IOException {
        synchronized (file) {
            // The monitor is reentrant, so this nested call closes any earlier file under the same
            // lock.
            stopRecording();
            this.os = new FileOutputStream(file);
            boolean headerWritten = false;
            try {
                tsBuilder.intitialize();
                writeFileHeader(channel);
                headerWritten = true;
            } finally {
                // If the builder or the header write throws, the stream is closed so later data is
                // ignored, and the exception still propagates.
                if (!headerWritten) {
                    stopRecording();
                }
            }
        }
    }

    protected void writeFileHeader(IChannel channel) throws IOException {
        // PAT and PMT are built with the same pair of values, 1 and 42.
        byte[] pat = tsBuilder.buildPAT(1, 42);
        this.os.write(pat);
        byte[] pmt = tsBuilder.buildPMT(1, 42, channel.getStreamDefinitions());
        this.os.write(pmt);
    }

    public void stopRecording() {
        synchronized (file) {
            if (this.os == null) {
                return;
            }
            try {
                this.os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.os = null;
        }
    }
}
