package org.solbevo.upnp.misc;

import org.solbevo.upnp.classes.IUPnPObject;

/**
 * Helper class for {@link IProgressParticipant} that contains the
 * result of a scan step.
 */
public final class ProgressStepResult {

	/** result of last matching (true) or not matching (false)  */
	private final boolean hasMatched;
	
	/** UPnP element that was just processed  */
	private final IUPnPObject currentElement;

	/**
	 * Both values are fixed at construction. The element is not checked for null.
	 */
	public ProgressStepResult(IUPnPObject currentElement, boolean hasMatched) {
		super();
		this.currentElement = currentElement;
		this.hasMatched = hasMatched;
	}
	
	public boolean hasMatched() {
		return hasMatched;
	}
	
	public IUPnPObject getElement() {
		return currentElement;
	}
}
