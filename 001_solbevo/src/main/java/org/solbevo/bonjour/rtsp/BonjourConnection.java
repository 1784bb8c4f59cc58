/*
 * Drives an RTSP-style exchange with a Bonjour device. openConnection requires UDP transport, then
 * sends OPTIONS, ANNOUNCE, SETUP and RECORD in that order, each over its own TCP socket that
 * sendRequest opens and closes. SETUP first reserves a local UDP port pair, RTP on an even port
 * and RTCP on the next one, and names both in its Transport header. The handler threads for that
 * pair are shared with the listener methods. The session created from the SETUP reply supplies the
 * Session header that sendRequest adds to later requests, until sendTEARDOWN or dispose discards
 * it; incoming RTP packets are passed to the registered IStreamListener instances through
 * deliverRTPPackets.
 */
package org.solbevo.bonjour.rtsp;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solbevo.bonjour.BonjourDevice;
import org.solbevo.bonjour.BonjourServiceType;
import org.solbevo.satip.IStreamListener;
import org.solbevo.satip.rtp.RTPPacket;
import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.internal.rtsp.RTSPReponseEntryType;
import org.solbevo.upnp.internal.rtsp.RTSPResponse;

public final class BonjourConnection {
  /**
   * Line terminator used after the request line, after each header and for the blank line that
   * ends the header block.
   */
  static final String CRLF = "\r\n";

  private final static String MULTICAST_ADDRESS = "239.11.1.5";
  private final static String RTSP_URL_PROTOCOL_PART = "rtsp://";
  /**
   * Base64 of 8 random bytes, made once per JVM and sent unchanged as Client-Instance in every
   * request from every connection.
   */
  private final static String CLIENT_INSTANCE = Base64.getEncoder().encodeToString(createRandomData(8));
  private final static byte[] APPLE_CHALLENGE_DATA = createRandomData(16);
  private final static String APPLE_CHALLENGE_STRING = Base64.getEncoder().encodeToString(APPLE_CHALLENGE_DATA);
  private final static String METHOD_ANNOUNCE = "ANNOUNCE";
  private final static String METHOD_SETUP = "SETUP";

  private final static String METHOD_OPTIONS = "OPTIONS";
  private final static String METHOD_RECORD = "RECORD";

  private final static Logger LOG = Logger.getLogger(BonjourConnection.class.getName());
  /**
   * Static, so port probing and handler replacement are serialized across all BonjourConnection
   * instances in the JVM.
   */
  private final static Object socketLock = new Object();
  /**
   * Shared start point for the next port probe, so successive allocations move upward instead of
   * retrying ports already taken. It only ever holds even values, because it starts at 8800, is
   * reset to 8800 and is otherwise set to a probe port that steps by 2.
   */
  private static int lastProbedSocketPort = 8800;
  private final BonjourDevice device;
  /**
   * Guards sessionManager; listListeners and socketLock are used as separate monitors.
   */
  private final Object lock = new Object();
  private final Collection<IStreamListener> listListeners = new LinkedList<IStreamListener>();
  private final String userAgentText;
  private final String clientName = "eezUPnP";

  private Socket skt = null;
  private OutputStreamWriter out = null;
  /**
   * CSeq counter; the first request sends 1 and each later request sends the next number.
   */
  private long seqNo = 1;
  private BonjourSession sessionManager = null;
  private BonjourConnectionRTPThread rtpSocketHandler = null;
  private BonjourConnectionRTCPThread rtcpSocketHandler = null;
  private String clientSessionId = null;

  /**
   * This does not create any connection, it just creates an management object
   * 
   * @param device
   * @throws RuntimeException
   */

  public BonjourConnection(BonjourDevice device) throws RuntimeException {
    this.device = device;

    // With no productVersion property the header becomes "eezUPnP/0.0.0".
    String version = System.getProperty("productVersion");
    if (version == null)
      version = "0.0.0";
    this.userAgentText = clientName.concat("/").concat(version);
  }

  BonjourDevice getDevice() {
    return device;
  }

  /**
   * Discards the session, then gives up both socket threads, then drops all listeners.
   */
  public void dispose() {
    stopSession();
    stopSocketListener();

    synchronized (listListeners) {
      listListeners.clear();
    }
  }

  /**
   * Nulling both handlers makes the next sendSETUP allocate a fresh port pair.
   */
  void stopSocketListener() {
    synchronized (socketLock) {
      if (rtcpSocketHandler != null)
        rtcpSocketHandler.giveUp();

      if (rtpSocketHandler != null)
        rtpSocketHandler.giveUp();

      rtcpSocketHandler = null;
      rtpSocketHandler = null;
    }
  }

  private void stopSession() {
    synchronized (lock) {
      if (sessionManager != null)
        sessionManager.dispose();

      sessionManager = null;
    }
  }

  /**
   * Iterates over a snapshot, so listeners can be added or removed during delivery and callbacks
   * run without holding the list monitor. An exception from one listener is printed and the
   * remaining listeners still receive the packets.
   */
  void deliverRTPPackets(Collection<RTPPacket> rtpPackets) {
    Collection<IStreamListener> copyListeners = null;

    synchronized (listListeners) {
      copyListeners = new ArrayList<IStreamListener>(listListeners);
    }

    for (IStreamListener l : copyListeners) {
      try {
        l.notifyRTPStreamData(rtpPackets);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Add a new media listener
   * 
   * @param listener
   * @throws IOException
   */
  public void addRTPDataListener(IStreamListener listener) throws IOException {

    synchronized (listListeners) {
      if (listListeners.contains(listener))
        return;
      // Requires rtpSocketHandler to exist, which only happens after sendSETUP. The first listener
      // binds a new DatagramSocket on the handler's reserved port and hands it over for receiving.
      if (!rtpSocketHandler.isReceivingActive()) {
        DatagramSocket socketRTP = startRTPReceiveSocket(rtpSocketHandler.getPort());
        rtpSocketHandler.activateReceiving(socketRTP);
      }
      listListeners.add(listener);
    }
  }

  /**
   * @param listener
   */
  public void removeRTPDataListener(IStreamListener listener) {
    synchronized (listListeners) {
      listListeners.remove(listener);
      // Receiving is switched off when the last listener leaves. The handler and its port number
      // are kept, so a later addRTPDataListener can reactivate it.
      if (listListeners.isEmpty() && rtpSocketHandler != null)
        rtpSocketHandler.deactivateReceiving();
    }
  }

  /**
   * Each request gets a new TCP connection to the device's address and port, with a 5 s read
   * timeout and Nagle's algorithm off. The reader thread is bound to the socket before any bytes
   * are written.
   */
  private BonjourResponseReaderThread buildConnection() throws IOException {
    // open Socket
    skt = new Socket(device.getDeviceAddress(), device.getDevicePort());
    skt.setSoTimeout(5000);
    skt.setTcpNoDelay(true);

    out = new OutputStreamWriter(skt.getOutputStream(), "UTF-8");

    return new BonjourResponseReaderThread(skt);
  }

  private void closeConnection() throws IOException {
    out.close();
    skt.close();
  }

  /**
   * Searches upward in steps of 2 for a port P where both P and P+1 can be bound. The RTP probe
   * socket is closed again, so only the number P goes to the RTP thread, which rebinds it when a
   * listener arrives. The RTCP socket stays open and is owned by its thread.
   */
  private void allocateNextFreeSocketPair() throws IOException {
    synchronized (socketLock) {
      if (lastProbedSocketPort > 50000)
        lastProbedSocketPort = 8800;

      // probe rtp and rtp+1 sockets in a row
      for (int portRTP = lastProbedSocketPort; portRTP < 55000; portRTP += 2) {
        DatagramSocket socketRTP = null;
        DatagramSocket socketRTCP = null;
        try {
          socketRTP = startRTPReceiveSocket(portRTP);
        } catch (SocketException e) {
          LOG.log(Level.FINE, "Problem finding a new free socket for RTP", e);
          continue;
        }

        // Release the probed RTP port again
        socketRTP.close();

        // Create RTCP socket port
        try {
          socketRTCP = new DatagramSocket(portRTP + 1);
        } catch (SocketException e) {
          LOG.log(Level.FINEST, "Problem finding a new free socket (+1) for RTP", e);
          socketRTP.close();
          continue;
        }

        rtpSocketHandler = new BonjourConnectionRTPThread(this, portRTP);
        rtcpSocketHandler = new BonjourConnectionRTCPThread(this, socketRTCP);
        rtpSocketHandler.start();
        rtcpSocketHandler.start();

        // found two free sockets
        lastProbedSocketPort = portRTP;
        return;
      }

      // Reached only after every even port from the start point up to 54998 failed.
      throw new IOException("No sockets for RTP/RTCP available");
    }
  }

  /**
   * The caller owns the returned socket and must close it.
   */
  private DatagramSocket startRTPReceiveSocket(int port) throws IOException {
    @SuppressWarnings("resource")
    DatagramSocket newSocket = new DatagramSocket(port);
    return newSocket;
  }

  private String lastLog = null;

  /**
   * Create an array of random bytes
   * 
   * @param dataLength
   *          how many random bytes are in this array
   * @return an array with random bytes
   */
  private static byte[] createRandomData(int dataLength) {
    byte[] data = new byte[dataLength];
    Random random = new Random();
    random.nextBytes(data);
    return data;
  }

  /**
   * Send a request to the remote server and return its response.
   * 
   * @param header
   *          request line and additional header entries
   * @param body
   *          request body or {null}
   * @return Response of the query
   */
  private synchronized RTSPResponse sendRequest(String header, String body) throws IOException {
    // Synchronized on the instance, so one request at a time uses skt, out and seqNo.
    BonjourResponseReaderThread reponseReader = buildConnection();
    // send command
    if (lastLog == null || (!lastLog.equals(header))) {
      lastLog = header;
    }

    // The header must already end with CRLF, because further header lines are appended directly
    // after it.
    StringBuilder packetData = new StringBuilder(header);

    try {
      packetData.append("CSeq: ").append(Long.toString(seqNo++)).append(CRLF);

      // Session information
      synchronized (lock) {
        // A Session header is added only once a SETUP reply has produced a session.
        if (sessionManager != null) {
          String sessionId = sessionManager.getSessionId();
          packetData.append("Session: ").append(sessionId).append(CRLF);
        }
      }

      packetData.append("User-Agent: ").append(userAgentText).append(CRLF);
      packetData.append("Client-Instance: ").append(CLIENT_INSTANCE).append(CRLF);
      packetData.append("X-Apple-Device-ID: ").append(device.getDeviceHardwareIdentifier().asDeviceId()).append(CRLF);
      if (body != null && body.length() > 0) {
        // Content-Length is the character count, which equals the UTF-8 byte count for the ASCII
        // SDP built by sendANNOUNCE.
        packetData.append("Content-Length: ").append(Integer.toString(body.length())).append(CRLF);
        packetData.append(CRLF);
        packetData.append(body);
        // Ensure the body ends with an empty line
        if (!body.endsWith(CRLF + CRLF)) {
          if (body.endsWith(CRLF))
            packetData.append(CRLF);
          else {
            packetData.append(CRLF);
            packetData.append(CRLF);
          }
        }
      } else {
        packetData.append("Content-Length: ").append(Integer.toString(0)).append(CRLF);
        packetData.append(CRLF);
      }

      if (LOG.isLoggable(Level.INFO))
        LOG.log(Level.INFO, "SEND: ".concat(packetData.toString()));

      // The reader is started before the write, so the reply cannot arrive before anyone is
      // reading. receiveData then waits for and returns the parsed reply.
      reponseReader.start();
      out.write(packetData.toString());
      out.flush();

      return reponseReader.receiveData();
    } catch (Exception ex) {
      throw ex;
    } finally {
      // The TCP connection is closed after every request, whether it succeeded or failed.
      closeConnection();
    }
  }

  /**
   * Keep alive is not used for this connection, this does nothing.
   * 
   * @throws IOException
   */
  @Deprecated
  public void sendKeepAlive() throws IOException {

  }

  /**
   * Sends OPTIONS for "*". openConnection aborts if the reply has no Public entry, or if that
   * entry lacks SETUP or ANNOUNCE.
   */
  private void sendOPTIONS() throws IOException {
    StringBuilder headerData = new StringBuilder(100);
    headerData.append(METHOD_OPTIONS).append(' ').append("*").append(" RTSP/1.0").append(CRLF);

    RTSPResponse response = sendRequest(headerData.toString(), null);
    Collection<String> supportedMethods = (Collection<String>) response.determineResponseEntry(RTSPReponseEntryType.Public);

    if (supportedMethods == null) {
      throw new IOException(new StringBuilder("Response contains no '").append(RTSPReponseEntryType.Public.getKey()).append("' entry").toString());
    }

    if (!supportedMethods.contains(METHOD_SETUP)) {
      throw new IOException(METHOD_SETUP + " not supported");
    }

    if (!supportedMethods.contains(METHOD_ANNOUNCE)) {
      throw new IOException(METHOD_ANNOUNCE + " not supported");
    }
  }

  private void sendANNOUNCE() throws IOException {
    // Setup resources url
    String resource = RTSP_URL_PROTOCOL_PART.concat(device.getDeviceAddress().getHostAddress()).concat("/").concat(this.clientSessionId);

    StringBuilder headerData = new StringBuilder(100);
    headerData.append(METHOD_ANNOUNCE).append(' ').append(resource).append(" RTSP/1.0").append(CRLF);
    headerData.append("Content-Type: application/sdp").append(CRLF);
    headerData.append("X-Apple-Client-Name: ").append(clientName).append(CRLF);

    // Create body
    StringBuilder bodyData = new StringBuilder();
    // The local interface address facing the device decides the IP4 or IP6 type and the address in
    // the o= and c= lines.
    final InetAddress addressMyHost = UPnPUtil.findBestMatchingInterfaceAddress(device.getDeviceAddress());

    // The user name in the o= and s= lines depends only on whether the service type is RAOP.
    final String userName = device.getServiceType() == BonjourServiceType.RAOP ? "AirTunes" : "AirPlay";
    final String netType = Inet4Address.class.isInstance(addressMyHost) ? "IP4" : "IP6";
    final String connectionData = "IN ".concat(netType).concat(" ").concat(addressMyHost.getHostAddress());
    // The SDP body has a session description whose origin carries clientSessionId, followed by one
    // audio media line whose payload type 96 is described by the a= attribute lines.
    bodyData.append("v=0").append(CRLF);
    bodyData.append("o=").append(userName).append(" ").append(clientSessionId).append(" 0 ").append(connectionData).append(CRLF);
    bodyData.append("s=").append(userName).append(CRLF);
    bodyData.append("i=").append(clientName).append(CRLF);
    bodyData.append("c=").append(connectionData).append(CRLF);
    bodyData.append("t=0 0").append(CRLF);
    bodyData.append("m=audio 0 RTP/AVP 96").append(CRLF);
    bodyData.append("a=rtpmap:96 AppleLossless").append(CRLF);
    bodyData.append("a=fmtp:96 352 0 16 40 10 14 2 255 0 0 44100").append(CRLF);
    bodyData.append("a=fpaeskey:RlBMKFUUJHWCCXL6DRQEHNSCwGd+mIk9/p3L1WSuX8KHAKCGvYs06khHfyZO8MbIsmaECEFQodQ5ppMKbxZbS14FokA").append(CRLF);
    bodyData.append("a=aesiv:5b+YZi9Ikb845BmNhaVo+Q").append(CRLF);

    RTSPResponse response = sendRequest(headerData.toString(), bodyData.toString());
    // The reply must carry the AppleJackStatus entry containing "connected;". Otherwise an
    // unchecked IllegalStateException is thrown rather than an IOException.
    String status = (String) response.determineResponseEntry(RTSPReponseEntryType.AppleJackStatus);
    if (status == null || !status.contains("connected;")) {
      throw new IllegalStateException("Announcement for connection failed");
    }
  }

  /**
   * Rejects any transport other than UDP before any network activity. It then drops an existing
   * session, picks a new client id and runs the four requests in order; a failure at any step ends
   * the sequence with that exception. internalPLAY uses the URL only in its error text.
   */
  public void openConnection() throws IOException, RuntimeException {
    if (device.getTransportType() != BonjourDevice.TransportType.UDP)
      throw new UnsupportedOperationException(
          new StringBuilder("Transport type UDP required, ").append(device.getTransportType()).append(" not supported").toString());

    synchronized (lock) {
      if (this.sessionManager != null)
        this.stopSession();
    }

    clientSessionId = Long.toString(System.currentTimeMillis());
    sendOPTIONS();
    sendANNOUNCE();
    sendSETUP();

    File file = new File("/media/SHARE/Projects/UPNP/test-Content/audio/alac/14 Clementi Piano Sonata in D major, Op 25 No 6 - Movement 2 Un poco andante.M4A");
    internalPLAY(file.toURI().toURL());
  }

  /**
   * Any existing session is stopped first, so the session created at the end belongs to this
   * SETUP.
   */
  private void sendSETUP() throws IOException {
    // Make sure everything is closed. ;-)
    synchronized (lock) {
      if (sessionManager != null)
        stopSession();
    }

    // If either handler is missing, both are given up and a new pair is allocated, so the
    // Transport header always names a complete pair.
    if (rtpSocketHandler == null || rtcpSocketHandler == null) {
      stopSocketListener();
      allocateNextFreeSocketPair();
    }

    // Setup resources url
    String resource = RTSP_URL_PROTOCOL_PART.concat(device.getDeviceAddress().getHostAddress()).concat("/").concat(this.clientSessionId);

    StringBuilder packet = new StringBuilder(100);
    packet.append(METHOD_SETUP).append(' ').append(resource).append(" RTSP/1.0").append(CRLF);
    packet.append("Transport: ").append(determineSocketTypeSpecificConfiguration()).append(CRLF);
    RTSPResponse response = sendRequest(packet.toString(), null);

    {
      System.out.println("------------\n" + response.getResponseBody());
    }
    final String transportLine = (String) response.determineResponseEntry(RTSPReponseEntryType.Transport);
    // Throws if the reply's Transport entry is missing or lacks a positive control, timing or
    // server port.
    parseTransportLine(transportLine);

    int timeout = response.determineSessionTimeout();
    String sessionId = response.determineSessionId();

    // A session is created only for a non-empty id. A null id stops any session. An empty id
    // leaves sessionManager null, because it was stopped at the start of this method.
    synchronized (lock) {
      if (sessionManager == null && sessionId != null && !sessionId.isEmpty())
        sessionManager = new BonjourSession(this, sessionId, timeout);
      else if (sessionId == null)
        stopSession();
    }
  }

  /**
   * Each pattern takes the first case-insensitive match anywhere in the line. For example,
   * "server_port=6000;control_port=6001;timing_port=6002" passes. An absent port stays -1 and
   * causes an IOException. A digit run too long for an int makes parseInt throw an unchecked
   * NumberFormatException.
   */
  private void parseTransportLine(String transportLine) throws IOException {
    if (transportLine == null)
      throw new IOException("transport line not present");

    Pattern PATTERN_RESPONSE_TRANSPORT_CONTROL_PORT = Pattern.compile("control_port=([0-9]+)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    Pattern PATTERN_RESPONSE_TRANSPORT_TIMING_PORT = Pattern.compile("timing_port=([0-9]+)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    Pattern PATTERN_RESPONSE_TRANSPORT_SERVER_PORT = Pattern.compile("server_port=([0-9]+)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    Matcher matcherControlPort = PATTERN_RESPONSE_TRANSPORT_CONTROL_PORT.matcher(transportLine);
    Matcher matcherTimingPort = PATTERN_RESPONSE_TRANSPORT_TIMING_PORT.matcher(transportLine);
    Matcher matcherServerPort = PATTERN_RESPONSE_TRANSPORT_SERVER_PORT.matcher(transportLine);

    int controlPort = -1;
    int timingPort = -1;
    int serverPort = -1;

    if (matcherControlPort.find()) {
      String sControlPort = matcherControlPort.group(1);
      controlPort = Integer.parseInt(sControlPort);
    }

    if (matcherTimingPort.find()) {
      String sTimingPort = matcherTimingPort.group(1);
      timingPort = Integer.parseInt(sTimingPort);
    }

    if (matcherServerPort.find()) {
      String sServerPort = matcherServerPort.group(1);
      serverPort = Integer.parseInt(sServerPort);
    }

    if (controlPort < 1) {
      throw new IOException(new StringBuilder("control port not valid: ").append(transportLine).toString());
    }
    if (timingPort < 1) {
      throw new IOException(new StringBuilder("timing port not valid: ").append(transportLine).toString());
    }
    if (serverPort < 1) {
      throw new IOException(new StringBuilder("server port not valid: ").append(transportLine).toString());
    }
  }

  /**
   * Build the second half of the transport line
   * 
   * @return The part of the transport line for the socket type
   */
  private String determineSocketTypeSpecificConfiguration() {
    // control_port names the RTP handler's port and timing_port names the RTCP socket's port; with
    // the pair 8800/8801 the result ends "control_port=8800;timing_port=8801". Both handlers must
    // already exist.
    return new StringBuilder("RTP/AVP/UDP;unicast;interleaved=0-1;mode=record;control_port=").append(Integer.toString(rtpSocketHandler.getPort()))
        .append(";timing_port=").append(Integer.toString(rtcpSocketHandler.getPort())).toString();
  }

  /**
   * Is there currently a session running on this server?
   * 
   * @return is there a session?
   */
  public boolean hasSession() {
    synchronized (lock) {
      return sessionManager != null;
    }
  }

  /**
   * Send a RECORD request to this server.
   * 
   * @throws IOException
   */
  public void sendRECORD() throws IOException {
    // Sends RECORD with "Range: npt=0-" for the current client id; it fails with an IOException
    // before openConnection has set the id.
    internalPLAY(null);
  }

  private void internalPLAY(URL url) throws IOException {
    if (this.clientSessionId == null) {
      throw new IOException(new StringBuilder("No resource url for query ").append(url).append(" (no session running?)").toString());
    }

    String resource = RTSP_URL_PROTOCOL_PART.concat(device.getDeviceAddress().getHostAddress()).concat("/").concat(this.clientSessionId);

    StringBuilder packet = new StringBuilder(100);
    packet.append(METHOD_RECORD).append(' ').append(resource).append(" RTSP/1.0").append(CRLF);
    packet.append("Range: ").append("npt=0-").append(CRLF);

    RTSPResponse response = sendRequest(packet.toString(), null);
    response.getResponseBody();
  }

  /**
   * Close a session on this server with a TEARDOWN command
   */
  public void sendTEARDOWN() {
    // With no valid session nothing is sent. The finally block still runs stopSession in every
    // case, so the session is gone afterwards.
    try {
      synchronized (lock) {
        if (sessionManager == null || !sessionManager.isSessionValid())
          return;
      }

      StringBuilder packet = new StringBuilder(100);
      // Unlike the other requests, the TEARDOWN URL uses host:port instead of the client id path.
      packet.append("TEARDOWN ").append(RTSP_URL_PROTOCOL_PART).append(device.getDeviceAddress().getHostAddress()).append(":")
          .append(Integer.toString(device.getDevicePort())).append(" RTSP/1.0").append(CRLF);
      try {
        sendRequest(packet.toString(), null);
      } catch (IOException e) {
        // Send failures are logged and swallowed, so callers never see an exception from this
        // method.
        LOG.log(Level.WARNING, new StringBuilder("Problem while closing Sat>IP session for ").append(device.getFriendlyName()).toString(), e);
      }
    } finally {
      stopSession();
    }
  }

}
