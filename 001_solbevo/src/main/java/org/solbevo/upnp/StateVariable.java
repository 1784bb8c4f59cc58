/*
 * Four fixed state variable names; each constant's name() returns its identifier text exactly,
 * such as "LastChange".
 */
package org.solbevo.upnp;

public enum StateVariable {
	SystemUpdateID,
	TransferIDs,
	ContainerUpdateIDs,
	LastChange
}
