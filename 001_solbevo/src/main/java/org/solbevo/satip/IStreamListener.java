/*
 * Callback for each batch of RTP packets; FileCache and Recorder implement it to write TS data.
 */
package org.solbevo.satip;

import java.util.Collection;

import org.solbevo.satip.rtp.RTPPacket;

public interface IStreamListener {

    void notifyRTPStreamData(Collection<RTPPacket> data);

}
