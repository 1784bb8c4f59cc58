package org.solbevo.upnp.elp;

/**
 * Any users of the {@link ExternalProcess} class can implement this interface to be notified up on the termination of the controlled process.
 */
public interface IExternalProcessListener {
	/**
	 * This method is called after the external process has been executed.
	 * 
	 * @param exitCode The exit code as provide by the external process
	 */
	public void notifyExit(int exitCode);
}
