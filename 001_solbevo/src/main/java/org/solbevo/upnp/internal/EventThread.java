/*
 * Receives UPnP event notifications over TCP and turns them into state-change callbacks on the
 * event manager accessor. The constructor binds a server socket on the first free port of its
 * range, which getEventNotificatorPort then reports; run accepts connections in a loop and hands
 * each one to its own RequestProcessor thread. Each processor reads the whole message,
 * acknowledges it, parses the XML body of a NOTIFY request and forwards every changed state
 * variable together with the request's SID. The list of running processors is shared by the accept
 * loop, the processors and giveUp, and each access synchronizes on the list itself.
 */
package org.solbevo.upnp.internal;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.sbbi.upnp.HttpResponse;
import net.sbbi.upnp.ServiceEventMessageParser;

import org.xml.sax.InputSource;
import org.solbevo.upnp.UPnPEventManager;
import org.solbevo.upnp.UPnPServiceEventMessageParser;

public class EventThread extends Thread {
    private static final Logger LOG = Logger.getLogger(UPnPEventManager.class
            .getName());
    /**
     * Volatile so the write in giveUp is seen by the accept loop running on this thread.
     */
    private volatile boolean stop = false;

    private ServerSocket socketServer;
    private final ArrayList<RequestProcessor> listRunningRequests = new ArrayList<RequestProcessor>();

    /**
     * Stays 0 when no port in the range could be bound, since the loop then ends without an
     * assignment.
     */
    private int port = 0;

    private final UPnPEventManager.EventManagerAccessor accessor;

    public EventThread(final UPnPEventManager.EventManagerAccessor accessor)
            throws InstantiationException {
        super("ServicesEventing daemon");
        this.accessor = accessor;
        setPriority(MIN_PRIORITY);
        setDaemon(true);
        // try the ports 9999 to 10048 until one is free
        int startPort = 9999;
        try {
            while (startPort < 10049) {
                try {
                    socketServer = new ServerSocket(startPort);
                    port = startPort;
                    break;
                } catch (final BindException e) {
                    if (LOG.isLoggable(Level.INFO)) {
                        LOG.log(Level.INFO,
                                new StringBuilder("Port ").append(startPort)
                                        .append(" already in use, try the next one...")
                                        .toString());
                    }
                    startPort++;
                }
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
            throw new InstantiationException(ex.getMessage());
        }
    }

    public int getEventNotificatorPort() {
        return port;
    }

    @Override
    public void run() {
        while (!stop) {
            try {
                // Blocks until a device connects; once giveUp closes the server socket this
                // throws, the exception is swallowed and the loop ends because stop is now true.
                final Socket sockeClient = socketServer.accept();
                final RequestProcessor eventRequestThread = new RequestProcessor(
                        sockeClient);
                synchronized (listRunningRequests) {
                    // Processors are kept so giveUp can close their sockets. Entries are
                    // removed when a processor ends or by giveUp.
                    listRunningRequests.add(eventRequestThread);
                }
                eventRequestThread.start();
            } catch (final Exception ex) {
            }
        }
    }

    public void giveUp() {
        stop = true;
        // closing the server socket will stop the call to accept()
        try {
            socketServer.close();
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        // Closing each client socket makes a processor blocked in read fail and finish; its own
        // removal from the list then waits for this lock and finds the list already cleared.
        synchronized (listRunningRequests) {
            for (int i = 0; i < listRunningRequests.size(); i++) {
                listRunningRequests.get(i).giveUp();
            }
            listRunningRequests.clear();
        }
    }

    private class RequestProcessor extends Thread {

        private final Socket socketClient;

        private RequestProcessor(final Socket socketClient) {
            super(new StringBuilder("UPnP event listening thread for ")
                    .append(socketClient.getInetAddress()).toString());
            setDaemon(true);
            setPriority(MIN_PRIORITY);
            this.socketClient = socketClient;
        }

        @Override
        public void run() {
            try {
                // A device that sends nothing for 30 seconds makes read throw, which ends this
                // processor without a notification.
                socketClient.setSoTimeout(30000);
                final InputStream in = socketClient.getInputStream();
                final OutputStream out = socketClient.getOutputStream();
                int readen = 0;
                final byte[] buffer = new byte[256];
                boolean EOF = false;
                final StringBuffer data = new StringBuffer();
                // The raw bytes are kept beside the per-chunk string so the final packet is
                // decoded in one piece, and a multi-byte character split across two 256-byte reads
                // is not broken.
                final ByteArrayOutputStream raw = new ByteArrayOutputStream();
                int bytesRead = 0;
                // Reading stops at end of stream, when the data read so far ends with a NUL
                // character, or once the body has the length the header announces (a device may
                // keep the connection open until it gets the answer).
                while (!EOF && (readen = in.read(buffer)) != -1) {
                    data.append(new String(buffer, 0, readen));
                    raw.write(buffer, 0, readen);
                    bytesRead += readen;
                    // data is zero ended
                    if (data.charAt(data.length() - 1) == 0x00) {
                        EOF = true;
                    }
                    final int endHeader = data.indexOf("\r\n\r\n");
                    if (endHeader > 0) {
                        final String length = new HttpResponse(data.substring(0, endHeader)).getHTTPHeaderField("CONTENT-LENGTH");
                        // Example: with the blank line found at index 120 and 224 bytes read, a
                        // CONTENT-LENGTH of 100 gives 224 - 120 - 4 = 100, so reading stops.
                        EOF = EOF || (length != null && bytesRead - endHeader - 4 >= Integer.parseInt(length));
                    }
                }
                // acknowledge the notification to the UPnP device
                out.write("HTTP/1.1 200 OK\r\n".getBytes());
                out.flush();
                in.close();
                out.close();
                socketClient.close();
                String packet = new String(raw.toByteArray());
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, packet);
                }
                // NUL characters, including a terminating one, are turned into spaces before the
                // packet is parsed as HTTP.
                if (packet.indexOf('\0') != -1) {
                    packet = packet.replace('\0', ' ');
                }
                final HttpResponse resp = new HttpResponse(packet);
                handleMessage(resp);
            } catch (final Exception ex) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, new StringBuilder(
                            "Problem communicating with client on ")
                            .append(socketClient.getInetAddress())
                            .append(", cannot receive events...")
                            .toString(), ex);
                }
            } finally {
                // Runs on every exit path: the client socket is closed again and this processor
                // removes itself from the shared list.
                giveUp();
                synchronized (listRunningRequests) {
                    listRunningRequests.remove(this);
                }
            }
        }

        private void handleMessage(final HttpResponse resp) {

            // not a NOTIFY packet
            if (!resp.getHeader().startsWith("NOTIFY")) {
                return;
            }
            // The SID identifies the subscription; it is passed unchanged, possibly null, with
            // every state change of this message.
            final String sid = resp.getHTTPHeaderField("SID");

            try {
                final SAXParserFactory saxParFact = SAXParserFactory
                        .newInstance();
                saxParFact.setValidating(false);
                saxParFact.setNamespaceAware(true);
                // event messages come from the network, keep DTDs and
                // external entities out
                saxParFact.setFeature(
                        "http://apache.org/xml/features/disallow-doctype-decl", true);
                final SAXParser parser = saxParFact.newSAXParser();
                final ServiceEventMessageParser msgParser = new UPnPServiceEventMessageParser();

                final StringReader stringReader = new StringReader(
                        resp.getBody());
                final InputSource src = new InputSource(stringReader);
                // The whole body is parsed before anything is forwarded, so a body that fails to
                // parse produces no callbacks at all.
                parser.parse(src, msgParser);

                final Map<?, ?> changedStateVars = msgParser
                        .getChangedStateVars();
                final Iterator<?> i = changedStateVars.keySet().iterator();
                while (i.hasNext()) {
                    final String stateVarName = (String) i.next();
                    final String stateVarNewVal = (String) changedStateVars
                            .get(stateVarName);
                    // Values are cast to String, so the parser must map state variable names to
                    // string values.
                    accessor.notifyStateChange(sid, stateVarName, stateVarNewVal);
                }

            } catch (final Exception ex) {
                // The parsing went wrong, it doesn't seem to be a supported
                // message type?
                ex.printStackTrace();
            }
        }

        /**
         * Only closes the socket; failures are ignored because the socket may already be closed.
         */
        public void giveUp() {
            try {
                socketClient.close();
            } catch (final Exception e) {
            }
        }
    }
}
