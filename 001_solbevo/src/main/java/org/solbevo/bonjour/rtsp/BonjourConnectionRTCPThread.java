/*
 * Receives datagrams on the RTCP socket handed over by BonjourConnection. It logs the ones sent
 * from the device's address and skips all others. The thread owns the socket: giveUp closes it,
 * which makes the blocked receive throw and ends the loop.
 */
package org.solbevo.bonjour.rtsp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The socket thread which receives the RTCP packets from the server and logs
 * them.
 */
class BonjourConnectionRTCPThread extends Thread {
  private final static Logger LOG = Logger.getLogger(BonjourConnection.class.getName());
  private final DatagramSocket rtcpSocket;
  private final InetAddress serverAddress;

  private boolean stop = false;

  /**
   * @param connection
   * @param rtcpSocket
   * @throws IOException
   */
  public BonjourConnectionRTCPThread(BonjourConnection connection, DatagramSocket rtcpSocket) throws IOException {
    super(new StringBuilder("Bonjour server connection RTCP socket listener for ").append(connection.getDevice().getFriendlyName()).toString());
    setDaemon(true);
    setPriority(Thread.MIN_PRIORITY);

    this.rtcpSocket = rtcpSocket;
    // The device address is captured once here and is the only sender whose packets get logged.
    this.serverAddress = connection.getDevice().getDeviceAddress();
  }

  public int getPort() {
    return rtcpSocket.getLocalPort();
  }

  @Override
  public void run() {
    LOG.info(new StringBuilder("RTCP receiver on port ").append(getPort()).toString());

    // Datagrams longer than 1501 bytes are truncated by receive.
    final byte[] buf = new byte[1501];
    final DatagramPacket packet = new DatagramPacket(buf, buf.length);

    while (!stop) {
      try {
        // Clearing the shared buffer stops bytes from an earlier, longer packet from remaining
        // after a shorter one.
        Arrays.fill(buf, (byte) 0);
        rtcpSocket.receive(packet);

        if (!packet.getAddress().equals(serverAddress))
          continue;

        LOG.info(new StringBuilder("Received Bonjour control packet:").append(packet).toString());
      } catch (Exception e) {
        if (!stop)
          LOG.log(Level.FINE, new StringBuilder("Stop RTCP socket thread for ").append(getName()).append(", because socket has problems").toString(), e);

        stop = true;
      }
    }
  }

  /**
   * Closing the socket is what unblocks a pending receive. Setting the flag first keeps the
   * resulting exception from being logged as a fault.
   */
  public void giveUp() {
    stop = true;
    try {
      rtcpSocket.close();
    } catch (Exception ex) {
      LOG.log(Level.FINE, "Problem while closing RTCP socket", ex);
    }
  }
}
