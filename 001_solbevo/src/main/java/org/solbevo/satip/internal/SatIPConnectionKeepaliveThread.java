package org.solbevo.satip.internal;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keep alive connection thread avoids the server to stop/disconnect streaming
 * mechanism.
 */
class SatIPConnectionKeepaliveThread extends Thread {

	private static final Logger LOG = Logger.getLogger(SatIPConnection.class
			.getName());

	private final Object lock = new Object();

	private boolean stop = false;

	private final long period;

	private final SatIPConnection connection;

	/**
	 * Creates a new keep alive thread for server connection. The thread should
	 * started right after creation with the {@link #start()} method.
	 * 
	 * @param connection
	 *            the SatIP server connection to keep alive
	 * @param timeout
	 *            timeout in seconds (as returned from the server)
	 */
	public SatIPConnectionKeepaliveThread(final SatIPConnection connection,
			final int timeout) {
		// A daemon thread, so a running session does not keep the JVM alive.
		super("Sat>IP server connection keep alive thread for "
				+ connection.getDevice().getFriendlyName());
		setDaemon(true);
		setPriority(MAX_PRIORITY);

		this.connection = connection;

		// Timeout is send by server as seconds and it defines how often
		// the connection must be kept alive, so send the keep alive
		// some time before the timeout expires
		if (timeout < 1) {
			period = 55000;
		} else if (timeout <= 0) {
			period = 50000;
		} else if (timeout < 10) {
			period = ((timeout * 1000) / 2);
		} else {
			period = ((timeout - 4) * 1000);
		}
		LOG.log(Level.FINER, "Use period of " + (period / 1000)
				+ "sec for keep alive against timeout in " + timeout
				+ " seconds");
	}

	@Override
	public void run() {
		// The first keep-alive is sent one period after start. A failed send ends the thread,
		// after which SatIPSession.isSessionValid returns false.
		while (!stop) {
			synchronized (lock) {
				try {
					lock.wait(period);
				} catch (final InterruptedException e) {
					// Nothing to do here
				}
			}
			if (stop) {
				break;
			}
			try {
				connection.sendKeepAlive();
			} catch (final IOException e) {
				// Failed to send a keep alive, so thread will stop
				LOG.log(Level.FINEST,
						"Failed to send OPTIONS to hold session active", e);
				stop = true;
			}
		}
	}

	/**
	 * Call that method to stop keep alive behavior.
	 */
	public void giveUp() {
		// The flag is set before the wake-up so the loop sees it on its next check.
		stop = true;
		synchronized (lock) {
			lock.notifyAll();
		}
	}
}
