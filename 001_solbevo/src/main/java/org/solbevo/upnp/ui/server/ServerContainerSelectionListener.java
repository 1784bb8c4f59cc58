/*
 * Shows one container's content in the media server controller's table whenever the widget this
 * listener is attached to is selected. The container and controller are fixed at construction, so
 * each selection shows the same container.
 */
package org.solbevo.upnp.ui.server;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.solbevo.upnp.classes.IUPnPContainer;

/**
 * shows the content of the given container when selected
 */
public class ServerContainerSelectionListener extends SelectionAdapter {
	private final IUPnPContainer container;
	private final AbstractMediaServerController ui;

	public ServerContainerSelectionListener(final IUPnPContainer owner, final AbstractMediaServerController ui) {
		this.container = owner;
		this.ui = ui;
	}

	@Override
	public void widgetSelected(final SelectionEvent e) {
		ui.showContainerContentInTable(container);
	}

}
