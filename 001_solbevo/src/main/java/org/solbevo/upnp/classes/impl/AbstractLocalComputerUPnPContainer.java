package org.solbevo.upnp.classes.impl;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.solbevo.upnp.Messages;
import org.solbevo.upnp.classes.IChildLoadingListener;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.classes.IUPnPResource;
import org.solbevo.upnp.classes.LifecycleState;
import org.solbevo.upnp.classes.comparator.TitleComparator;
import org.solbevo.upnp.misc.IContentSource;
import org.solbevo.upnp.misc.Identifier;
import org.solbevo.upnp.misc.IterableList;
import org.solbevo.upnp.misc.IterableListImpl;
import org.solbevo.upnp.misc.ViewContentColumn;

/**
 * Lazy loading container for local content.
 * Other components might also use this class to offer a container
 * representation. Note, that a lot needs to be done by component,
 * so this base class doesn't do much by itself.
 *
 */
public abstract class AbstractLocalComputerUPnPContainer extends AbstractBaseUPnPElement implements
		ILazyLoadingContainer, ILocalElement {

	/** logger to use. */
	private static final Logger LOG = Logger.getLogger(AbstractLocalComputerUPnPContainer.class
			.getName());

	/** default view column for track/album view mode (track column). */
	protected final ViewContentColumn TRACKNUMBER = new ViewContentColumn("TRACKNUMBER",
			Messages.ViewMode_TitleAndTrackColTrack, "upnp:originalTrackNumber", 50, true);

	/** default view column for title view mode (title column). */
	protected final ViewContentColumn TITLE = new ViewContentColumn("TITLE",
			Messages.ViewMode_TitleAndAlbumColTitle, "dc:title", 200, true);

	/**
	 * sole lock to handle both, accessing the loaded elements and starting/stopping the background
	 * load thread.
	 */
	private final Object lock = new Object();

	/** child items, set after successful loading. */
	private List<IUPnPObject> listChildItems = null;

	/** loader running in the background. */
	private volatile ContainerChildrenLoaderThread loader = null;

	/** fill sort logic. */
	private final Comparator<IUPnPObject> comparator = new TitleComparator();

	/** state of this container. */
	private LifecycleState lifecycle = LifecycleState.READY;

	/** last valid resolving time. */
	private long resolveTime = -1L;

	/** reference to the id. */
	private final Identifier.ContainerIdentifier id;

	/**
	 * Create new {@link AbstractLocalComputerUPnPContainer}.
	 *
	 * @param id the semantic id of this container.
	 */
	public AbstractLocalComputerUPnPContainer(final Identifier.ContainerIdentifier id) {
		this.id = id;
	}

	/** {@inheritDoc} */
	@Override
	public IUPnPResource[] getResources() {
		// a container has no resources
		return new IUPnPResource[0];
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public <ID extends Identifier> ID getId() {
		// need cast because of the way we return typed ID
		return (ID) id;
	}

	/** {@inheritDoc} */
	@Override
	public LifecycleState getLifecycleState() {
		return lifecycle;
	}

	/**
	 * @return the comparator for the child elements. Default is {@link TitleComparator}.
	 */
	protected Comparator<IUPnPObject> getChildItemComparator() {
		return comparator;
	}

	/**
	 * @param unblockedCaller optional parameter to allows to return from this method while items are
	 *        still loaded and will be notified using this parameter. <code>null</code> forces caller
	 *        to block until all child items are resolved.
	 * @return all children of this UPnP container loaded so far.
	 */
	@Override
	public IterableList<IUPnPObject> getAllChilds(final IChildLoadingListener unblockedCaller) {
		return load(unblockedCaller);
	}

	/**
	 * @return the number of children as known by the implementation.
	 */
	protected abstract int getChildCount();

	/**
	 * @return the number of loaded children, or {@link #getChildCount()} while loading or if not
	 *         loaded, yet.
	 */
	@Override
	public int getExpectedChildCount() {
		// While a loader runs, the list is still filling, so the count known by the implementation
		// is reported instead of the partial size.
		synchronized (lock) {
			if (loader != null) {
				return getChildCount();
			}
			if (listChildItems != null) {
				return listChildItems.size();
			}

			return getChildCount();
		}
	}

	/**
	 * @return <code>true</code> if container has been resolved successfully (settings and
	 *         configuration did not change). If container is in {@link LifecycleState#INVALID} state,
	 *         it is not resolved as well.
	 */
	@Override
	public boolean isResolved() {
		// An INVALID container, after a missing source or a loading problem, never counts as
		// resolved, even when it holds a list.
		if (getLifecycleState() != LifecycleState.READY) {
			return false;
		}

		synchronized (lock) {
			// The list already exists while loading, so a list alone is not enough; no loader may
			// be running.
			return listChildItems != null && loader == null;
		}
	}

	/**
	 * @return the time this container has been last resolved successfully, or <code>-1</code> if not
	 *         resolved, yet.
	 */
	@Override
	public long getResolveTime() {
		return resolveTime;
	}

	/**
	 * Searching is not supported by this container.
	 */
	@Override
	public boolean isSearchable() {
		return false;
	}

	/**
	 * Starts to load the actual content. Depending on caller (see description of
	 * {@link #getAllChilds(IChildLoadingListener)}.
	 *
	 * @param currentUnblockedCaller the caller. Note, that only unblocking calls are allowed to get
	 *        {@link IUPnPObject}.
	 * @return the children.
	 */
	private IterableList<IUPnPObject> load(final IChildLoadingListener currentUnblockedCaller) {

		final ContainerChildrenLoaderThread current;
		synchronized (lock) {
			// A fully loaded list is served without starting a new load.
			if (listChildItems != null && loader == null) {

				return new IterableListImpl<IUPnPObject>(listChildItems);
			}

			// Joins the load already running. A null caller is ignored by the loader and simply
			// waits below.
			if (loader != null) {
				loader.addChildLoadingListener(currentUnblockedCaller);
			} else {
				IContentSource source = getContentLoader();

				// Without a source the container becomes INVALID with an empty, non-null list.
				// Later calls take the fast path and do not retry until clear() resets the state.
				if (source == null) {
					LOG.log(Level.WARNING, new StringBuilder(128)
							.append("Got no browse instance, do not load children of ").append(getTitle())
							.toString());
					listChildItems = new LinkedList<IUPnPObject>();
					lifecycle = LifecycleState.INVALID;
					return new IterableListImpl<IUPnPObject>(listChildItems);
				}
				// load now
				loader = new ContainerChildrenLoaderThread(this, source);
				loader.addChildLoadingListener(currentUnblockedCaller);

				if (listChildItems == null) {
					listChildItems = new LinkedList<IUPnPObject>();
				}

				loader.start();
			}
			current = loader;
		}

		// A null caller blocks until loadingFinished() calls notifyAll() on this loader.
		if (currentUnblockedCaller == null) {
			try {
				synchronized (current) {
					while (loader == current) {
						current.wait();
					}
				}
			} catch (final InterruptedException e) {
				throw new IllegalStateException("Waiting for resolved list of children was interrupted", e);
			}

			// Only blocking callers get a sorted list; unblocked callers see children in loading
			// order.
			Collections.sort(listChildItems, getChildItemComparator());
		}

		return new IterableListImpl<IUPnPObject>(listChildItems);
	}

	/**
	 * @return the {@link IContentSource} to use by this container if not already set during parent
	 *         relation of this {@link IUPnPObject} and it's {@link IUPnPContainer}.
	 */
	protected abstract IContentSource getContentLoader();

	/**
	 * Called when loading of this container starts; resets the resolve time.
	 */
	@Override
	public void loadingStarted() {
		// -1 marks the container as not resolved while loading runs.
		resolveTime = -1;
	}

	/**
	 * @param item the item to be added to the child list.
	 * @param loadingIndex the index of the element loaded for this container. This is not neccessary
	 *        the same index as used for the items position, if filtering is enabled during the load
	 *        process.
	 */
	@Override
	public void notifyChildItemLoaded(final IUPnPObject item, final int loadingIndex) {
		// Only the current loader adds children; one dropped by clear() may still report some.
		synchronized (lock) {
			if (listChildItems != null && Thread.currentThread() == loader) {
				listChildItems.add(item);
			}
		}

	}

	/** {@inheritDoc} */
	@Override
	public void notifyLoadingProblem(final Exception problem) {
		// INVALID keeps isResolved() false, so loadingFinished() records no resolve time. Only
		// clear() brings the container back to READY.
		lifecycle = LifecycleState.INVALID;
		resolveTime = -1L;
	}

	/**
	 * Ends loading of this container, wakes up blocked callers and records the resolve time.
	 */
	@Override
	public void loadingFinished() {
		final ContainerChildrenLoaderThread finished;
		synchronized (lock) {
			finished = loader;
			// Only the current loader finishes, not one that clear() has dropped.
			if (finished != Thread.currentThread()) {
				return;
			}
			loader = null;

			// do this after resetting the loader. Else, if client calls isResolved()
			// it could get result too early.
			if (isResolved()) {
				resolveTime = System.currentTimeMillis();
			}
		}

		// wake up only if blocking
		synchronized (finished) {
			// Wakes callers that block in load() on this loader instance.
			finished.notifyAll();
		}
	}

	/**
	 * only used for UPnP search, which is not supported here.
	 */
	@Override
	public String buildSortingExpression() {
		return null;
	}

	/**
	 * Frees resources.
	 */
	@Override
	public void clear() {
		// Stops any running loader, disposes all children and returns to READY, so the next access
		// starts a fresh load.
		synchronized (this.lock) {
			if (loader != null) {
				loader.giveUp();
			}
			loader = null;

			resolveTime = -1;

			// clear all children, as well.
			if (listChildItems != null) {
				for (int i = 0; i < listChildItems.size(); ++i) {
					listChildItems.get(i).dispose();
				}
			}

			this.listChildItems = null;
			this.lifecycle = LifecycleState.READY;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void dispose() {
		clear();

		super.dispose();
	}

	/** {@inheritDoc} */
	@Override
	public String getCreator() {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public Identifier.ContainerIdentifier getSemanticContainerId() {
		// A root container has no parent and therefore no semantic container id.
		if (getPhysicalParentContainer() == null) {
			return null;
		}

		return getPhysicalParentContainer().getId();
	}

	/** {@inheritDoc} */
	@Override
	public String getUPnPCLass() {
		return "object.container";
	}

	/** This container is never restricted. */
	@Override
	public boolean isRestricted() {
		return false;
	}

	/**
	 * This container has no XML representation, so <code>null</code> is returned.
	 */
	@Override
	public String toXML() {
		return null;
	}

	@Override
	public ViewContentColumn[] getViewConfiguration() {
		// Only the title column is shown by default; TRACKNUMBER is available to subclasses that
		// override this.
		return new ViewContentColumn[] { TITLE };
	}
}
