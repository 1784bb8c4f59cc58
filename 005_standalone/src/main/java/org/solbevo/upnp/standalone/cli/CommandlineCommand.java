/*
 * Recognises one CLI command and its positional parameters in an argument array. Each constant
 * pairs the exact argument --name with a command class and an ordered list of option patterns.
 * parseCommand tries SCAN, STREAM_URL and STOP in turn and returns the first full match as a
 * CommandConfiguration. Its build method instantiates the class, sets the timeout and passes the
 * captured values to configure.
 */
package org.solbevo.upnp.standalone.cli;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.equinox.app.IApplication;

public class CommandlineCommand extends AbstractCommandlineExpression {

	/**
	 * Result of one match attempt: the arguments left after removing the command and its values,
	 * whether it matched, and the values keyed by option name.
	 */
	public static class CommandConfiguration {

		private final String[] remainingCommandline;
		private final boolean found;
		private final Class<? extends AbstractCLICommand> commandClass;
		private final Map<String, String> commandOptions;

		public CommandConfiguration(final String[] remainingCommandline, final boolean found, final Class<? extends AbstractCLICommand> commandClass, final Map<String, String> commandOptions) {
			this.remainingCommandline = remainingCommandline;
			this.found = found;
			this.commandClass = commandClass;
			// A null option map becomes an empty map, so configure always receives a map.
			this.commandOptions = commandOptions == null ? Collections.emptyMap() : commandOptions;
		}

		public String[] getRemainingCommandline() {
			return remainingCommandline;
		}

		public boolean isFound() {
			return found;
		}

		public AbstractCLICommand build(final long timeoutMilliseconds) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
			// Needs a no-argument constructor; the timeout is set before configure, so configure
			// may already rely on it.
			final AbstractCLICommand command = commandClass.getDeclaredConstructor().newInstance();
			command.setCommandTimout(timeoutMilliseconds);
			command.configure(commandOptions);
			return command;
		}
	}

	/**
	 * Names one positional parameter and the regex its argument must match in full; group 1 of
	 * that match is the stored value.
	 */
	private static class CommandOptionDefinition {

		private final String name;
		private final Pattern pattern;

		public CommandOptionDefinition(final String name, final String pattern) {
			this.name = name;
			// Requires a '(' so that the pattern can supply the group 1 that matchCommand reads;
			// only that character is checked.
			if (!pattern.contains("(")) {
				throw new IllegalArgumentException(new StringBuilder().append("Command option '").append(name).append("' pattern must contain a group definition").toString());
			}
			this.pattern = Pattern.compile(pattern);
		}

		public String getName() {
			return name;
		}

		public Pattern getPattern() {
			return pattern;
		}
	}

	public static final CommandlineCommand SCAN = new CommandlineCommand("--", "scan", CLICommandScan.class);
	/**
	 * The values are positional: the first argument after --streamURL is <URL> and the second is
	 * <UDN>. "(.*)" accepts any text, so only a missing argument fails.
	 */
	public static final CommandlineCommand STREAM_URL = new CommandlineCommand("--", "streamURL", CLICommandStreamUrl.class, new CommandOptionDefinition(CLICommandStreamUrl.PARAMNAME_URL, "(.*)"), new CommandOptionDefinition(CLICommandStreamUrl.PARAMNAME_UDN, "(.*)"));
	public static final CommandlineCommand STOP = new CommandlineCommand("--", "stop", CLICommandStop.class, new CommandOptionDefinition(CLICommandStop.PARAMNAME_UDN, "(.*)"));

	private static final Logger LOG = Logger.getLogger(IApplication.class.getName());

	private final String paramName;
	private final Pattern patternCommand;
	private final Class<? extends AbstractCLICommand> commandClass;
	private final CommandOptionDefinition[] options;

	private CommandlineCommand(final String namePrefix, final String name, final Class<? extends AbstractCLICommand> commandClass, final CommandOptionDefinition... commandOptionPatterns) {
		paramName = name;
		if (commandClass == null) {
			throw new IllegalArgumentException(new StringBuilder().append("command class not given for '").append(name).append("'").toString());
		}
		this.commandClass = commandClass;
		// The name is used unescaped as a regex and must match a whole argument, so "--scan"
		// matches but "--scanner" does not.
		final String regex = new StringBuilder().append(namePrefix != null ? namePrefix : "").append(name).toString();
		patternCommand = Pattern.compile(regex);
		if (commandOptionPatterns == null || commandOptionPatterns.length < 1) {
			options = new CommandOptionDefinition[0];
			return;
		}
		options = new CommandOptionDefinition[commandOptionPatterns.length];
		for (int i = 0; i < commandOptionPatterns.length; i++) {
			options[i] = commandOptionPatterns[i];
		}
	}

	/**
	 * Parse the known commands inside the commandline definition and returns a new {@link CommandConfiguration} instance. So the remote caller can
	 * prepare everything needed and execute his command and can check if anything is left in the returned object.
	 *
	 * Will return <code>null</code> if no expected command was found.
	 *
	 * @param commandline the input params
	 * @return <code>null</code> or a prepared {@link CommandConfiguration} instance
	 */
	public static CommandConfiguration parseCommand(final String[] commandline) {
		// Order matters only when several commands are present: the first in this array that fully
		// matches wins, and a command missing its values falls through to the next.
		final CommandlineCommand[] commands = new CommandlineCommand[] { SCAN, STREAM_URL, STOP };
		for (final CommandlineCommand c : commands) {
			final CommandConfiguration result = c.matchCommand(commandline);
			if (result.isFound()) {
				return result;
			}
		}
		return null;
	}

	public String getComandlineCommandName() {
		return paramName;
	}

	/**
	 * Will match the current command against the given command line arguments. If the expected command is present, all the related options are
	 * parsed (if present) and the found commandline part is removed.
	 *
	 * @param commandline the command line arguments
	 * @return the match result, flagged as found only if the command and all its options matched
	 */
	protected CommandConfiguration matchCommand(final String[] commandline) {
		final List<String> remainingLine = new LinkedList<>();
		int foundAfterCommandIndex = -1;
		boolean found = false;
		final Map<String, String> commandOptions = new HashMap<>();

		// Arguments before the command are kept as leftovers; the scan stops at the first matching
		// argument.
		for (int i = 0; i < commandline.length; i++) {
			final Matcher matcher = patternCommand.matcher(commandline[i]);
			if (matcher.matches()) {
				foundAfterCommandIndex = i + 1;
				found = true;
				break;
			}
			remainingLine.add(commandline[i]);
		}
		if (found) {
			// check options
			for (int j = 0; j < options.length; j++) {
				final int clIndex = foundAfterCommandIndex + j;
				// Too few arguments after the command marks the whole match as not found, and this
				// is logged as SEVERE.
				if (clIndex >= commandline.length) {
					LOG.log(Level.SEVERE, new StringBuilder().append("Missing command option ").append(options[j].getName()).toString());
					found = false;
					break;
				}
				final Matcher matcher = options[j].getPattern().matcher(commandline[clIndex]);
				if (!matcher.matches()) {
					LOG.log(Level.SEVERE, new StringBuilder().append("Invalid command option '").append(commandline[clIndex]).append("' for ").append(options[j].getName()).toString());
					found = false;
					break;
				}
				final String optionValue = matcher.group(1);
				commandOptions.put(options[j].getName(), optionValue);
			}
			if (found) {
				// Arguments after the consumed values are appended, so the leftovers keep their
				// order with the command and its values removed.
				for (int k = foundAfterCommandIndex + options.length; k < commandline.length; k++) {
					remainingLine.add(commandline[k]);
				}
			}
		}
		// On failure the remaining array holds only the arguments before the command, or all of
		// them if none matched; parseCommand ignores it in that case.
		return new CommandConfiguration(remainingLine.toArray(new String[remainingLine.size()]), found, commandClass, commandOptions);
	}
}
