/*
 * Models a container whose entries come from a Search request run on the server. The constructor
 * builds a Search command for the device that owns the Browse command's service and keeps the
 * search expression. createLoader passes both to a new loader thread.
 */
package org.solbevo.upnp.classes.impl;

import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.command.Browse;
import org.solbevo.upnp.command.Search;

/**
 * A server side (virtual) container which represents the result of a Search()
 * request.
 */
public class ServerSearchContainer extends AbstractSearchContainer {

	private final String searchExpression;

	private final Search searchCommand;

	public ServerSearchContainer(Browse command,
			IUPnPContainer containerParent, String expression) throws Exception {
		super(command, containerParent);
		searchExpression = expression;
		searchCommand = new Search(command.getService().getServiceOwnerDevice());
	}

	@Override
	protected AbstractSearchContainerLoaderThread createLoader() {
		return new ServerSearchContainerLoaderThread(this, searchCommand, searchExpression);
	}
}
