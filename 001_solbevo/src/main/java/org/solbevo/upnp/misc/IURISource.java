package org.solbevo.upnp.misc;

import java.net.URI;

public interface IURISource {


    /**
     * Throws IllegalStateException when no URI can be given. Where needsActivation returns true,
     * the URI may only be usable after activate has succeeded.
     */
    URI getURI()
        throws IllegalStateException;


    /** For most implementations this method does nothing, because the
     * need of activating something depends on the provided url.
     * But when a upnp:url, for example, is delivered this url can be invalid
     * at the time of reading and therefore a playlist activation could be neccessary.
     * There is no definition of the playlist interface in UPnP.
     *
     * @throws RuntimeException when the activation wasn't successful
     */
    void activate() throws RuntimeException;
    

    /**
     * 
     * @return true if the implementation really needs the activation.
     */
    boolean needsActivation();
}
