/*
 * Helper for regex builders: escape doubles backslashes and rewrites spaces as \s.
 */
package org.solbevo.upnp.standalone.cli;

public abstract class AbstractCommandlineExpression {

	protected String escape(String input) {
		String result = input;
		result = result.replace("\\", "\\\\");
		result = result.replace(" ", "\\s");
		return result;
	}
}
