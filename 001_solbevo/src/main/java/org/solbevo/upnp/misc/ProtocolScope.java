/*
 * The two scopes a protocol may apply to: server or local.
 */
package org.solbevo.upnp.misc;

public enum ProtocolScope {
	SERVER, LOCAL
};
