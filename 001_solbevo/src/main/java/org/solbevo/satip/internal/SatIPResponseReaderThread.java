package org.solbevo.satip.internal;

import java.net.Socket;

import org.solbevo.upnp.internal.rtsp.AbstractSocketReaderThread;

/**
 * Reader thread for responses of SatIP devices.
 */
class SatIPResponseReaderThread extends AbstractSocketReaderThread {

	/**
	 * Constructor with open socket to read from.
	 * 
	 * @param socket
	 *            socket to read from
	 */
	public SatIPResponseReaderThread(final Socket socket) {
		// Fixed thread name so the reader can be recognised in thread dumps.
		super(socket, "Sat>IP server connection response reader");
	}
}
