package org.solbevo.upnp.ui.connector;

import java.util.Comparator;
import java.util.Enumeration;

import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.classes.IUPnPItem;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.misc.IterableList;

/**
 * Enumeration implementation which limits the number of elements to be traversed by 
 * <ul>
 * <li>* starting at a given root: only a limited element depth is expected at maximum (children, children of children,...)</li>
 * <li>* only a certain absolute number of elements is expected to be traversed</li>
 * <li>* only a certain mount of children is expected to be traversed PER item</li>
 * </ul>
 */
class LimitedEnumeration implements Enumeration<IUPnPObject> {
    /**
     * This sorter will sort all IUPnPItems in the beginning and the containers later.
     */
    protected static class ObjectsFirstSorter implements Comparator<IUPnPObject> {
        @Override
        public int compare(IUPnPObject o1, IUPnPObject o2) {
            // Items sort before containers and all other pairs are equal, so a container's direct
            // items are returned before any descent.
            if ((o1 instanceof IUPnPItem) && (o2 instanceof IUPnPContainer)) {
                return -1;
            } else if ((o2 instanceof IUPnPItem) && (o1 instanceof IUPnPContainer)) {
                return +1;
            } else {
                return 0;
            }
        }
    }
    
    /**
     * Implement this interface to instantiate new limited enumerations.
     */
    public interface EnumerationFactory {
        LimitedEnumeration build(IUPnPContainer root, int maxOverallNumber, int maxDepth, int maxChildrenNumber);
    }
    private IterableList<IUPnPObject> children = null;
    private int currentIndex = 0;
    private final int maxChildrenNumber;
    private final IUPnPContainer parent;
    private LimitedEnumeration childEnumerator = null;
    private final int maxDepth;
    private final EnumerationFactory factory;
    private final int maxOverallNumber;
    /**
     * Elements returned through this enumerator, including the root and those delegated to child
     * enumerators. Each nested enumerator keeps its own count.
     */
    private int count = 0;
    
    /**
     * Construct a Depth enumerator with the given root element. Depth 1 means that sub-containers are not descended into.
     * @param parent the start container
     * @param maxOverallNumber
     * @param maxDepth how many levels of sub-directories will be traversed at max. Must be >= 1
     * @param maxChildrenNumber
     */
    public LimitedEnumeration(EnumerationFactory factory, IUPnPContainer parent, int maxOverallNumber, int maxDepth, int maxChildrenNumber)
            throws IllegalArgumentException {
        super();
        if (maxDepth < 1) {
            throw new IllegalArgumentException("maxDepth must be >= 1");
        }
        this.maxOverallNumber = maxOverallNumber;
        this.maxDepth = maxDepth;
        this.maxChildrenNumber = maxChildrenNumber;
        this.parent = parent;
        this.factory = factory;
    }
    
    @Override
    public boolean hasMoreElements() {
        // Before the first call, the root itself is still pending.
        if (children == null) {
            return true;
        }
        if (childEnumerator != null) {
            if (childEnumerator.hasMoreElements()) {
                return true;
            }
            childEnumerator = null;
        }
        // Stops at the end of the children, after maxChildrenNumber children of this container, or
        // after maxOverallNumber returned elements. -1 disables either limit.
        if ((currentIndex) < children.size()) {
            //if we have not yet reached the custom children number limit continue
            if (((maxChildrenNumber == -1) || (currentIndex < maxChildrenNumber))
                    && ((maxOverallNumber == -1) || (count < maxOverallNumber))) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public IUPnPObject nextElement() {
        if (!hasMoreElements()) {
            // Returns null instead of throwing once exhausted.
            return null;
        }
        this.count++;
        // The first call loads and sorts the children and returns the parent container itself, so
        // the root is always the first element.
        if (children == null) {
            Comparator<IUPnPObject> comparator = new ObjectsFirstSorter();
            children = parent.getAllChilds(null).sort(comparator);
            return parent;
        }
        if (childEnumerator != null) {
            return childEnumerator.nextElement();
        }
        // The finally block advances the index even when delegating, so a sub-container uses one
        // child slot. With maxDepth 1 a container is returned as itself and not descended into.
        // E.g. maxDepth 2 yields the root, its items, then each sub-container followed by its own
        // children.
        try {
            IUPnPObject element = children.get(currentIndex);
            if (element instanceof IUPnPContainer) {
                if (maxDepth > 1) {
                    int remaining = (maxOverallNumber == -1) ? -1 : (maxOverallNumber - count + 1);
                    childEnumerator = factory.build((IUPnPContainer) element, remaining, maxDepth - 1, maxChildrenNumber);
                    return childEnumerator.nextElement();
                }
            }
            return element;
        } finally {
            currentIndex++;
        }
    }
}
