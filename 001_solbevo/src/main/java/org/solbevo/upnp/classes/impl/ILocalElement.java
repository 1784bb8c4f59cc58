package org.solbevo.upnp.classes.impl;

/**
 * <p>
 * Defines an interface that is implemented by all classes that are related to a
 * local InputStream or location on a harddisk.
 * </p>
 *
 */
public interface ILocalElement {
}
