package org.solbevo.upnp.misc;

import org.w3c.dom.Node;

/**
 * Gives two views of one object, an XML string and a DOM node. Every failure is unchecked.
 */
public interface IXMLDOMAdapter {

    /** Converts the the given object into a DOM XML and the returns
     * the result as a string.
     *
     * @throws RuntimeException On any error.
     */
    String getXML() throws RuntimeException;

    /** Converts the the given object into a DOM object.
     *
     * @throws RuntimeException On any error.
     */
    Node getDOM() throws RuntimeException;
}
