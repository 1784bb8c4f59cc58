package org.solbevo.upnp.classes.impl;

import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.classes.IUPnPObject;

/**
 * <p>
 * Defines an interface for a container that needs to execute additional logic
 * to load its child content. These types of containers are usually lazy loading
 * containers.
 * </p>
 *
 */
public interface ILazyLoadingContainer extends IUPnPContainer {

	/**
	 * Builds the sorting expression applied as content load order.
	 * 
	 * @return the sorting expression applied as content load order (<code>null</code>
	 *         if not specified)
	 */
	public String buildSortingExpression();

	/**
	 * Signals the state of instantiated objects being added to the childs
	 * interstage of this container.
	 * 
	 * @see #notifyChildItemLoaded(IUPnPObject, int)
	 */
	public void loadingStarted();

	/**
	 * Notifies when the loading of contents from backend has completed, so this
	 * class can perform necessary final tasks to validate the input.
	 */
	public void loadingFinished();

	/**
	 * Notifies the container that a new object has been loaded into the childs
	 * collection from its source.
	 * 
	 * @param item
	 *            the newly instantiated {@link IUPnPObject} object and that is
	 *            added to the contained objects collection
	 * @param childCountServer
	 *            the number of objects in the childs collection of the container
	 *            at server side (may be less or greater than the actual number
	 *            of objects in the childs collection, depending on whether the
	 *            objects loaded from the server have been already inserted in
	 *            the object's childs collection and whether the server-side
	 *            childs count is already valid)
	 */
	public void notifyChildItemLoaded(IUPnPObject item, int childCountServer);

	/**
	 * Invoked if an exception occurred while loading
	 */
	public void notifyLoadingProblem(Exception cause);
	
	/**
	 * Allows the proxy object to validate the current content after an update
	 * was detected
	 */
	public void validateContent();
}
