/*
 * Adapts a collection to the Enumeration interface through the iterator taken at construction, so
 * nextElement fails exactly as Iterator.next does once it is exhausted.
 */
package org.solbevo.upnp.misc;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

public class CollectionEnumeration<E> implements Enumeration<E> {        

    private final Iterator<E> elements;
    
    public CollectionEnumeration(Collection<E> elements){
        this.elements = elements.iterator();
    }
    
    
    public boolean hasMoreElements() {
        return this.elements.hasNext();
    }

    
    public E nextElement() {
        return this.elements.next();
    }

}
