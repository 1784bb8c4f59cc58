package org.solbevo.satip.internal;

import java.io.IOException;

/**
 * Holds the server's session and stream ids. The session stays valid as long as the keep-alive
 * thread started in the constructor keeps running.
 */
class SatIPSession {

	private final String sessionId;

	private final String streamId;

	private final SatIPConnectionKeepaliveThread keepAliveHandler;

	public SatIPSession(final SatIPConnection connection,
			final String sessionId, final String streamId, final int timeout)
			throws IOException {

		this.sessionId = sessionId;
		this.streamId = streamId;

		keepAliveHandler = new SatIPConnectionKeepaliveThread(connection,
				timeout);
		keepAliveHandler.start();
	}

	public String getSessionId() {
		return sessionId;
	}
	
	public String getStreamId() {
		return streamId;
	}

	public boolean isSessionValid() {
		// False once a keep-alive has failed or dispose has stopped the thread.
		return keepAliveHandler.isAlive();
	}

	/**
	 * Call to stop keep alive thread. You should call this method at this
	 * session is not required anymore.
	 */
	public void dispose() {
		keepAliveHandler.giveUp();
	}
}
