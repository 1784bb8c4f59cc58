/*
 * Wraps an already known URI as a source that needs no activation: activate does nothing, and
 * getURI returns the URI given at construction.
 */
package org.solbevo.upnp.classes.impl;

import java.net.URI;

import org.solbevo.upnp.misc.IURISource;

final class RemoteURISource implements IURISource {

	private final URI uri;

	public RemoteURISource(URI uri) {
		this.uri = uri;
	}

	@Override
	public boolean needsActivation() {
		return false;
	}

	@Override
	public void activate() throws RuntimeException {
	}

	@Override
	public URI getURI() throws IllegalStateException {
		return this.uri;
	}
}
