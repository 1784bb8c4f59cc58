/*
 * Serves a local file as a URI source that needs no activation. getURI prefixes the absolute path
 * with "local_file/", URL-encodes it, and places it on the embedded HTTP server's address and
 * port. It falls back to a file: URI when the server has no address.
 */
package org.solbevo.upnp.classes.impl;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;

import org.solbevo.upnp.http.server.Server;
import org.solbevo.upnp.misc.IURISource;

class FileURISource implements IURISource {

	private final File file;

	public FileURISource(File file) {
		this.file = file;
	}

	public boolean needsActivation() {
		return false;
	}

	public void activate() throws RuntimeException {
		// nothing to do
	}

	public File getFile() {
		return this.file;
	}

	public URI getURI() throws IllegalStateException {
		return buildStreamableUri(this.file);
	}

	protected static URI buildStreamableUri(File file) {
		try {
			// The whole path is encoded, slashes included, so it forms a single path segment after
			// the host and port.
			final String encoded = URLEncoder.encode(new StringBuilder("local_file/").append(file.getAbsolutePath()).toString(), "UTF-8");

			String address = Server.getServerAddress();
			if (address == null)
				return file.toURI();

			return new URI(new StringBuilder("http://").append(address).append(":").append(Integer.toString(Server.getServerPort())).append("/").append(encoded).toString());

		} catch (Exception ouch) {
			ouch.printStackTrace();
		}

		return null;
	}

}
