package org.solbevo.satip.dvb;

/**
 * marker interface for descriptors
 *
 */
public interface IDescriptor {

}
