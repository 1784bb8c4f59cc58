package org.solbevo.upnp.renderer;

/**
 * Exception whose message is meant to be shown to the user as an error
 * message. The message provided should be text suitable to display to the
 * user without any alterations.
 *
 */
public class MessageException extends RuntimeException {
	private static final long serialVersionUID = -8486453733544656273L;

	/**
	 * The exception is unchecked, so it can pass through playItem and through command execute
	 * methods.
	 */
	public MessageException(final String message) {
		super(message);
	}
}
