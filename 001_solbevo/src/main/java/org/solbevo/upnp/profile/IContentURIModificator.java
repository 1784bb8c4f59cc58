package org.solbevo.upnp.profile;

import java.net.URI;

import org.solbevo.upnp.ProtocolDefinition;
import org.solbevo.upnp.misc.ProtocolScope;

/**
 * Device profiles may implement this interface to provide URI modifications
 * to devices. This is usually needed if the URI has no file ending but
 * the device requires a file ending for indentifying the content.
 */
public interface IContentURIModificator {


	/**
	 * 
	 * @return the scope of the protocol used in the URI.
	 */
	ProtocolScope getScope();


	/**
	 * 
	 * @return the protocol to use in the URI.
	 */
	ProtocolDefinition getURIProtocol();


	/**
	 * 
	 * @return the original, unmodified URI.
	 */
	URI getOriginalURI();


	/**
	 * Builds the new URI.
	 * 
	 * @return the modified URI.
	 * 
	 * @throws RuntimeException any error during generation (e.g. syntax criteria
	 *         not fulfilled)
	 */
	URI buildModifiedURI() 
			throws RuntimeException;


	/**
	 * Sets the mime type query parameter of the URI.
	 * 
	 * @param profileMimeType the mime type for the query.
	 */
	void setQueryParameterMimetype(final String profileMimeType);


	/**
	 * 
	 * @return the mime type query parameter of the URI.
	 */
	String getQueryParameterMimetype();


	/**
	 * Replaces the fragment of the URI.
	 * 
	 * @param newFragment the new fragment.
	 */
	void replaceFragment(final String newFragment);
	
	
	/**
	 * Replaces the scheme of the URI.
	 * 
	 * @param newScheme the new scheme to use. Must at least leave the URI in
	 *                  a syntactically valid state.
	 */
	void replaceURIScheme(final String newScheme);
	
	
	/**
	 * 
	 * @return the scheme which will be applied for the URI once the modification
	 *         is completed.
	 */
	String getScheme();
	
	
	/**
	 * 
	 * @return the fragment which will be applied for the URI once the modification
	 *         is completed.
	 */
	String getFragment();
}
