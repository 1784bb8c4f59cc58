/*
 * Queued renderer command that appends the items of a playlist item context to the player's
 * playlist when the command thread runs it. It warns the user on a partial add and always yields
 * one PLAYLIST_SIZE event so listeners can refresh the playlist size.
 */
package org.solbevo.upnp.renderer;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.solbevo.upnp.Activator;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.misc.ILayerCommand;
import org.solbevo.upnp.misc.ILayerCommandQueueAccessor;
import org.solbevo.upnp.misc.PlaylistItemContext;

/**
 * {@link ILayerCommand} implementation to fill the playlist with UPnP items.
 *
 */
class Add2PlaylistCommand implements ILayerCommand<IPlayer, IRendererEvent> {
	/**
	 * Items to add, read only when the command executes.
	 */
	private final PlaylistItemContext itemContext;

	public Add2PlaylistCommand(final PlaylistItemContext itemContext) {
		this.itemContext = itemContext;
	}

	@Override
	public boolean prepare(ILayerCommandQueueAccessor queue) {
		// The queue is not inspected, so the command is always accepted.
		return true;
	}

	@Override
	public Collection<? extends IRendererEvent> execute(IPlayer player) throws RuntimeException {
		int toAdd = itemContext.getItems().size();
		int added = player.getPlaylist().addToPlaylist(itemContext);
		// Warns only on a partial add: with 5 items, 3 added warns, while 0 added or all 5 added
		// shows nothing.
		if (toAdd > added && added > 0) {
			// Show warning
			Activator
					.showStatus(new Status(
							IStatus.WARNING,
							"org.solbevo.upnp",
							Messages.TransferMediaServerSelectionToPlayerListThread_NotAllItemsAdded));
		}
		return Collections.singleton(new TypeRendererEvent(IRendererEvent.EventType.PLAYLIST_SIZE));
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("Add2PlaylistCommand");
		builder.append(" [");
		{
			if (itemContext != null) {
				builder.append("itemContext=");
				builder.append(itemContext);
			}
		}
		builder.append("]");
		return builder.toString();
	}

}
