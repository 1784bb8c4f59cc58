package org.solbevo.upnp.ui.server;

import org.solbevo.upnp.classes.IUPnPContainer;

/**
 * Contains the current container content.
 */
public class ServerEventContainerContent extends AbstractServerEvent {
	/**
	 * Fixed at construction; getContent returns this same reference.
	 */
	private final IUPnPContainer content;

	/**
	 * current active container content
	 * 
	 * @param content
	 * @param trigger
	 */
	public ServerEventContainerContent(final IUPnPContainer content, final IServerEvent.Trigger trigger) {
		super(trigger);
		this.content = content;
	}

	/**
	 * The current content of the browsed server
	 * 
	 * @return the current container
	 */
	public IUPnPContainer getContent() {
		return content;
	}

}
