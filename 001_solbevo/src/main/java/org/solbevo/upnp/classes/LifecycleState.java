package org.solbevo.upnp.classes;

/**
 * States of an UPnP object; the declaration order is the order of the life cycle, code compares
 * the ordinals.
 */
public enum LifecycleState {
	NEW, PREPARED, READY, INVALID, DISPOSED
}
