package org.solbevo.upnp.classes.impl;

import java.rmi.RemoteException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.solbevo.upnp.Activator;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.internal.ParseContentResult;
import org.solbevo.upnp.internal.UPnPContainerEnumeration;
import org.solbevo.upnp.misc.IContentSource;
import org.solbevo.upnp.search.SearchMatcher;

/**
 * Traverses all descendants of the context container on the client side, keeps only objects
 * accepted by the matcher, and stops once MAX_NUMBER hits have been counted.
 */
class ClientSearchContainerTraversingLoaderThread extends AbstractSearchContainerLoaderThread {

	/** Maximal number of search results.
	 */
	private static final int MAX_NUMBER = 500;

	private final SearchMatcher searchExpression;

	/**
	 * Counts matches over all calls to search() and is never reset, so the limit applies to the
	 * whole search, not to one call.
	 */
	int number = 0;

	private final IProgressMonitor monitor;

	/**
	 * Created on the first call and then kept, so each later call resumes the traversal; this is
	 * why indexStart is ignored.
	 */
	private UPnPContainerEnumeration enumerator = null;

	/**
	 * Create a new search loader thread.
	 * 
	 * @param owner
	 *            created container
	 * @param searchExpression
	 *            filter to apply while loading children
	 * @param monitor
	 *            Possible progress monitor to indicate progress to user
	 */
	public ClientSearchContainerTraversingLoaderThread(ClientSearchContainer owner, SearchMatcher searchExpression, IProgressMonitor monitor) {
		super(owner);

		this.searchExpression = searchExpression;
		this.monitor = monitor;
	}

	/**
	 * Loads the content of the container which content was given in the beginning.
	 * 
	 * @param source
	 *            content source
	 * @param containerContext
	 *            container whose descendants are traversed
	 * @param indexStart
	 *            not used, the traversal continues where the previous call stopped
	 * @param count
	 *            loading should stop after given number of items loaded
	 * @return result of search, or <b>null</b> if nothing more was found, the search was canceled or the limit was
	 *         reached
	 * @throws RemoteException
	 *             if any problem occurred while calling the UPnP server
	 */
	@Override
	protected ParseContentResult search(IContentSource source, IUPnPContainer containerContext, int indexStart, int count) throws RemoteException {
		// The limit is checked only here, so a single call can still push number past MAX_NUMBER
		// by up to count minus one.
		if (number >= MAX_NUMBER) {
			// output a message about having too many hits
			Activator.showStatus(new Status(IStatus.ERROR, "org.solbevo.upnp", Messages.ClientSearchContainerTraversingLoaderThread_InfoLimitedSearchResults));
			if (monitor != null)
				monitor.done();

			return null;
		}

		if (enumerator == null)
			enumerator = new UPnPContainerEnumeration(containerContext);

		ParseContentResult result = new ParseContentResult();
		// The real number of hits is unknown in advance, so the upper bound is reported as the
		// total.
		result.setTotal(MAX_NUMBER);

		// Non-matching objects are consumed without counting toward count, so one call may walk
		// many objects to fill a page.
		while (enumerator.hasMoreElements() && (result.getItems().size() < count)) {
			IUPnPObject object = enumerator.nextElement();
			if (object == null)
				break;

			if (monitor != null) {
				if (monitor.isCanceled())
					return null;

				monitor.setTaskName(object.getTitle());
			}

			if (!searchExpression.isSatisfied(object))
				continue;

			result.addItem(object);

			number++;
		}

		// An empty page means the enumeration is exhausted or returned null; returning null ends
		// loading.
		if (result.getItems().size() == 0) {
			if (monitor != null)
				monitor.done();

			return null;
		}

		return result;
	}

}
