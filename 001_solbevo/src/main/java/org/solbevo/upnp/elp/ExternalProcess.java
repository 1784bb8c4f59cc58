package org.solbevo.upnp.elp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * External process controller, build typically by a method call chain.
 * <p>
 * Based on {@link ProcessBuilder}, focus on defined environment for the external process, capture output and manage timeout durability.
 * <p>
 * The approach is that the caller creates an instance, configures it, and executes:
 * 
 * <pre>
 * new ExternalProcess(&quot;program&quot;,&quot;arg1&quot;,&quot;arg2&quot;) 
 *  .setExecutionTimeout(500)
 *  .setOutputLogger(logger)
 *  .execute();
 * </pre>
 * 
 * Take a reference to the object instance in case the process should be controlled by the client code.
 */
public class ExternalProcess {
	private static final Logger LOG = Logger.getLogger(ExternalProcess.class.getName());
	/**
	 * Each call to execute starts a new process from this builder.
	 */
	private final ProcessBuilder builder;

	/**
	 * Listen after the output and copy them into the given stream or the logger
	 */
	private static class LoggerThread extends Thread {
		private final InputStream is;
		private final OutputStream os;

		public LoggerThread(String name, InputStream is, OutputStream os) {
			super(new StringBuilder("Input stream logger for ").append(name).toString());
			this.setDaemon(true);
			this.setPriority(MIN_PRIORITY);
			this.is = is;
			this.os = os;
		}

		/*
		 * (non-Javadoc)
		 * The thread which is started for logging.
		 * 
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			BufferedReader input = null;
			try {
				input = new BufferedReader(new InputStreamReader(this.is));
				String line;
				// Reading to end of stream drains the merged output. This keeps the process from
				// blocking on a full pipe.
				while ((line = input.readLine()) != null) {
					if (this.os != null) {
						// Line separators are dropped and the platform default charset is used.
						// The stream is neither flushed nor closed here.
						os.write(line.getBytes());
					}
					else {
						LOG.log(Level.FINE, line);
					}
				}
			}
			catch (IOException e) {
			}
			finally {
				try {
					input.close();
				}
				catch (IOException ex) {
				}
			}
		}
	}

	/**
	 * Controls the maximum execution per allowed time of a external program that is started within a new thread.
	 */
	private static class TimeoutThread extends Thread {
		private final Process process;
		private final long timeout;

		public TimeoutThread(String name, Process process, long timeout) {
			super(name);
			this.setDaemon(true);
			this.setPriority(MIN_PRIORITY);
			this.process = process;
			this.timeout = timeout;
		}

		/*
		 * (non-Javadoc)
		 * Waits for the timeout and then kills the process if it is still alive.
		 * 
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			try {
				synchronized (this) {
					// Nothing in this class notifies this monitor, so the thread waits the full
					// timeout even after the process has exited. As a daemon it does not keep the
					// JVM alive.
					this.wait(timeout);
				}
				// Checked after waiting, so a process that has already ended is left alone.
				if (process.isAlive()) {
					process.destroyForcibly();
				}

			}
			catch (InterruptedException e) {
				LOG.log(Level.WARNING, new StringBuilder("Termination of '").append(getName()).append("' failed").toString(), e);
			}
		}
	}

	/**
	 * A non-static inner class because it calls the enclosing waitForExit, which reads this
	 * instance's timeout.
	 */
	private class WaitForEndThread extends Thread {
		private final String name;
		private final Process process;
		private final IExternalProcessListener callback;

		public WaitForEndThread(String name, IExternalProcessListener callback, Process process) {
			super(new StringBuilder("Input stream logger for ").append(name).toString());
			this.setDaemon(true);
			this.setPriority(MIN_PRIORITY);
			this.name = name;
			this.callback = callback;
			this.process = process;
		}

		/*
		 * (non-Javadoc)
		 * Waits for the process to end and notifies the listener with its exit code.
		 * 
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			// The listener receives -1 when the wait is interrupted.
			int exitCode = -1;
			try {
				exitCode = waitForExit(name, process);
			}
			catch (InterruptedException ex) {
				LOG.log(Level.WARNING, new StringBuilder("Process controlled by '").append(getName()).append("' failed").toString(), ex);
			}
			// The callback runs on this daemon thread, not on the thread that called execute.
			callback.notifyExit(exitCode);
		}
	}

	private OutputStream externalOutputLogger = null;

	/**
	 * -1 means no timeout. setExecutionTimeout accepts only values of 1 or more.
	 */
	private long timeout = -1;

	/**
	 * Constructor.
	 * <p>
	 * Provide the command name as first argument, followed by all arguments you want to provide for this exact process.
	 * 
	 * @param commandline
	 *            At least the command name, further any possible argument.
	 * @throws IllegalArgumentException
	 *             Not a single command is given to be executed.
	 */
	public ExternalProcess(String... commandline) throws IllegalArgumentException {
		if (commandline == null || commandline.length < 1) {
			throw new IllegalArgumentException("command line required");
		}
		this.builder = new ProcessBuilder(commandline);
		// stderr is merged into stdout so a single logger thread captures both.
		builder.redirectErrorStream(true);
	}

	/**
	 * Defines where the outputs to stderr and stdout should be set.
	 * 
	 * @param os
	 *            The stream to copy to, may be {@code null} to log the output at fine level.
	 * @return The current instance for chaining purposes.
	 */
	public ExternalProcess setOutputLogger(OutputStream os) {
		this.externalOutputLogger = os;
		return this;
	}

	/**
	 * Sets the timeout for execution.
	 * If not set, then the process will be executed endless.
	 * <p>
	 * Time counting during waiting for the process to finish.
	 * 
	 * @param maxTime
	 *            Timeout after given milli seconds.
	 * @return The instance of the configuration object (for chaining of calls).
	 * @throws IllegalArgumentException
	 *             The timeout is negative or zero.
	 */
	public ExternalProcess setExecutionTimeout(long maxTime) throws IllegalArgumentException {
		if (maxTime < 1)
			throw new IllegalArgumentException("minimum 1");
		this.timeout = maxTime;
		return this;
	}

	/**
	 * We have our logging for the given process.
	 * Now we just wait, until either the process has finished its execution or the thread will be timed out.
	 * 
	 * @return The exit code of the process.
	 */
	int waitForExit(String name, Process process) throws InterruptedException {
		// The timeout counts from here, after start. For example, with setExecutionTimeout(500) a
		// process still alive 500 ms after this call is destroyed.
		if (timeout > 0) {
			TimeoutThread maxTimeThread = new TimeoutThread(name, process, timeout);
			maxTimeThread.start();
		}
		return process.waitFor();
	}

	/**
	 * Launch the configured external process.
	 * 
	 * @throws RuntimeException
	 *             The process could not be executed, because either the command was not found or the provided settings were not valid.
	 */
	public void execute() throws RuntimeException {
		execute(null);
	}

	/**
	 * Launch the configured external process.
	 * <p>
	 * If no listener is provided, then the current execution will just wait for the termination of the process.
	 * If a listener is set, then a new thread will be started to wait for the end.
	 * 
	 * @throws RuntimeException
	 *             The process could not be executed, because either the command was not found or the provided settings were not valid.
	 */
	public void execute(IExternalProcessListener callback) throws RuntimeException {
		try {
			String name = builder.command().get(0);
			// Copied here so the logger thread keeps the stream configured at launch time.
			OutputStream os = externalOutputLogger;
			Process process = builder.start();
			LoggerThread outputLogger = new LoggerThread(name, process.getInputStream(), os);
			// Started before waiting, so output is drained while the process runs.
			outputLogger.start();
			if (callback == null) {
				// In the blocking path the exit code is discarded.
				waitForExit(name, process);
				// The caller reads the captured output next, so it must all be copied by now.
				outputLogger.join();
			}
			else {
				WaitForEndThread callbackHandler = new WaitForEndThread(name, callback, process);
				callbackHandler.start();
			}

		}
		catch (IOException | InterruptedException ex) {
			// A start failure, such as a command not found, or an interrupted wait is rethrown
			// unchecked.
			throw new RuntimeException(ex);
		}
	}
}
