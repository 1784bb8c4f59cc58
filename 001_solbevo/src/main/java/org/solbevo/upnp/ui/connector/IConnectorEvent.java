/*
 * Empty marker type; command executions return collections of its implementations.
 */
package org.solbevo.upnp.ui.connector;

public interface IConnectorEvent {}
