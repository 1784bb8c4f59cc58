/*
 * Supplies the search step for loading a server-side search container. Each call forwards the
 * context container's id, the start index, the count and the fixed search expression to the Search
 * command, and returns its parsed result. The id is cast to ContainerIdentifier, so any other
 * identifier type throws ClassCastException.
 */
package org.solbevo.upnp.classes.impl;

import java.rmi.RemoteException;

import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.command.Search;
import org.solbevo.upnp.internal.ParseContentResult;
import org.solbevo.upnp.misc.IContentSource;
import org.solbevo.upnp.misc.Identifier;

/**
 * Loads a server side generated container by a Search() command.
 *
 */
class ServerSearchContainerLoaderThread extends AbstractSearchContainerLoaderThread {

	private final Search command;
	private final String searchExpression;

	public ServerSearchContainerLoaderThread(ServerSearchContainer owner,
			Search command, String searchExpression) {
		super(owner);
		this.command = command;
		this.searchExpression = searchExpression;
	}

	@Override
	protected ParseContentResult search(IContentSource source, IUPnPContainer containerContext,
			int indexStart, int count) throws RemoteException {
		return command.search((Identifier.ContainerIdentifier) containerContext.getId(), indexStart, count, searchExpression);
	}
}
