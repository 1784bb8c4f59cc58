package org.solbevo.upnp.classes.impl;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.solbevo.upnp.Activator;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.cache.ICacheManager;
import org.solbevo.upnp.cache.ICacheStatus;
import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.internal.ParseContentResult;
import org.solbevo.upnp.misc.IContentSource;
import org.solbevo.upnp.misc.Identifier;

/**
 * Simple loader which loads all children of a container. They may be cached, downloaded directly using Browse()
 * command.
 */
class ContainerChildrenLoaderThread extends AbstractChildrenLoaderThread<ILazyLoadingContainer, Boolean> {

	/**
	 * Page size requested per Browse() call.
	 */
	private static final int COUNT_PER_CALL = 50;

	/**
	 * Initialize a new container contents loader thread.
	 * 
	 * @param container
	 *            container to load children for
	 * @param command
	 *            content source to load children from
	 */
	public ContainerChildrenLoaderThread(final ILazyLoadingContainer container, IContentSource command) {
		super(container, command);
	}

	/**
	 * Load children objects of the given container.
	 * 
	 * @param source
	 *            representation of BROWSE command to load children
	 * @param owner
	 *            container where children are needed
	 * @return <b>true</b> if the children were loaded from cache
	 * @throws Exception
	 *             could not execute loading of children for given reason
	 */
	@Override
	protected Boolean execute(IContentSource source, ILazyLoadingContainer owner) throws Exception {
		long timeStartCache = System.currentTimeMillis();
		// The cache is tried first; the server is asked only on a cache miss.
		if (this.loadCached(source, owner)) {
			// The duration is in whole seconds, truncated: 1999 ms is logged as 1 sec.
			LOG.log(Level.CONFIG, new StringBuilder("Time to load cached '").append(owner.getTitle()).append("': ").append((System.currentTimeMillis() - timeStartCache) / 1000) //$NON-NLS-1$ //$NON-NLS-2$
						.append("sec.").toString()); //$NON-NLS-1$
			return Boolean.TRUE;
		}

		long timeStart = System.currentTimeMillis();
		loadRemote(source, owner);
		LOG.log(Level.CONFIG, new StringBuilder("Time to load remote '").append(owner.getTitle()).append("': ").append((System.currentTimeMillis() - timeStart) / 1000) //$NON-NLS-1$ //$NON-NLS-2$
					.append("sec.").toString()); //$NON-NLS-1$

		return Boolean.FALSE;
	}

	@Override
	protected void postProcess(IContentSource source, ILazyLoadingContainer container, Boolean result) {
		// Children read from the cache are not written back to it.
		if (result.booleanValue())
			return;

		cacheContainer(source, container);
	}

	/**
	 * Save container with all children in the cache, if the cache of the source is active. No new thread is used,
	 * the caller waits until the job is finished.
	 * 
	 * @param source
	 *            source the container belongs to
	 * @param container
	 *            container to cache
	 */
	private void cacheContainer(IContentSource source, IUPnPContainer container) {
		final ICacheManager indexManager = Activator.getCacheManager();
		// Caching happens only while the source's cache status is ACTIVE.
		if (indexManager.getCacheStatus(source.getSourceIdentifier()).getStatusName() != ICacheStatus.StatusId.ACTIVE)
			return;

		final String label = new StringBuilder(String.valueOf(source.getSourceIdentifier().getLabel())).append(':').append(UPnPUtil.buildHumanReadablePath(container)).toString();
		// The indicator is keyed by this thread's hash code; the finally block hides it on every
		// path.
		Activator.showBackroundActivityIndicatorWith(ContainerChildrenLoaderThread.this.hashCode(), label);
		try {
			indexManager.cacheContainer(source.getSourceIdentifier(), container);

		} catch (IllegalStateException ex) {
			// do not cache
			LOG.log(Level.FINE, new StringBuilder("Do not cache, because have trouble with ").append(label).toString(), ex); //$NON-NLS-1$

			// report problem to user
			Activator.showStatus(new Status(IStatus.ERROR, "org.solbevo.upnp", MessageFormat.format(Messages.Browse_ProblemWhileDownloading, label))); //$NON-NLS-1$

			// the work is finished
			return;
		}
		finally {
			Activator.hideBackroundActivityIndicatorWith(ContainerChildrenLoaderThread.this.hashCode());
		}
	}

	/**
	 * Load content from disk cache if possible.
	 * 
	 * @param source
	 *            to parse child content objects from
	 * @param owner
	 *            container which children should be loaded
	 * @return true if cached values exist for this container
	 * @throws Exception
	 *             error while parsing items
	 */
	private boolean loadCached(IContentSource source, IUPnPContainer owner) throws Exception {
		final ICacheManager indexManager = Activator.getCacheManager();
		Collection<IUPnPObject> items = indexManager.loadCachedEntries(source.getSourceIdentifier(), (Identifier.ContainerIdentifier) owner.getId());
		// Null means no cache entry; an empty collection counts as a hit with zero children.
		if (items == null)
			return false;

		int index = 0;
		for (IUPnPObject item : items) {
			((AbstractBaseUPnPElement) item).prepareHierarchy(source, owner);

			informNotifier(item, index);
			index++;
		}

		return true;
	}

	private void loadRemote(IContentSource source, ILazyLoadingContainer owner) {
		String sortCriteriaExpression = null;

		int currentIndex = 0;

		if (source == null)
			throw new IllegalStateException("Browse command not given"); //$NON-NLS-1$

		sortCriteriaExpression = owner.buildSortingExpression();

		// pull loop, ask UPnP server for more children, until everything was pulled or job was turned off by caller
		while (!shouldStop()) {
			try {
				ParseContentResult result = null;
				if (sortCriteriaExpression != null)
					result = source.browseDirectChildren(owner, currentIndex, COUNT_PER_CALL, sortCriteriaExpression);

				else
					result = source.browseDirectChildren(owner, currentIndex, COUNT_PER_CALL, null);

				// A null result or a stop request ends the loop without reporting a problem.
				if ((result == null) || shouldStop())
					break; // because stopped

				for (int i = 0; i < result.getItems().size(); i++) {
					IUPnPObject item = result.getItems().get(i);

					// inform listeners
					informNotifier(item, currentIndex + i);
				}

				/*
				 * A server may send more or fewer items in response than asked for. A local source
				 * skips entries within the requested window, so its short page still spans it.
				 */
				if ((result.getItems().size() > COUNT_PER_CALL)
						|| ((result.getItems().size() > 0) && !(owner instanceof ILocalElement)))
					currentIndex += result.getItems().size();

				else
					currentIndex += COUNT_PER_CALL;

				// With a total of 120 and full pages, pages start at 0, 50 and 100, and loading ends
				// when the index reaches 120. A total of 0 ends after the first page.
				if (currentIndex >= result.getTotal())
					break; // everything loaded that should be loaded

				continue;
			}
			catch (RemoteException ouch) {
				// puh, something went wrong while asking UPnP server
				// now: give up
				giveUp();
				LOG.log(Level.WARNING, "Stop loading container content, because problem while connecting server", ouch); //$NON-NLS-1$

				/*
				 * Instead of stopping completely, only report the problem to caller, so display could be updated
				 * adequate to the content which _could_ be loaded.
				 */
				informNotifierAboutProblem(ouch);

				// Goes back to the shouldStop() check with currentIndex unchanged, so any further
				// request repeats the same page.
				continue;
			}
		}
	}

}
