package org.solbevo.upnp.classes;

import org.solbevo.upnp.misc.IterableList;
import org.solbevo.upnp.misc.ViewContentColumn;

/**
 * UPnP container (object.container).
 */
public interface IUPnPContainer extends IUPnPObject {

	/**
	 * @param unblockedCaller notified about the progress while the children load; <code>null</code>
	 *        blocks until all children are loaded.
	 */
	IterableList<IUPnPObject> getAllChilds(IChildLoadingListener unblockedCaller);

	int getExpectedChildCount();

	boolean isResolved();

	/**
	 * @return time of the last resolve in milliseconds, -1 if not resolved.
	 */
	long getResolveTime();

	boolean isSearchable();

	ViewContentColumn[] getViewConfiguration();

	/**
	 * Drops the loaded children.
	 */
	void clear();
}
