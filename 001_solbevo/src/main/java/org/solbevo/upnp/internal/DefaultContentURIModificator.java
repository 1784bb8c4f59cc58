/*
 * Collects optional changes to a content URI (a replacement scheme, a replacement fragment and a
 * mimetype query parameter) and applies them on demand in buildModifiedURI. The original URI,
 * scope and protocol are fixed at construction. The three overrides start as null, and the setters
 * for scheme and fragment turn empty input into null, so null means "keep the original". getScheme
 * and getFragment report the effective value, falling back to the original URI's part when no
 * override is set.
 */
package org.solbevo.upnp.internal;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.solbevo.upnp.ProtocolDefinition;
import org.solbevo.upnp.http.server.LocalUtil;
import org.solbevo.upnp.http.server.QueryParameter;
import org.solbevo.upnp.misc.ProtocolScope;
import org.solbevo.upnp.profile.IContentURIModificator;

public class DefaultContentURIModificator implements IContentURIModificator {
    private final URI uriOriginal;
    private final ProtocolScope scope;
    private final ProtocolDefinition protocol;

    private String scheme = null;
    private String mimetype = null;
    private String fragment = null;

    public DefaultContentURIModificator(final URI uriOriginal,
            final ProtocolScope scope, final ProtocolDefinition protocol)
            throws IllegalArgumentException {
        this.uriOriginal = uriOriginal;
        this.scope = scope;
        this.protocol = protocol;
    }

    ////////////////////////////////////////////////////////////////////////
    // IContentURIModificator implementation
    ////////////////////////////////////////////////////////////////////////

    @Override
    public ProtocolDefinition getURIProtocol() {
        return protocol;
    }

    @Override
    public URI getOriginalURI() {
        return uriOriginal;
    }

    @Override
    public ProtocolScope getScope() {
        return scope;
    }

    @Override
    public String getQueryParameterMimetype() {
        return mimetype;
    }

    @Override
    public void setQueryParameterMimetype(final String mimetype) {
        // Null or empty input is ignored, so once a mimetype is set it can be replaced but not
        // cleared.
        if (mimetype == null || mimetype.length() < 1) {
            return;
        }
        this.mimetype = mimetype;
    }

    @Override
    public void replaceURIScheme(String scheme) {
        // An empty scheme is stored as null, which makes getScheme and buildModifiedURI fall back
        // to the original URI's scheme.
        if (scheme != null && scheme.isEmpty()) {
            scheme = null;
        }
        this.scheme = scheme;
    }

    @Override
    public String getScheme() {
        if (scheme != null && !scheme.isEmpty()) {
            return scheme;
        }
        return uriOriginal.getScheme();
    }

    @Override
    public String getFragment() {
        if (fragment != null && !fragment.isEmpty()) {
            return fragment;
        }
        return uriOriginal.getFragment();
    }

    @Override
    public void replaceFragment(String fragment) {
        // As with the scheme, an empty fragment is stored as null, so the original fragment
        // applies again.
        if (fragment != null && fragment.isEmpty()) {
            fragment = null;
        }
        this.fragment = fragment;
    }

    @Override
    public URI buildModifiedURI() throws RuntimeException {
        // With no override set, the original URI instance itself is returned and LocalUtil is not
        // called.
        if (fragment == null && mimetype == null && scheme == null) {
            return uriOriginal;
        }

        URI uriTmp = uriOriginal;
        if (scheme != null) {
            try {
                uriTmp = new URI(scheme, uriTmp.getUserInfo(),
                        uriTmp.getHost(), uriTmp.getPort(), uriTmp.getPath(),
                        uriTmp.getQuery(), uriTmp.getFragment());
            } catch (final URISyntaxException e) {
                // should not happen but if it may happen you want to know
                throw new RuntimeException(e);
            }
        }

        final List<QueryParameter> queryParameters = new ArrayList<>();
        if (mimetype != null) {
            queryParameters.add(new QueryParameter("mimetype", mimetype));
        }
        // The fragment field is passed as is, so it is null when only the scheme or mimetype was
        // changed; the parameter array is empty when no mimetype was set.
        final URI uriModified = LocalUtil.buildAccessURI(uriTmp, fragment,
                queryParameters
                        .toArray(new QueryParameter[queryParameters.size()]));

        return uriModified;
    }
}
