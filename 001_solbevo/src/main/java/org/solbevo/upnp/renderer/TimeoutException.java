/*
 * IOException subtype that signals an operation timed out, built from either a message or a cause.
 */
package org.solbevo.upnp.renderer;

import java.io.IOException;

/**
 * Signals that an operation timed out.
 */
public class TimeoutException extends IOException {

	private static final long serialVersionUID = 7624857255486644384L;

	public TimeoutException(String message) {
		super(message);
	}

	public TimeoutException(Throwable cause) {
		super(cause);
	}
}
