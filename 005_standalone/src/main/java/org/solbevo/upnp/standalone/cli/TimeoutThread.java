/*
 * Daemon helper that sleeps for the given time, then calls notifyAll on the watcher's monitor,
 * waking any thread waiting on it; an interrupt only ends the sleep early.
 */
package org.solbevo.upnp.standalone.cli;

public class TimeoutThread extends Thread {

	private final long timeoutMilliseconds;
	private final Object watcher;

	public TimeoutThread(final long timeoutMilliseconds, final Object watcher) {
		super("CLI command timeout watcher");
		this.timeoutMilliseconds = timeoutMilliseconds;
		this.watcher = watcher;
		setDaemon(true);
		setPriority(MIN_PRIORITY);
	}

	@Override
	public void run() {
		try {
			sleep(timeoutMilliseconds);
		} catch (final InterruptedException e) {
			// nothing to do
		}
		synchronized (watcher) {
			watcher.notifyAll();
		}
	}
}
