package org.solbevo.upnp.classes.impl;

import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.solbevo.upnp.Activator;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.cache.ICacheManager;
import org.solbevo.upnp.cache.ICacheStatus;
import org.solbevo.upnp.classes.IChildLoadingListener;
import org.solbevo.upnp.classes.IUPnPMusicTrack;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.classes.IUPnPResource;
import org.solbevo.upnp.classes.LifecycleState;
import org.solbevo.upnp.misc.IterableList;
import org.solbevo.upnp.misc.IterableListImpl;
import org.solbevo.upnp.misc.ViewContentColumn;

/**
   This is the base class for available containers within an UPnP server.
   The container might contain audio items, video items, any subcontainer or whatever is allowed for a container.
 */
public class Container extends UPnPObject implements ILazyLoadingContainer {

	/**
	 * Compiled once for all instances; XPathExpression objects are not required to be thread-safe.
	 */
	private static final XPathExpression expressionContainerChildCount;

	private static final XPathExpression expressionContainerSearchable;

	protected final ViewContentColumn TRACKNUMBER		= new ViewContentColumn<String>("TRACKNUMBER", Messages.ViewMode_TitleAndTrackColTrack, "upnp:originalTrackNumber", 50, true);
	protected final ViewContentColumn TITLE				= new ViewContentColumn<String>("TITLE", Messages.ViewMode_TitleAndAlbumColTitle, "dc:title", 200, true); //$NON-NLS-1$ //$NON-NLS-2$
	protected final ViewContentColumn ALBUM				= new ViewContentColumn<String>("ALBUM", Messages.ViewMode_TitleAndAlbumColAlbum, "upnp:album", 150, false);
	protected final ViewContentColumn ARTIST			= new ViewContentColumn<String>("ARTIST", Messages.ViewMode_TitleAndAlbumAndArtistColArtistCreator, "upnp:artist", 125, false);

	static {
		XPath xpath = XPathUtil.getXPath();
		try {
			expressionContainerChildCount = xpath.compile("@childCount"); //$NON-NLS-1$
			expressionContainerSearchable = xpath.compile("@searchable"); //$NON-NLS-1$
		}
		catch (XPathExpressionException ouch) {
			// A failure here makes class initialization fail, so no Container can be created at
			// all.
			throw new RuntimeException("Error while preparing XPath expressions for parsing of Browse() command result", ouch); //$NON-NLS-1$
		}
	}

	/**
	 * Value of the childCount attribute, 0 if absent; reported only until a child list is
	 * available.
	 */
	private int childCount = 0;

	/**
	 * The child list may be reclaimed under memory pressure; a null referent then means "not
	 * loaded", so isResolved() turns false and the next access reloads.
	 */
	private SoftReference<List<IUPnPObject>> referenceChildItems = new SoftReference<List<IUPnPObject>>(null);

	private ContainerChildrenLoaderThread loader = null;

	/**
	 * Guards loader and referenceChildItems, and is the monitor that blocking callers of load()
	 * wait on.
	 */
	private final Object lock = new Object();

	private boolean searchable = false;

	private ViewContentColumn[] viewConfiguration = null;

	/**
	 * -1 while not resolved; otherwise the wall-clock time at which loading finished.
	 */
	private long resolveTime = -1;

	@Override
	protected void initialize(Node node) {
		super.initialize(node);

		this.childCount = XPathUtil.evaluateInteger(expressionContainerChildCount, node, 0);
		this.searchable = XPathUtil.evaluateBoolean(expressionContainerSearchable, node);
	}

	/**
	 * Drops the children if the cache status changed after the last resolve, so the next access
	 * reloads them. Does nothing if the children are not resolved.
	 */
	public void validateContent() {
		final ICacheManager cacheManager = Activator.getCacheManager();
		final ICacheStatus status = cacheManager.getCacheStatus(this.getSourceIdentifier());

		if (isResolved() && (status.statusSince() > this.getResolveTime())) {
			clear();
			LOG.log(Level.FINE, "Clear content of {0} to trigger reload", this.getTitle());
		}
	}

	/**
	 * Return media resources this object has.
	 * 
	 * @return array of resources, if empty no resources available
	 */
	@Override
	public IUPnPResource[] getResources() {
		return new IUPnPResource[0];
	}

	@Override
	public int getExpectedChildCount() {
		checkInitialization();

		// While a loader runs, the list is only partly filled, so the count announced by the
		// server is returned instead.
		synchronized (lock) {
			if (loader != null)
				return childCount;

			List<IUPnPObject> items = this.referenceChildItems.get();
			if (items != null)
				return items.size();

			return childCount;
		}
	}

	/**
	 * loadingIndex is ignored; items are appended in arrival order. If the list was reclaimed
	 * meanwhile, or the item comes from a loader that clear() has dropped, the item is dropped.
	 */
	public void notifyChildItemLoaded(IUPnPObject item, int loadingIndex) {
		synchronized (lock) {
			final List<IUPnPObject> list = referenceChildItems.get();
			if (list == null || Thread.currentThread() != loader)
				return;

			list.add(item);
		}
	}

	@Override
	public void loadingStarted() {
		this.resolveTime = -1;
	}

	public void notifyLoadingProblem(Exception problem) {
		this.resolveTime = -1;
		switchToInvalidState();
	}

	/**
	 * Wakes callers blocked in load(). Only the current loader ends the load, not one that clear()
	 * has dropped. resolveTime is set only if the state is READY and the list was not reclaimed.
	 */
	public void loadingFinished() {
		synchronized (lock) {
			lock.notifyAll();
			if (Thread.currentThread() != loader)
				return;
			loader = null;

			if (isResolved())
				this.resolveTime = System.currentTimeMillis();
		}
	}

	public IterableList<IUPnPObject> getAllChilds(final IChildLoadingListener unblockedCaller) {
		checkInitialization();

		return load(unblockedCaller);
	}

	public boolean isSearchable() {
		checkInitialization();
		return searchable;
	}

	/**
	 * Determine if the children of this container already are resolved.
	 * 
	 * @return true if content already loaded
	 */
	public boolean isResolved() {
		if (getLifecycleState() != LifecycleState.READY)
			return false;

		synchronized(lock) {
			return (referenceChildItems.get() != null) && (loader == null);
		}
	}

	/**
	 * Gives time of last resolve.
	 * 
	 * @return time in milliseconds since January 1, 1970 UTC, or <b>-1</b> if not in the state {@link #isResolved()}
	 */
	@Override
	public long getResolveTime() {
		return resolveTime;
	}

	/**
	 * Load children and notify listener. If parameter <b>currentUnblockedCaller</b> is given, the listener will respect
	 * this one and only informed about progress in the same thread.
	 * 
	 * @param currentUnblockedCaller
	 *            the caller which will be notified no matter in which worker thread (if used _by this worker_) the
	 *            notification runs
	 * @return list of all loaded children
	 */
	private IterableList<IUPnPObject> load(final IChildLoadingListener currentUnblockedCaller) {
		synchronized (lock) {
			List<IUPnPObject> items = referenceChildItems.get();
			if ((items != null) && (loader == null))
				return new IterableListImpl<IUPnPObject>(items);

			boolean startLoader = false;
			// A load is already in progress: the caller joins it, and no second thread is started.
			if (loader != null) {
				loader.addChildLoadingListener(currentUnblockedCaller);

			} else {
				loader = new ContainerChildrenLoaderThread(this, this.getContentSource());
				loader.addChildLoadingListener(currentUnblockedCaller);

				// Always true here, because a present list with no loader returned above.
				if (items == null) {
					items = new LinkedList<IUPnPObject>();
					referenceChildItems = new SoftReference<List<IUPnPObject>>(items);
				}

				startLoader = true;
			}

			if (startLoader)
				loader.start();

			// A null caller blocks until loadingFinished() calls notifyAll(); wait() releases the
			// lock so the loader can add items meanwhile.
			if (currentUnblockedCaller == null)
				// not working in another thread, just wait for complete list
				try {
					while (loader != null)
						lock.wait();

				} catch (InterruptedException ex) {
					throw new IllegalStateException("Waiting for resolved list of children was interrupted", ex);
				}

			return new IterableListImpl<IUPnPObject>(items);
		}
	}

	/**
	 * Overwrite this to apply sorting to the result of the Browse() call.
	 * 
	 * @return sort criteria expression, or <b>null</b> to keep the order given by the media server
	 */
	public String buildSortingExpression() {
		// use default order given by the media server, no sorting applied
		return null;
	}

	protected boolean isViewModeAdaptionAllowed() {
		if (!this.getUPnPCLass().equals("object.container") && !this.getUPnPCLass().equals("object.container.musicContainer")) //$NON-NLS-1$ //$NON-NLS-2$
			return false;

		return true;
	}

	@Override
	public ViewContentColumn[] getViewConfiguration() {
		if (this.viewConfiguration != null)
			return this.viewConfiguration;

		// Until resolved, the default is returned without being stored, so the layout is evaluated
		// again later.
		ViewContentColumn[] DEFAULT = { TITLE };
		if (!isViewModeAdaptionAllowed()) {
			// don't change anything
			return DEFAULT;
		}

		if (!isResolved()) {
			// don't change anything
			return DEFAULT;
		}

		// Stored first so every early return below keeps the title-only layout. Because
		// isResolved() was true, getAllChilds(null) returns at once without waiting.
		this.viewConfiguration = DEFAULT;
		IterableList<IUPnPObject> items = this.getAllChilds(null);
		if (items.size() < 1) {
			// nothing to display, so no sense to change default mode
			return this.viewConfiguration;
		}

		String assumedUPnPClass = items.get(0).getUPnPCLass();
		if (assumedUPnPClass == null) {
			// something is rotten
			return this.viewConfiguration;
		}

		// verify all childs are from same UPnP class
		for (int i = 0; i < items.size(); i++) {
			String itemClass = items.get(i).getUPnPCLass();
			if (itemClass == null) {
				// something is rotten
				return this.viewConfiguration;
			}

			if (!itemClass.equals(assumedUPnPClass)) {
				// mixture of items from different classes
				return this.viewConfiguration;
			}
		}

		// Only pure music-track lists are adapted. For example, ten tracks from one album give
		// track number and title; tracks from two albums give title and album.
		if (assumedUPnPClass.equals("object.item.audioItem.musicTrack")) { //$NON-NLS-1$
			// all items are of same class
			Set<String> setAlbums = new HashSet<String>();
			for (int i = 0; i < items.size(); i++) {
				String [] albums = ((IUPnPMusicTrack) items.get(i)).getAlbums();
				// A single track without album data keeps the title-only layout.
				if ((albums == null) || (albums.length == 0)) {
					// not enough properties to discover the correct display mode, maybe next time
					return this.viewConfiguration;
				}

				for (String album : albums)
					setAlbums.add(album);
			}

			if (setAlbums.size() == 1)
				this.viewConfiguration = new ViewContentColumn[] { TRACKNUMBER, TITLE };
			else
				if (setAlbums.size() > 1)
					this.viewConfiguration = new ViewContentColumn[] { TITLE, ALBUM };
        }

		return this.viewConfiguration;
	}

	@Override
	public void clear() {
		synchronized(this.lock) {
			// Stops a running loader, disposes the loaded children and drops the list, so the next
			// access starts a fresh load.
			if (this.loader != null)
				this.loader.giveUp();

			this.loader = null;
			this.resolveTime = -1;
			this.viewConfiguration = null;

			List<IUPnPObject> items = this.referenceChildItems.get();
			if (items != null)
				for (int i = 0; i < items.size(); i++)
					items.get(i).dispose();

			this.referenceChildItems = new SoftReference<List<IUPnPObject>>(null);
		}
	}

	@Override
	public void dispose() {
		clear();
		super.dispose();
	}

}
