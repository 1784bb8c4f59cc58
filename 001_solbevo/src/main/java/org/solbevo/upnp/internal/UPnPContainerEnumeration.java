package org.solbevo.upnp.internal;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.classes.LifecycleState;
import org.solbevo.upnp.misc.IterableList;

/** Linear enumeration over all objects of a container and its sub containers.
 */
public final class UPnPContainerEnumeration implements Enumeration<IUPnPObject>{

    /*
     * IMPLEMENTATION INDEX
     *
     * - fields
     * - interface Enumeration
     * - public methods
     */

    /*****************************************
     * FIELDS
     *****************************************/

    private int currentIndex = 0;

    /** null if the given root container of this enumeration couldn't be synced.
     */
    private final IterableList<IUPnPObject> children;

    /** null if no sub enumeration.
     */
    private UPnPContainerEnumeration childEnumerator = null;

    /**
     * True only when a non-null root reported READY at construction. Only skipToElement checks it;
     * hasMoreElements walks the children regardless.
     */
    private final boolean valid;

    /*****************************************
     * I n t e r f a c e  E n u m e r a t i o n
     *****************************************/

    /** {@inheritDoc}
     * @see java.util.Enumeration#hasMoreElements()
     */
    public boolean hasMoreElements() {
        // A null root gives an enumeration that is empty from the start.
        if (children == null){
            return false;
        }
        // Depth first: a pending sub enumeration is drained before the next sibling at this level.
        // Once it is exhausted it is dropped, so the index at this level takes over again.
        if (childEnumerator != null){
            if (childEnumerator.hasMoreElements()) {
                return true;
            }
            //reached end of last childEnumerator
            childEnumerator = null;
        }
        if (currentIndex
            < children.size()){
            return true;
        }
        return false;
    }

    /** {@inheritDoc}
     * @see java.util.Enumeration#nextElement()
     */
    public IUPnPObject nextElement() {
        // At the end this returns null rather than throwing NoSuchElementException.
        if (!hasMoreElements()){
            return null;
        }
        if (childEnumerator != null){
            return childEnumerator.nextElement();
        }

        try{
            IUPnPObject element = children.get(currentIndex);
            // A container is returned itself first, and its contents follow through
            // childEnumerator on later calls.
            if (element instanceof IUPnPContainer){
                try {
                    // If the sub enumeration cannot be built, the container is still returned but
                    // its contents are skipped.
                    childEnumerator = new UPnPContainerEnumeration((IUPnPContainer)element);
                } catch (RemoteException ex) {
                    // create no sub enumerator
                }
            }
            return element;
        } finally {
            // The index advances even when get throws, so that element is not retried.
            ++currentIndex;
        }
    }

    /*****************************************
     * P u b l i c  m e t h o d s
     *****************************************/

    public UPnPContainerEnumeration(IUPnPContainer root) throws RemoteException{
        if (root == null){
            this.children = null;
            this.valid = false;
        } else {
            // A RemoteException from either call leaves the constructor, and no enumeration is
            // created.
            this.children = root.getAllChilds(null);
            this.valid = root.getLifecycleState() == LifecycleState.READY;
        }
    }

    /** Returns true if this object is can be browsed, i.e.
     * a container is able to
     * provide child elements based on some data (from a sync operation).
     *
     * @see #skipToElement(String[])
     * @see #skipToElement(List)
     * @return true when at least the root container can be browsed,
     *         false if this enumeration will be empty.
     */
    public boolean isValid(){
        return this.valid;
    }


    /** Tries to skip to the element specified by the path. The
     * sequence of id's describes the wanted object in the hierachy
     * of this object.<p>
     *
     * @return false if the object could not be found. When the result is false,
     * the state of the enumeration is undefined!
     *
     * @see #skipToElement(List)
     * @see #isValid()
     */
    public boolean skipToElement(String... path){
        if (!isValid()){
            return false;
        }
        if (children == null){
            return false;
        }
        if (path == null){
            return false;
        }
        if (path.length < 1){
            return false;
        }
        return skipToElement(Arrays.asList(path));
    }

    /** Tries to skip to the element specified by the path. The
     * sequence of id's describes the wanted object in the hierachy
     * of this object.<p>
     *
     * This method is used by the other skipToElement methods. There performance isn't very well
     * because they convert the given IDs to another list on every invocation (by using {@link java.util.Arrays#asList(Object[])}).,
     * therefore this class gives you access to this method to avoid this conversation and pass a already created list
     * to imrpove the performance.
     *
     * @return false if the object could not be found. When the result is false,
     * the state of the enumeration is undefined!
     *
     * @see #skipToElement(String[])
     */
    public boolean skipToElement(List<String> path){
        // The path must be non-null, and children must be non-null; only the varargs overload
        // checks these. The path holds ids from this level downward.
        if (path.size() < 1){
            return false;
        }
        String first = path.get(0);
        IUPnPObject child;
        for (int i=0;i<children.size();++i){
            child = children.get(i);
            // Only the first child with a matching id is tried. If the rest of the path fails
            // below it, later siblings with the same id are not searched.
            if (child.getId().getValue().equals(first)){
                //found candidate, top most element reached
                if (path.size() == 1){
                    // Example: path ["a"], with "a" at index 2, sets currentIndex to 2, so the
                    // next nextElement returns that child itself.
                    this.childEnumerator = null;
                    currentIndex = i;
                    return true;
                }
                if (child instanceof IUPnPContainer){
                    try {
                        UPnPContainerEnumeration ce = new UPnPContainerEnumeration((IUPnPContainer)child);
                        List<String> shorterList = path.subList(1,path.size());
                        if (ce.skipToElement(shorterList)){
                            // For a deeper path the next elements come from ce, which is already
                            // positioned at the matched descendant.
                            this.childEnumerator = ce;
                            currentIndex = i;
                            return true;
                        } else {
                            return false;
                        }
                    } catch (RemoteException ex) {
                        return false;
                    }
                }
                return false;
            }
        }
        // Every false result leaves this enumeration's fields as they were.
        return false;
    }


}
