package org.solbevo.upnp.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sbbi.upnp.HttpResponse;
import net.sbbi.upnp.services.UPNPService;

import org.solbevo.upnp.IUPnPServiceEventHandler;
import org.solbevo.upnp.UPnPEventManager;

/**
 * Renews one event subscription, identified by its SID, for a service. Each renewal is sent after
 * half of the requested timeout.
 */
public class EventSubscriptionRenewalThread extends Thread {
    private static final Logger LOG = Logger.getLogger(UPnPEventManager.class
            .getName());

    private final IUPnPServiceEventHandler handler;
    private final String SID;
    private final UPNPService service;
    // in seconds
    private int duration;

    private boolean stop = false;
    private final Object lock = new Object();

    public EventSubscriptionRenewalThread(
            final IUPnPServiceEventHandler handler, final String SID,
            final UPNPService service, final int duration) {
        super("EventHandler subscription renewal thread");
        setDaemon(true);
        setPriority(MAX_PRIORITY);
        this.handler = handler;
        this.SID = SID;
        this.service = service;
        this.duration = duration;
    }

    @Override
    public void run() {
        // duration is in seconds..
        long millis = duration;
        // A duration of zero or less means no renewal at all.
        if (millis <= 0) {
            // do not renewal
            return;
        }
        // The wait is half of the current duration, for example 1800 s -> 1800000 ms ->
        // 900000 ms. It is recomputed after each renewal from the duration then in effect.
        millis *= 1000; // milliseconds
        millis /= 2; // renewal
        while (!stop) {
            try {
                // sleep for a while using monitor as we don't want the thread
                // to jump into a race condition between interrupt() and
                // sleep(). Its just a brutal stop of the thread sleep in case
                // of.
                synchronized (lock) {
                    lock.wait(millis);
                }
            } catch (final InterruptedException e) {
                if (stop) {
                    // ok stop is invoked, terminate thread
                    break;
                }
            }
            // renewal returns false only when the connection is refused; other errors keep the
            // thread running.
            if (stop || !renewal()) {
                break;
            }
            millis = duration * 1000L / 2;
        }
        if (LOG.isLoggable(Level.FINE)) {
            // communication problem or registering problems
            LOG.log(Level.FINE, new StringBuilder("Stop renewal thread for ")
                    .append(handler).append(" on service ")
                    .append(service.getEventSubURL()).toString());
        }
    }

    /**
     * 
     * @return true if thread should remain running false if registering is not
     *         possible anymore
     */
    private boolean renewal() {
        Socket skt = null;
        final StringBuffer packet = new StringBuffer(100);
        final StringBuffer data = new StringBuffer();
        try {

            final String host = service.getEventSubURL().getHost();
            final int port = service.getEventSubURL().getPort();
            packet.append("SUBSCRIBE ")
                    .append(service.getEventSubURL().getFile())
                    .append(" HTTP/1.1\r\n");
            packet.append("HOST: ").append(host).append(":").append(port)
                    .append("\r\n");
            packet.append("SID: ").append(SID).append("\r\n");
            packet.append("Connection: close\r\n");
            // Requests the current duration, which an empty or non-200 reply sets to 2 seconds.
            packet.append("TIMEOUT: Second-").append(duration).append("\r\n\r\n");
            skt = new Socket(host, port);
            skt.setSoTimeout(30000);
            final InputStream in = skt.getInputStream();
            final OutputStream out = skt.getOutputStream();
            out.write(packet.toString().getBytes());
            out.flush();
            int readen = 0;
            final byte[] buffer = new byte[256];
            // "Connection: close" makes the device close the socket after replying, so reading to
            // end of stream collects the whole response.
            while ((readen = in.read(buffer)) != -1) {
                data.append(new String(buffer, 0, readen));
            }
        } catch (final ConnectException e) {
            // the service is not reachable anymore
            return false;
        } catch (final Exception ex) {
            ex.printStackTrace();
        } finally {
            if (skt != null) {
                try {
                    skt.close();
                } catch (final IOException e) {
                    // ignore
                }
            }
        }
        String dataValue = data.toString();
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.log(Level.FINEST, data.toString());
        }
        // remove spaces and so
        dataValue = dataValue.trim();
        // an empty response carries no error message, retry with a short
        // timeout
        if (dataValue.length() == 0) {
            duration = 2;
        } else {
            final HttpResponse resp = new HttpResponse(dataValue);
            if (!resp.getHeader().startsWith("HTTP/1.1 200 OK")) {
                duration = 2; // TODO: that shouldn't happen...
            } else {
                final String actualTimeout = resp.getHTTPHeaderField("TIMEOUT");
                if (actualTimeout != null && actualTimeout.length() >= 8) {
                    // Skips the 7 characters of "Second-", so "Second-1800" gives 1800.
                    try {
                        duration = Integer.parseInt(actualTimeout.substring(7));
                    } catch (final NumberFormatException e) {
                        // keep the current duration
                    }
                }
            }
        }
        return true;
    }

    public UPNPService getService() {
        return service;
    }

    public String getSID() {
        return SID;
    }

    /**
     * Sets stop first, then wakes the thread waiting on lock.
     */
    public void giveUp() {
        stop = true;
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
