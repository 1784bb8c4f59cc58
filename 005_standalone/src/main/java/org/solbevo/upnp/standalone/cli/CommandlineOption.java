/*
 * Finds one named option of the form prefix, name, separator, value in an argument array and
 * extracts its value. The constructor builds a regex with exactly one capture group around the
 * value pattern. parseOption removes the first matching argument and returns its value, or the
 * default when the option is absent, and OptionParsingResult converts that value to int.
 */
package org.solbevo.upnp.standalone.cli;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandlineOption extends AbstractCommandlineExpression {

	public static class OptionParsingResult {

		private final String[] remainingCommandline;
		private final CommandlineOption parameter;
		private final boolean found;
		private final String value;

		public OptionParsingResult(final String[] remainingCommandline, final CommandlineOption parameter, final boolean found, final String value) {
			this.remainingCommandline = remainingCommandline;
			this.parameter = parameter;
			this.found = found;
			this.value = value;
		}

		public String[] getRemainingCommandline() {
			return remainingCommandline;
		}

		public String getValue() {
			return value;
		}

		public boolean isFound() {
			return found;
		}

		/**
		 * Examples: "45" gives 45, while an empty or null value, or digits beyond int range such
		 * as "99999999999", throw IllegalStateException naming the option.
		 */
		public int valueAsInt() {
			if (value == null || value.isEmpty()) {
				throw new IllegalStateException(new StringBuilder().append("'").append(parameter.getComandlineOptionName()).append("' has no value").toString());
			}
			try {
				return Integer.parseInt(value);
			} catch (final Exception ex) {
				throw new IllegalStateException(new StringBuilder().append("Cannot parse value for '").append(parameter.getComandlineOptionName()).append("': ").append(value).toString(), ex);
			}
		}
	}

	/**
	 * Builds the regex --timeout=([0-9]+). An argument such as --timeout=abc does not match, so it
	 * stays among the leftovers and the default 30 is used.
	 */
	public static final CommandlineOption TIMEOUT = new CommandlineOption("--", "timeout", "=", "[0-9]+", "30");

	private final String optionName;
	private final Pattern pattern;
	private final String defaultValue;

	private CommandlineOption(final String namePrefix, final String name, final String separator, final String patternValue, final String defaultValue) {
		// Without a value pattern the capture group is empty, so the separator and the default
		// must then be absent.
		if (patternValue == null || patternValue.isEmpty()) {
			if (separator != null) {
				throw new IllegalArgumentException("Without value, also the 'separator' must be null");
			}
			if (defaultValue != null) {
				throw new IllegalArgumentException("Without value, also the 'default value' must be null");
			}
		}
		// Parentheses are banned in these parts so that the group added below is group 1.
		checkIllegalGrouping(namePrefix);
		checkIllegalGrouping(name);
		checkIllegalGrouping(patternValue);

		optionName = name;
		this.defaultValue = defaultValue;
		// The separator goes through escape, which only doubles backslashes and turns spaces into
		// \s.
		final String regex = new StringBuilder().append(namePrefix != null ? namePrefix : "").append(name).append(separator != null ? escape(separator) : "").append("(").append(patternValue != null ? patternValue : "").append(")").toString();
		pattern = Pattern.compile(regex);
	}

	private void checkIllegalGrouping(final String input) {
		if (input == null) {
			return;
		}
		if (!input.contains("(") && !input.contains(")")) {
			return;
		}
		throw new IllegalArgumentException("Regular expression grouping ('(' | ')' ) is not allowed");
	}

	public String getComandlineOptionName() {
		return optionName;
	}

	/**
	 * The given commandline is searched for the command line option expression.
	 *
	 * @param commandline the command line arguments
	 * @return the parsing result with the option value (or the default value) and the remaining arguments
	 */
	public OptionParsingResult parseOption(final String[] commandline) {
		final List<String> remainingLine = new LinkedList<>();
		String resultValue = defaultValue;
		// Only the first matching argument is consumed; a repeated option later on stays in the
		// remaining array.
		for (int i = 0; i < commandline.length; i++) {
			final Matcher matcher = pattern.matcher(commandline[i]);
			if (matcher.matches()) {
				resultValue = matcher.group(1);
				final String[] rest = Arrays.copyOfRange(commandline, i + 1, commandline.length);
				remainingLine.addAll(Arrays.asList(rest));

				return new OptionParsingResult(remainingLine.toArray(new String[remainingLine.size()]), this, true, resultValue);
			}
			remainingLine.add(commandline[i]);
		}
		// When the option is not found, the caller's own array is returned with found false and
		// the default value.
		return new OptionParsingResult(commandline, this, false, resultValue);
	}
}
