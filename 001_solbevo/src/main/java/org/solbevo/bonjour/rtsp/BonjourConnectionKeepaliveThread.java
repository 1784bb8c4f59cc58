/*
 * Daemon thread at maximum priority that repeatedly waits one period and then calls sendKeepAlive
 * on its BonjourConnection. It stops after giveUp or the first IOException. The period is derived
 * from the session timeout.
 */
package org.solbevo.bonjour.rtsp;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

class BonjourConnectionKeepaliveThread extends Thread {
  private final static Logger LOG = Logger.getLogger(BonjourConnection.class.getName());
  private final BonjourConnection connection;
  private final Object lock = new Object();
  private final long period;
  private boolean stop = false;

  /**
   * @param connection
   * @param timeout
   *          session timeout in seconds
   */
  public BonjourConnectionKeepaliveThread(BonjourConnection connection, int timeout) {
    super(new StringBuilder("Bonjour server connection keep alive thread for ").append(connection.getDevice().getFriendlyName()).toString());
    setDaemon(true);
    setPriority(Thread.MAX_PRIORITY);

    this.connection = connection;
    // A timeout below 1 gives 55000 ms. A timeout from 1 to 9 gives half of it, for example 6
    // gives 3000 ms. Otherwise the period ends 4 s early, for example 30 gives 26000 ms.
    if (timeout < 1)
      period = 55000;
    else if (timeout < 10)
      period = (timeout * 1000) / 2;
    else
      period = (timeout - 4) * 1000;

    LOG.log(Level.FINER,
        new StringBuilder("Use period of ").append(period / 1000).append("sec for keep alive against timeout in ").append(timeout).append(" seconds").toString());
  }

  @Override
  public void run() {
    while (!stop) {

      synchronized (lock) {
        try {
          // An interrupt is ignored and counts as an ordinary wakeup. After giveUp wakes the wait,
          // one more sendKeepAlive runs before the stop flag is checked again.
          lock.wait(period);
        } catch (InterruptedException e) {
        }
      }

      try {
        connection.sendKeepAlive();
      } catch (IOException e) {
        LOG.log(Level.FINEST, "Failed to send OPTIONS to hold session active", e);
        stop = true;
      }
    }

    LOG.log(Level.FINE, new StringBuilder("Stop server thread for ").append(getName()).append(", because Session ends").toString());
  }

  /**
   * Sets the flag and wakes the thread so it does not sleep out the rest of its period.
   */
  public void giveUp() {
    stop = true;

    synchronized (lock) {
      lock.notifyAll();
    }
  }
}
