package org.solbevo.upnp.classes;

/**
 * Informed about the progress of loading the children of a container.
 */
public interface IChildLoadingListener {

	void loadingStarted(IUPnPContainer container);

	void notifyChildItemLoaded(IUPnPContainer container, IUPnPObject item, int loadingIndex);

	void notifyLoadingProblem(Exception problem);

	void loadingFinished(IUPnPContainer container);
}
