package org.solbevo.upnp.ui.connector;

import java.util.Enumeration;

import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.misc.StopOnFirstContentParticipant;

/**
 * Like {@link StopOnFirstContentParticipant} except that it can be parametrized to limit the number of elements that are traversed:
 * <ul>
 * <li>* starting at the given startElement, only a limited element depth is expected at maximum</li>
 * <li>* only a certain absolute number of elements is expected to be traversed</li>
 * <li>* only a certain mount of children is expected to be traversed PER item</li>
 * </ul>
 * The traversal stops as soon as a match is reached or the search is canceled.
 */
class LimitedContentNumberParticipant<MatchType> extends StopOnFirstContentParticipant {
    /**
     * -1 for the overall or children number means no limit. The depth must be at least 1, since
     * LimitedEnumeration rejects less.
     */
    private final int maxInitialDepth;
    private final int maxInitialChildrenNumber;
    private final int maxInitialOverallNumber;
    
    /**
     * Factory which is capable to create enumerators that stop on a match or on cancellation.
     */
    private class LimitedDepthEnumerationFactory implements LimitedEnumeration.EnumerationFactory {
        @Override
        public LimitedEnumeration build(IUPnPContainer root, int maxOverallNumber, int maxDepth, int maxChildrenNumber) {
            // Every enumerator built here, including those for nested containers, stops as soon as
            // there is a match or a cancellation. A hit therefore ends the traversal at every
            // depth.
            return new LimitedEnumeration(this, root, maxOverallNumber, maxDepth, maxChildrenNumber) {
                @Override
                public boolean hasMoreElements() {
                    if (hasMatch()) {
                        return false;
                    }
                    if (isCanceled()) {
                        return false;
                    }
                    return super.hasMoreElements();
                }
            };
        }
    }
    private final LimitedDepthEnumerationFactory factory = new LimitedDepthEnumerationFactory();
    
    /**
     * Initialize this filter.
     * @param startElement starting point for the traversel.
     */
    public LimitedContentNumberParticipant(IUPnPObject startElement, int maxOverallNumber, int maxDepth, int maxChildrenNumber) {
        super(startElement);
        this.maxInitialOverallNumber = maxOverallNumber;
        this.maxInitialDepth = maxDepth;
        this.maxInitialChildrenNumber = maxChildrenNumber;
    }
    
    public IUPnPObject getAffectedElement() {
        return getStartElement();
    }
    
    @Override
    protected Enumeration<IUPnPObject> createContainerEnumeration() {
        // The start element must be a container, or the cast fails. The three limits go unchanged
        // to the root enumerator.
        return factory.build((IUPnPContainer) getStartElement(), maxInitialOverallNumber, maxInitialDepth, maxInitialChildrenNumber);
    }
}
