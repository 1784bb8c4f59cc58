package org.solbevo.upnp.http.server;

/**
 * A key (and optional value) of the self devised query of local access URIs.
 */
public class QueryParameter {

	private final String key;

	private final String value;

	public QueryParameter(String key) {
		this(key, null);
	}

	public QueryParameter(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	/** @return the value or null, if the parameter has none */
	public String getValue() {
		return value;
	}
}
