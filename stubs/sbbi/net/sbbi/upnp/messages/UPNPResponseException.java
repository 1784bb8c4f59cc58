/*
 * Stand-in for the SBBI UPnP library class net.sbbi.upnp.messages.UPNPResponseException, written
 * from this project's callers (only the members they use).
 */
package net.sbbi.upnp.messages;

/**
 * A UPnP error answered to an action (SOAP fault with UPnPError detail).
 */
public class UPNPResponseException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int detailErrorCode;

	/**
	 * @param detailErrorCode the UPnPError errorCode, e.g. 701
	 * @param detailErrorDescription the UPnPError errorDescription, may be <code>null</code>
	 */
	public UPNPResponseException(int detailErrorCode, String detailErrorDescription) {
		super("UPnP error " + detailErrorCode + ": " + detailErrorDescription);
		this.detailErrorCode = detailErrorCode;
	}

	public int getDetailErrorCode() {
		return detailErrorCode;
	}
}
