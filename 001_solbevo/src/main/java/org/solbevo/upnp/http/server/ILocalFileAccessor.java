package org.solbevo.upnp.http.server;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;

/**
 * Interface to access a locale media file.
 */
public interface ILocalFileAccessor {
		
	/**
	 * Name of this accessor
	 */
	public String getAccessorName();
	
    /**
     * Creates an stream adapter object which handles 
     * stream access to the given media.
     * <p>
     * <b>Note: </b> the passed adapter manages a file handle or other connection 
     * to the passed file.  
     * @param request the http request
     * @return the stream adapter or null, if the adapter service is not responsible for the request.
     * @throws HttpException, IOException thrown to report severe problems.
     */
    public AbstractStreamContentAdapter createStreamAdapter(HttpRequest request) throws HttpException, IOException;
    
}
