package org.solbevo.upnp.misc;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.Enumeration;

import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.classes.IUPnPItem;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.internal.UPnPContainerEnumeration;

/**
 * {@link IProgressParticipant}that stops recursion if at least one desired 
 * content has been found. Default is to continue recursion until the end of
 * hierarchy is reached.
 */
public class StopOnFirstContentParticipant implements IProgressParticipant<IUPnPObject, ProgressStepResult > {
	
	/** indicates that we have one matching content  */
	private boolean hasMatch = false;
	
	/** indicates recursion cancellation request  */
	private boolean canceled = false;
	
	/** the start element of a recursive scan  */
	private final IUPnPObject startElement;

	/**
	 * Constructs a participant to scan the specified start element
	 * 
	 * @param startElement the element to scan
	 */
	public StopOnFirstContentParticipant(final IUPnPObject startElement) {
		this.startElement = startElement;
	}
	
	/**
	 * Determine the recursive scan elements of this participant.
	 */
	public final Enumeration<IUPnPObject> determineProgressElements() {
		// An item is the only element scanned. Anything else is enumerated as a container.
		if (startElement instanceof IUPnPItem) {
			return new CollectionEnumeration<IUPnPObject>(Collections.singletonList(startElement));
		}
		
		return createContainerEnumeration();
	}
	
	/**
	 * Creates an {@link Enumeration} over the hierarchy.
	 * 
	 * @return the hierarchy enumeration
	 */
	protected Enumeration<IUPnPObject> createContainerEnumeration() {
		// Subclasses may override this to walk the hierarchy differently.
		return new RecursiveEnumeration();
	}
	
	/**
	 * @return the start element of the search
	 */
	protected IUPnPObject getStartElement() {
		return startElement;
	}

	/**
	 * Sets the found state if the step processing indicates a match.
	 */
	public void notifyStep(final ProgressStepResult step) {
		// Once set, the flag is never cleared, so the enumeration ends for good.
		if (step.hasMatched()) {
			hasMatch = true;
		}
	}
	
	/**
	 * @return true if at least one content was found, false otherwise
	 */
	public boolean hasMatch() {
		return hasMatch;
	}

	/**
	 * Cancels the scan.
	 */
	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}
	
	/**
	 * @return true if the scan has been canceled
	 */
	public boolean isCanceled() {
		return canceled;
	}
	
	/**
	 * Enumeration that performs a {@link UPnPContainerEnumeration} and finishes
	 * the enumeration if hasMatch is set to true or the review has been
	 * canceled.
	 */
	private class RecursiveEnumeration implements Enumeration<IUPnPObject> {
        private UPnPContainerEnumeration delegate = null;

        public boolean hasMoreElements() {
			// Checked before each element, so a match reported through notifyStep, or a cancel,
			// stops the scan before the next element is fetched.
			if (hasMatch) {
				return false;
			}
			//canceled
			if (canceled) {
				return false;
			}

			// Before the first call, the start element itself is still pending.
			if (delegate == null) {
        		return true;
        	}
			return delegate.hasMoreElements();
		}

		public IUPnPObject nextElement() {
			// Returns null instead of throwing when the scan has ended.
			if (!hasMoreElements()) {
				return null;
			}
			if (delegate == null) {
				// The delegate is created on the first call, which returns the start container
				// itself. A RemoteException is wrapped because Enumeration cannot throw checked
				// exceptions.
				try {
					delegate = new UPnPContainerEnumeration((IUPnPContainer) startElement);
				} catch (final RemoteException e) {
					throw new IllegalStateException(e);
				}
				return startElement;
			}
			
			return delegate.nextElement();
		}
	}
}
