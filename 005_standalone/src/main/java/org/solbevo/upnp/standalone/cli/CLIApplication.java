/*
 * Entry point of the Equinox CLI application: it configures java.util.logging, strips the
 * --timeout option from the arguments, finds one known command among the rest, builds it and runs
 * it. It returns EXIT_OK after execute, -1 when no command matches (after printing usage), and -2
 * when a RuntimeException escapes building or running.
 */
package org.solbevo.upnp.standalone.cli;

import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * CLI application hook
 */
public class CLIApplication
	implements IApplication {

	private static final Logger LOG = Logger.getLogger(IApplication.class.getName());

	@Override
	public Object start(final IApplicationContext context) throws Exception {
		// Loads logging.properties from the class's own package on the classpath;
		// try-with-resources closes the stream.
		try (InputStream loggingConfig = this.getClass().getResourceAsStream("logging.properties")) {
			LogManager.getLogManager().readConfiguration(loggingConfig);
		}
		// The format %5$s%n makes SimpleFormatter print just the message and a line separator.
		System.getProperties().put("java.util.logging.SimpleFormatter.format", "%5$s%n");

		String[] commandlineArgs = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		// The timeout is removed first, so it may appear anywhere in the arguments; without it the
		// default "30" gives 30 * 1000 = 30000 ms at build.
		final CommandlineOption.OptionParsingResult paramOptionTimeout = CommandlineOption.TIMEOUT.parseOption(commandlineArgs);
		commandlineArgs = paramOptionTimeout.getRemainingCommandline();

		final CommandlineCommand.CommandConfiguration commandConfiguration = CommandlineCommand.parseCommand(commandlineArgs);
		if (commandConfiguration == null) {
			LOG.log(Level.SEVERE, "No command detected in command line: " + String.join(" ", (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS)));
			printHelp();
			return -1;
		}
		commandlineArgs = commandConfiguration.getRemainingCommandline();
		if (commandlineArgs.length > 0) {
			LOG.log(Level.WARNING, "Command line contains unknown parameters: " + String.join(", ", commandlineArgs));
		}

		try {
			// An IllegalStateException from valueAsInt, or from a zero timeout inside execute,
			// lands in the catch below. Checked exceptions from build, such as
			// InstantiationException for an invalid URL, propagate out of start.
			final AbstractCLICommand command = commandConfiguration.build(paramOptionTimeout.valueAsInt() * 1000);
			synchronized (this) {
				command.execute();
			}
			return IApplication.EXIT_OK;
		} catch (final RuntimeException e) {
			LOG.log(Level.SEVERE, e.getMessage());
			return -2;
		}
	}

	private void printHelp() {
		final StringBuilder buffer = new StringBuilder();
		buffer.append("\n");
		buffer.append("Usage: cli [<options>] <command> [<command parameters>]\n");
		buffer.append("\n");
		buffer.append("options:\n");
		buffer.append("\t--timeout=<seconds>\n");

		buffer.append("commands:\n");
		buffer.append("\t--scan\t\t\t\tSearch for available devices\n");
		buffer.append("\t--stop <UDN>\t\t\tSend STOP to device\n");
		buffer.append("\t--streamURL <URL> <UDN>\t\tPlay a stream\n");

		buffer.append("\n");
		buffer.append("see https://media-tool.example/doc_cli.html for more details\n");
		LOG.log(Level.INFO, buffer.toString());
	}

	@Override
	public void stop() {
		// nothing to do
	}
}
