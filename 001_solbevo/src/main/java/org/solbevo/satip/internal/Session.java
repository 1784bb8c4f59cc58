package org.solbevo.satip.internal;

import java.io.IOException;

/**
 * A {@link Session} represents a streaming session with a SAT>IP server. It
 * keeps alive the session by executing regularly keep-alive handling.
 */
class Session
{
	/** Session id from the server. */
	private final String sessionId;
	/** Internal stream id associated with the data stream. */
	private final String streamId;
	/** Thread which executes regular keep-alive messages to the server. */
	private final SatIPConnectionKeepaliveThread keepAliveHandler;

	/**
	 * Initializes a new session and starts the keep-alive handling.
	 *
	 * @param connection SAT>IPConnection to issue the keep-alive messages.
	 * @param sessionId Session id.
	 * @param streamId Stream id.
	 * @param timeout Session timeout in seconds.
	 * @throws IOException Thrown if the session could not be started.
	 */
	public Session( SatIPConnection connection, String sessionId, String streamId, int timeout ) throws IOException
	{
		this.sessionId = sessionId;
		this.streamId = streamId;
		// Each Session owns one keep-alive thread, started here. dispose() is the only way this
		// class stops it.
		this.keepAliveHandler = new SatIPConnectionKeepaliveThread( connection, timeout );
		this.keepAliveHandler.start();
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public String getStreamId()
	{
		return streamId;
	}

	/**
	 * Checks, if the session is valid. A session is considered to be valid,
	 * if keep alive thread of the session is at work.
	 *
	 * @return True, if the session can be used, or false if the session can no
	 * longer be kept alive.
	 */
	public boolean isSessionValid()
	{
		// Validity only mirrors whether the keep-alive thread is still running. The session
		// reports invalid once that thread has finished.
		return keepAliveHandler.isAlive();
	}

	/**
	 * Stops the keep-alive handling of the current session.
	 */
	public void dispose()
	{
		// The ids stay readable after dispose; only the keep-alive handling is stopped.
		keepAliveHandler.giveUp();
	}
}
