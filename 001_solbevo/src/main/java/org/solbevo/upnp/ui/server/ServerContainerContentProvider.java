package org.solbevo.upnp.ui.server;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.IIndexableLazyContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Table;
import org.solbevo.upnp.classes.IChildLoadingListener;
import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.misc.IterableList;
import org.solbevo.upnp.misc.ViewContentColumn;

/**
 * Lazy table content for the current container: keeps a filtered and optionally sorted copy of its
 * children. listContent is guarded by its own monitor, because the loading listener adds entries
 * while UI work is posted through asyncExec.
 */
class ServerContainerContentProvider implements IIndexableLazyContentProvider {
	/**
	 * UI job that grows the table to the size captured when it was scheduled. It remembers the
	 * selected row, or else the top row, as the position to restore after loading.
	 */
	private static class AddContentJob implements Runnable {
		private final int size;
		private final IUPnPContainer context;
		private final ServerContainerContentProvider contentProvider;

		AddContentJob(final int noOfElements, final IUPnPContainer context,
				ServerContainerContentProvider contentProvider) {
			size = noOfElements;
			this.context = context;
			this.contentProvider = contentProvider;
		}

		@Override
		public void run() {
			// A job scheduled for an earlier input must not resize the table of a newly shown
			// folder.
			if (contentProvider.getContext() != context) {
				// skip it as the current context has changed in the mean time
				return;
			}
			int toScrollIndex = contentProvider.getViewer().getTable().getSelectionIndex();
			if (toScrollIndex < 0) {
				toScrollIndex = contentProvider.getViewer().getTable().getTopIndex();
			}
			final IUPnPObject topLevelElement = (IUPnPObject) contentProvider.getViewer().getElementAt(toScrollIndex);
			contentProvider.rememberViewerPositionWhileLoading(topLevelElement);

			// size is the count captured at scheduling time, so listContent may already hold more
			// entries.
			contentProvider.getViewer().setItemCount(size);
		}
	}

	/**
	 * Final UI update after loading. The context is captured at construction, so jobs that outlive
	 * an input change do nothing.
	 */
	private static class UIUpdateJob implements Runnable {
		private final IUPnPContainer context;
		private final boolean viewModeChange;
		private final ServerContainerContentProvider provider;

		UIUpdateJob(final ServerContainerContentProvider provider, final boolean viewModeChange) {
			context = provider.getContext();
			this.provider = provider;
			this.viewModeChange = viewModeChange;
		}

		@Override
		public void run() {
			if (context != provider.getContext()) {
				return;
			}
			// asyncExec runs later, and the table may have been disposed by then.
			if (provider.getViewer().getTable().isDisposed()) {
				return;
			}
			if (viewModeChange) {
				// the media server UI takes over the new view configuration
				provider.getServerController().showContainerContentInTable(context);
			}
			final int size = provider.getContentSize();
			provider.getViewer().setItemCount(size);

			// When a sorter is set, sort() refreshes the viewer itself and the remembered position
			// is not restored.
			if (provider.sort()) {
				return;// the content was resorted and the viewer refreshed
			}

			// restore the remembered position from the content load updates
			final IUPnPObject scrollTarget = provider.getScrollTargetAfterLoading();
			if (scrollTarget == null) {
				return;
			}
			final int index = provider.listContent.indexOf(scrollTarget);
			// Index 0 and a target that is no longer listed (-1) are not selected, but reveal
			// still runs.
			if (index > 0) {
				Table table = (Table) provider.getViewer().getControl();
				table.select(index);
			}
			// scroll back to the initial scrolling position
			provider.getViewer().reveal(scrollTarget);
		}
	}

	/**
	 * One listener per input. After cancel() it still forwards to the nested listener but stops
	 * feeding this provider.
	 */
	private static class LazyLoadingListener implements IChildLoadingListener {
		private final ServerContainerContentProvider provider;
		private volatile boolean canceled = false;
		private final IChildLoadingListener nestedListener;
		private final ViewContentColumn[] initialViewConfiguration;

		public LazyLoadingListener(final ServerContainerContentProvider provider) {
			final IUPnPContainer parent = provider.getContext();
			this.provider = provider;
			this.initialViewConfiguration = parent.getViewConfiguration();
			// && binds tighter than ||: (unresolved and more than 20 expected children) or a
			// container without a physical parent.
			if (!parent.isResolved() && parent.getExpectedChildCount() > 20
					|| parent.getPhysicalParentContainer() == null) {
				// nested listener behavior
				// 1) if we need to load content from remote, let the server
				// controller handle the progress bar behavior.
				// 2) or if we are on root element, the user needs to wait only
				// once for the initial content (which is on the root element)
				nestedListener = provider.getServerController();
			} else {
				nestedListener = null;
			}
		}

		@Override
		public void notifyChildItemLoaded(final IUPnPContainer container, final IUPnPObject item, final int loadingIndex) {
			// Forwarded before the cancel check, so the controller's progress handling still sees
			// every item.
			if (nestedListener != null) {
				nestedListener.notifyChildItemLoaded(container, item, loadingIndex);
			}
			synchronized (provider.listContent) {
				if (canceled) {
					return;
				}

				// Filtered items are not added, but loadingIndex still counts them when deciding on UI
				// updates.
				provider.notifyChildElementAdded(item);// => update list, as thread
														// safety is implemented
			}
			addChild(item, loadingIndex);
		}

		private void addChild(final IUPnPObject child, final int loadingIndex) {
			final TableViewer viewer = provider.getViewer();
			if (viewer == null || viewer.getControl().isDisposed()) {
				return;
			}

			// only trigger the ui update when necessary
			if (!shouldTriggerUIUpdate(loadingIndex)) {
				return;
			}

			// periodically update the view here, to show a steady progress of
			// what was already loaded
			viewer.getControl().getDisplay()
					.asyncExec(new AddContentJob(provider.listContent.size(), provider.getContext(), provider));
		}

		/**
		 * loadingIndex is zero-based. With 250 expected children, updates fire at 100, 200 and 249
		 * (the last). With 10000, they fire at 500, 1000 … 9999. loadingFinished sets the final
		 * count in any case.
		 */
		private boolean shouldTriggerUIUpdate(final int loadingIndex) {
			final int size = provider.getContext().getExpectedChildCount();
			if (size == loadingIndex + 1) {
				return true; // trigger the ui update for the last element
			}
			// trigger ui update after every 100 elements to avoid to much ui
			// refreshing
			if (size < 5000 && loadingIndex > 0 && loadingIndex % 100 == 0) {
				return true;
			}
			// trigger ui update after every 500 elements to avoid too much ui
			// refreshing for big collections on the server
			if (size >= 5000 && loadingIndex > 0 && loadingIndex % 500 == 0) {
				return true;
			}
			return false;
		}

		@Override
		public void loadingStarted(final IUPnPContainer context) {
			if (nestedListener != null) {
				nestedListener.loadingStarted(context);
			}
		}

		@Override
		public void notifyLoadingProblem(final Exception problem) {
			if (nestedListener != null) {
				nestedListener.notifyLoadingProblem(problem);
			}
		}

		@Override
		public void loadingFinished(final IUPnPContainer container) {
			if (nestedListener != null) {
				nestedListener.loadingFinished(container);
			}
			if (canceled) {
				return;
			}

			// if the view configuration of the current folder changed while
			// loading, the table columns need to be reconfigured. the new table
			// column setup will be triggered in the content update hook below
			final ViewContentColumn[] newConfiguration = provider.getContext().getViewConfiguration();
			boolean recreateContentTable = false;
			// Only a different column count recreates the table. A new array of the same length
			// keeps the existing columns.
			if (initialViewConfiguration != newConfiguration && initialViewConfiguration.length != newConfiguration.length) {
				recreateContentTable = true;
			}

			final TableViewer viewer = provider.getViewer();
			if (viewer == null) {
				return;
			}
			viewer.getControl().getDisplay().asyncExec(new UIUpdateJob(provider, recreateContentTable));
		}

		public void cancel() {
			synchronized (provider.listContent) {
				this.canceled = true;
			}
		}
	}

	/**
	 * Holds only children that passed the filter at insertion time. Guarded by synchronizing on
	 * the list itself.
	 */
	private final List<IUPnPObject> listContent = new LinkedList<IUPnPObject>();
	private ServerContentComparator sorter = null;
	private LazyLoadingListener listener = null;
	private Pattern filterPattern = null;
	private final AbstractMediaServerController mediaServerUI;

	/**
	 * table scrolling should start at this item after elements are loaded
	 */
	private IUPnPObject scrollTargetAfterLoading = null;

	private TableViewer viewer;

	private IUPnPContainer input;

	public ServerContainerContentProvider(final AbstractMediaServerController loadingListener) {
		mediaServerUI = loadingListener;
	}

	/**
	 * removes all content entries
	 */
	@Override
	public void dispose() {
		listContent.clear();
	}

	/**
	 * number of content elements of the view
	 * 
	 * @return number of the current childs of the selected folder
	 */
	int getContentSize() {
		return listContent.size();
	}

	/**
	 * the current folder with its childs
	 * 
	 * @return the current input container
	 */
	IUPnPContainer getContext() {
		return input;
	}

	/**
	 * gui update listener
	 * 
	 * @return the media server controller
	 */
	AbstractMediaServerController getServerController() {
		return mediaServerUI;
	}

	TableViewer getViewer() {
		return viewer;
	}

	/**
	 * with the reload of content, also the original in-view position must be
	 * retrieved
	 * 
	 * @param scrollTarget
	 */
	void rememberViewerPositionWhileLoading(final IUPnPObject scrollTarget) {
		scrollTargetAfterLoading = scrollTarget;
	}

	IUPnPObject getScrollTargetAfterLoading() {
		return scrollTargetAfterLoading;
	}

	/**
	 * resorts the content with the configured sorter and refreshes the viewer
	 * 
	 * @return true: the content has been sorted and the viewer refreshed
	 */
	boolean sort() {
		// Sorting under the lock keeps loading threads from adding entries mid-sort. With a sorter
		// but no viewer, the list is still sorted, yet false is returned.
		synchronized (listContent) {
			if (sorter == null) {
				return false;
			}
			Collections.sort(listContent, sorter);

			if (viewer == null) {
				return false;
			}
			viewer.refresh();
			return true;
		}
	}

	// IVirtualContentProvider
	@Override
	public void updateElement(final int index) {
		// Lazy viewer callback for one row. listContent is a LinkedList, so get(index) walks the
		// list.
		if (viewer.isBusy()) {
			// skip updates while the viewer is busy
			return;
		}
		synchronized (listContent) {
			viewer.replace(listContent.get(index), index);
		}
	}

	void notifyChildElementAdded(final IUPnPObject child) {
		synchronized (listContent) {
			// The filter applies only at insertion. A new pattern affects entries added later, not
			// ones already listed.
			if (isFiltered(child)) {
				return;
			}
			listContent.add(child);
			return;
		}
	}

	private boolean isFiltered(final IUPnPObject child) {
		if (filterPattern == null) {
			return false;
		}
		// Both the title and the pattern are lowercased, so matching ignores case.
		final Matcher matcher = filterPattern.matcher(child.getTitle().toLowerCase());
		return !matcher.matches();
	}

	@Override
	public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
		// The old listener is cancelled first, so late callbacks from the previous load cannot add
		// items to the new list.
		if (listener != null) {
			listener.cancel();// cancel old listener to avoid old items in the
								// new view
			listener = null;
		}
		this.viewer = (TableViewer) viewer;
		this.input = (IUPnPContainer) newInput;

		// reset the view, because the content is loaded from newInput
		this.viewer.setItemCount(0);

		synchronized (listContent) {
			listContent.clear(); // remove all old entries
		}

		if (input == null) {
			this.viewer.getTable().setToolTipText(null);
			return;
		}

		// => load content and show it in the view
		listener = new LazyLoadingListener(this);
		// Children returned here are added directly. Items reported later through the listener are
		// added as they arrive.
		final IterableList<IUPnPObject> itChildren = input.getAllChilds(listener);

		for (int i = 0; i < itChildren.size(); i++) {
			notifyChildElementAdded(itChildren.get(i));
		}

		final int size = listContent.size();
		this.viewer.setItemCount(size);

		sort(); // possible that there is a sorter configured already
	}

	// IVirtualContentProvider
	public int findElement(final Object element) {
		synchronized (listContent) {
			return listContent.indexOf(element);
		}
	}

	/**
	 * Same column and direction means no resort. Passing null clears the sorter, and the list
	 * keeps its current order.
	 */
	public void setContentSorter(final ServerContentComparator sorter) {
		synchronized (listContent) {
			// just resort when the sort direction or the sort column changes
			if (this.sorter == null && sorter == null) {
				return;
			}
			if (this.sorter != null && sorter != null && this.sorter.getSortColumn() == sorter.getSortColumn()
					&& this.sorter.isAscendingOrder() == sorter.isAscendingOrder()) {
				return;
			}
			this.sorter = sorter;
		}
		sort();
	}

	/**
	 * '*' is the only wildcard, and the match may occur anywhere in the title. Example: "a*b.mp3"
	 * becomes ".*a.*b\.mp3.*".
	 */
	public void setFilterPattern(String pattern) {
		synchronized (listContent) {
			if (pattern == null || pattern.length() == 0) {
				filterPattern = null;
				return;
			}
			try {
				// no regex pattern support, just * as wildcard
				pattern = pattern.replace("\\", "\\\\");
				pattern = pattern.replace("[", "\\[");
				pattern = pattern.replace("]", "\\]");
				pattern = pattern.replace("(", "\\(");
				pattern = pattern.replace(")", "\\)");
				pattern = pattern.replace("{", "\\{");
				pattern = pattern.replace("}", "\\}");
				pattern = pattern.replace(" ", "\\ ");
				pattern = pattern.replace(".", "\\.");
				pattern = pattern.replace("|", "\\|");
				pattern = pattern.replace("^", "\\^");
				pattern = pattern.replace("$", "\\$");
				pattern = pattern.replace("?", "\\?");
				pattern = pattern.replace("+", "\\+");
				// Must follow the '.' escaping, otherwise the dot of ".*" would be escaped too.
				pattern = pattern.replace("*", ".*");

				filterPattern = Pattern.compile(".*" + pattern.toLowerCase() + ".*");
			} catch (final Exception e) {
				filterPattern = null;
				return;
			}
		}

	}

}
