/*
 * Finds executables with the which command and force-kills processes by name with killall,
 * returning a fallback path or false instead of throwing.
 */
package org.solbevo.upnp.elp.linux;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.solbevo.upnp.elp.ExternalProcess;

public class Helper {

	public static String findExecutable(final String executableName, final String defaultExecutablePath) {
		if (executableName == null) {
			return defaultExecutablePath;
		}

		final ByteArrayOutputStream os = new ByteArrayOutputStream(32000);
		// Output collected in the buffer is the path; if which prints nothing, as for an unknown
		// name, the default path is returned.
		final ExternalProcess process = new ExternalProcess(new String[] { "which", executableName });
		process.setOutputLogger(os);
		process.setExecutionTimeout(2000);

		try {
			process.execute();
			final String path = os.toString("UTF-8").trim();
			if (path == null || path.length() <= 0) {
				return defaultExecutablePath;
			}
			return path;
		} catch (RuntimeException | UnsupportedEncodingException e) {
			return defaultExecutablePath;
		}
	}

	public static boolean kill(final String processName) {
		try {
			final Process p = Runtime.getRuntime().exec("killall -9 "+processName);
			final int ret = p.waitFor();
			// Exit code zero means killall signalled at least one matching process; any other
			// code, an I/O error or an interruption returns false.
			if (ret == 0) {
				return true;
			}
			return false;
		} catch (final IOException e) {
			return false;
		} catch (final InterruptedException e) {
			return false;
		}
	}
}
