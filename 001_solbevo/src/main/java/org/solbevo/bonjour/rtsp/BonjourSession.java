package org.solbevo.bonjour.rtsp;

import java.io.IOException;

/**
 * Active session from the satip server. Keep alive messages are sent to keep the session active.
 */
class BonjourSession {
	
	/** The session identifier as returned from server */
	private final String sessionId;
	
	/** Send message to satip server to keep the session active */
	private final BonjourConnectionKeepaliveThread keepAliveHandler;

	/**
	 * Creating a session starts its keep-alive thread right away.
	 */
	public BonjourSession( final BonjourConnection connection, final String sessionId, final int timeout ) throws IOException {
		this.sessionId = sessionId;
		keepAliveHandler = new BonjourConnectionKeepaliveThread( connection, timeout );
		keepAliveHandler.start();
	}

	/**
	 * Getter.
	 * @return The session id from satip server
	 */
	public String getSessionId() {
		return sessionId;
	}
	
	/**
	 * Check if this session is still valid.
	 * @return <code>true</code> if session is valid - <code>false</code> otherwise
	 */
	public boolean isSessionValid() {
		// A session is valid only while its keep-alive thread runs. Once that thread has ended,
		// for whatever reason, it stays invalid.
		return keepAliveHandler.isAlive();
	}
	
	/**
	 * Dispose this session (stops keep alive handler)
	 */
	public void dispose() {
		keepAliveHandler.giveUp();
	}

}
