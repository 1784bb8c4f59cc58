/*
 * Repeats a discovery pass on its own daemon thread until stopWorking is called, pausing between
 * passes for a period that starts short and later becomes longer. Each pass walks all network
 * interfaces and sends one search per qualifying address, then sleeps; a failure on one address is
 * printed and the pass continues.
 */
package org.solbevo.upnp.internal;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import net.sbbi.upnp.Discovery;

/**
 * Periodically sends SSDP search messages from every non-loopback IPv4
 * address of this host.
 */
public class RefreshThread extends Thread {

    private static final int INITIAL_REFRESH_TIME = 2*1000;
    private static final int GENERAL_REFRESH_TIME = 10000;

    private long refreshTime = INITIAL_REFRESH_TIME;

    private volatile boolean stop = false;

    public RefreshThread() {
        super("UPnP device list refresher");
        setPriority(MIN_PRIORITY);
        setDaemon(true);
    }

    @Override
    public void run() {
        int cycles = 0;
        // stop is only checked here, so after stopWorking the thread ends once the current pass
        // and sleep are over, up to one refresh period later.
        while (!stop) {
            try {
                final Enumeration<NetworkInterface> enumIfs = NetworkInterface.getNetworkInterfaces();
                while (enumIfs.hasMoreElements()) {
                    final NetworkInterface interfaceNetwork = enumIfs.nextElement();
                    final Enumeration<InetAddress> enumAdrs = interfaceNetwork.getInetAddresses();
                    while (enumAdrs.hasMoreElements()) {
                        final InetAddress adr = enumAdrs.nextElement();
                        if (adr.isLoopbackAddress()) {
                            continue;
                        }
                        if (!(adr instanceof Inet4Address)) {
                            continue;
                        }

                        try {
                            Discovery.sendSearchMessage(adr, 2, 3, "ssdp:all");
                        } catch (final IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (final SocketException e) {
                e.printStackTrace();
            }

            try {
                Thread.sleep(refreshTime);
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
            // after the first cycles switch to the longer refresh period
            if (cycles >= 10) {
                refreshTime = GENERAL_REFRESH_TIME;
            } else {
                cycles++;
            }
        }
    }

    public void setRefreshTime(final long period) {
        refreshTime = period;
    }

    public void stopWorking() {
        stop = true;
    }
}
