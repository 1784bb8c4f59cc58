package org.solbevo.bonjour.rtsp;

import java.net.Socket;

import org.solbevo.upnp.internal.rtsp.AbstractSocketReaderThread;

/**
 * Thread to read responses from stream of pending request
 */
public class BonjourResponseReaderThread extends AbstractSocketReaderThread {

	/**
	 * Constructor.
	 */
	public BonjourResponseReaderThread( final Socket socket ) {
		// Only sets the thread name. Reading the socket is left entirely to the base class.
		super( socket, 
			   "Bonjour server connection response reader" );
	}

}
