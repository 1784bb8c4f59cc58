/*
 * Handles the search button for the server being browsed. setConnection supplies the connection
 * mediator, and setContext supplies the container to search in; setContext also enables or
 * disables the search button through canSearchEnable. On selection, a search dialog produces a
 * matcher. That matcher becomes either a client-side search container, which filters the content
 * while a progress dialog runs, or a server-side search container built from the UPnP search
 * expression. The controller then shows the resulting container in its table. Any exception is
 * logged, the progress dialog is closed and an error dialog is shown.
 */
package org.solbevo.upnp.ui.server;

import java.util.logging.Level;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.classes.impl.ClientSearchContainer;
import org.solbevo.upnp.classes.impl.ServerSearchContainer;
import org.solbevo.upnp.command.Browse;
import org.solbevo.upnp.misc.IContentSourceAccessor;
import org.solbevo.upnp.search.SearchMatcher;
import org.solbevo.upnp.ui.internal.ProgressDialog;

class ServerSearchSelectionListener extends SelectionAdapter {
	private final AbstractMediaServerController serverUIController;
	private AbstractUIServerConnectionMediator connection = null;
	private IUPnPContainer container = null;

	ServerSearchSelectionListener(final AbstractMediaServerController abstractMediaServerController) {
		this.serverUIController = abstractMediaServerController;
	}

	@Override
	public void widgetSelected(final SelectionEvent e) {
		// The accessor is read only when a connection exists; a missing connection, accessor or
		// container ends the handler silently.
		final IContentSourceAccessor command = connection != null ? connection.getSourceAccessor() : null;
		if (connection == null || command == null || container == null) {
			return;
		}

		ProgressDialog monitorDialog = null;
		try {
			final SearchDialog dialog = new SearchDialog(serverUIController.panelTableNavigation.getShell(), command,
					container);
			if (dialog.open() != IDialogConstants.OK_ID) {
				return;
			}
			final SearchMatcher matcher = dialog.getSearchExpression();
			if (matcher == null) {
				return;
			}
			final String expression = matcher.buildUPnPSearchExpression();
			AbstractMediaServerController.LOG.log(Level.INFO, "Search expression: " + expression);

			IUPnPContainer resultContainer = null;
			// Uses client-side filtering when the user chose it, or when the accessor is not a
			// Browse, since the server search container needs Browse.
			if (dialog.isClientBasedSearch() || !(command instanceof Browse)) {
				// => build up an intermediate container which loads the whole
				// content from the server and matches all elements with the
				// post-filter
				monitorDialog = new ProgressDialog(serverUIController.panelTableNavigation.getShell());
				monitorDialog.setTitle(expression);
				monitorDialog.open();

				// add a client-based filter
				resultContainer = new ClientSearchContainer(command, container, matcher, monitorDialog.getMonitor());
			} else {
				// => build up an intermediate container which only triggers a
				// server search (that's why Browse is required) when the
				// navigation node is entered
				if (expression == null || expression.length() == 0) {
					return;
				}
				resultContainer = new ServerSearchContainer((Browse) command, container, expression);
			}
			serverUIController.showContainerContentInTable(resultContainer);
		} catch (final Exception ex) {
			AbstractMediaServerController.LOG.log(Level.SEVERE, "Search failed", ex);
			if (monitorDialog != null) {
				monitorDialog.close();
			}
			MessageDialog.openError(serverUIController.panelTableNavigation.getShell(), "Search",
					"The search could not be performed: " + ex.getMessage());
		}
	}

	void setContext(final IUPnPContainer parent) {
		this.container = parent;
		// Without a connection the button is always disabled.
		final boolean enable = connection != null ? canSearchEnable(connection.getSourceAccessor(), parent) : false;
		if (!serverUIController.getSearchButton().isDisposed()) {
			serverUIController.getSearchButton().setEnabled(enable);
		}
		if (connection != null) {
			connection.setSelectedContainer(parent);
		}
	}

	static boolean canSearchEnable(final IContentSourceAccessor command, final IUPnPContainer container) {
		if (command == null || container == null) {
			return false;
		}
		// Returns true before the container's searchable flag is checked, so any container
		// qualifies when the accessor has no server search.
		if (!command.isSearchingSupported()) {
			return true; // => no server search support
		}
		if (!container.isSearchable()) {
			return false;
		}
		// => we have online search support, but also check the capabilities
		for (int i = 0; i < SearchDialog.CRITERIA.length; i++) {
			if (!command.isSupportedSearchCriterion(SearchDialog.CRITERIA[i].getPropertyName())) {
				continue;
			}
			return true;
		}
		// => none of the search criteria is supported
		return false;
	}

	public void setConnection(final AbstractUIServerConnectionMediator serverConnection) {
		this.connection = serverConnection;
	}

	public AbstractUIServerConnectionMediator getConnection() {
		return this.connection;
	}

}
