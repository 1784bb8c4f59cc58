/*
 * Subclasses the library's ServiceEventMessageParser without adding or overriding anything, so it
 * behaves exactly like its parent.
 */
package org.solbevo.upnp;

import net.sbbi.upnp.ServiceEventMessageParser;

public class UPnPServiceEventMessageParser extends ServiceEventMessageParser {
}
