package org.solbevo.upnp.renderer;

import java.util.Collection;
import java.util.Enumeration;

import org.solbevo.upnp.ProtocolDefinition;
import org.solbevo.upnp.classes.IUPnPItem;
import org.solbevo.upnp.classes.IUPnPMusicAlbum;
import org.solbevo.upnp.classes.IUPnPMusicArtist;
import org.solbevo.upnp.classes.IUPnPMusicGenre;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.classes.IUPnPResource;
import org.solbevo.upnp.classes.impl.ILocalElement;
import org.solbevo.upnp.misc.ICommandFilter;
import org.solbevo.upnp.misc.ILayerCommand;
import org.solbevo.upnp.misc.ILayerCommunicationEventDeliveryJobFactory;
import org.solbevo.upnp.misc.ILayerEventListener;
import org.solbevo.upnp.misc.IProgressParticipant;
import org.solbevo.upnp.misc.LayerCommunicationThread;
import org.solbevo.upnp.misc.ProgressStepResult;
import org.solbevo.upnp.misc.ProtocolScope;
import org.solbevo.upnp.renderer.PlaylistController.PlayState;

/**
 * Generic, reusable implementation of the {@link IPlayer} interface.
 * 
 */
public abstract class AbstractPlayer implements IPlayer {

	// ---------------------------------------------------------------------
	// Members
	// ---------------------------------------------------------------------
	/** Name of the renderer player. */
	private final String playerName;
	/**
	 * Thread to handle all renderer-related activities to be executed in a
	 * serial manner
	 */
	private final LayerCommunicationThread<IPlayer, IRendererEvent> handlerEventsCommands;

	// ---------------------------------------------------------------------
	// Inner Classes
	// ---------------------------------------------------------------------
	/**
	 * Combination of an {@link IUPnPResource} and an {@link ProtocolDefinition}
	 * which matches it.
	 */
	public static class ResourceProtocol {
		private final IUPnPResource resource;
		private final ProtocolDefinition protocol;

		public ResourceProtocol(IUPnPResource resource,
				ProtocolDefinition protocol) {
			this.resource = resource;
			this.protocol = protocol;
		}

		public IUPnPResource getResource() {
			return resource;
		}

		public ProtocolDefinition getProtocol() {
			return protocol;
		}

	}

	// ---------------------------------------------------------------------
	// Constructor
	// ---------------------------------------------------------------------
	protected AbstractPlayer(
			final ILayerCommunicationEventDeliveryJobFactory<IPlayer, IRendererEvent> jobFactory,
			final String playerName) {
		this.playerName = playerName;
		// The command thread is started during construction, so commands queued through
		// processCommand are handled from then on, one at a time.
		handlerEventsCommands = new LayerCommunicationThread<>(this,
				"Renderer command processor for ".concat(playerName), jobFactory);

		handlerEventsCommands.start();
	}

	// ---------------------------------------------------------------------
	// IPlayer
	// ---------------------------------------------------------------------
	@Override
	public final String getPlayerName() {
		return playerName;
	}

	/**
	 * Adds the given command to the queue of commands to be executed within the
	 * rendering abstraction thread.
	 * 
	 * @param rendererCommand
	 *            Command to add to the queue.
	 */
	protected void processCommand(
			final ILayerCommand<IPlayer, IRendererEvent> rendererCommand) {
		handlerEventsCommands.addCommand(rendererCommand);
	}

	@Override
	public void addUpdateListener(
			final ILayerEventListener<IPlayer, IRendererEvent> listener) {
		handlerEventsCommands.addListener(listener);
	}

	@Override
	public void removeUpdateListener(
			final ILayerEventListener<IPlayer, IRendererEvent> listener) {
		handlerEventsCommands.removeListener(listener);
	}

	/**
	 * Fires the given {@link IRendererEvent} to all registered listeners.
	 * Implementors should rather use this method to ensure thread data
	 * consistency
	 * 
	 * @param event
	 *            RendererEvent to fire
	 */
	protected void fireStateChange(final IRendererEvent event) {
		// While disconnected, events are dropped rather than queued. A player that never connects,
		// such as NoPlayer, never sends any.
		if (!isConnected()) {
			// Don't update if connection was lost.
			return;
		}

		handlerEventsCommands.sendEvent(event);
	}

	@Override
	public boolean isProcessingCommands(
			ICommandFilter<IPlayer, IRendererEvent> filter) {
		return handlerEventsCommands.inCommandProcessing(filter);
	}

	/**
	 * Gets all protocols that the player can consume.
	 * 
	 * @param scope
	 *            Scope in which the protocol must be capable of being used in.
	 * @return Protocols that the player can consume.
	 */
	protected abstract Collection<ProtocolDefinition> getSupportedProtocols(
			final ProtocolScope scope);

	/** Player-specific shutdown. */
	protected abstract boolean processPlayerStop();

	public abstract boolean playItem(IUPnPItem item) throws MessageException;

	/**
	 * Returns false without stopping when there is no playlist.
	 */
	@Override
	public final boolean doStop() {
		PlaylistController playlist = getPlaylist();
		if (playlist == null) {
			return false;
		}

		// The old state and index are saved so they can be put back if the player-specific stop
		// fails.
		final PlayState stateOld = playlist.getPlayState();
		final int indexOld = playlist.getCurrentPlayIndex();
		/*
		 * Put player state here in case listeners to an update will show
		 * undefined state directly, and there are no further updates
		 */
		playlist.setPlayState(PlayState.UNDEFINED);
		playlist.setCurrentPlayIndex(-1);

		// If the stop fails, the playlist shows its previous state and index again. If it
		// succeeds, it stays UNDEFINED with index -1.
		boolean result = processPlayerStop();
		if (!result) {
			// Restore old state
			playlist.setPlayState(stateOld);
			playlist.setCurrentPlayIndex(indexOld);
		}
		return result;
	}

	/**
	 * Checks the current state of playing the playlist in the playlist
	 * controller state machine and ensures state is updated: The Playlist's
	 * state might change because of the player itself (e.g. stopping within
	 * playlist because player was stopped).
	 */
	protected void processPlaylistStateChange() {
		// Keeps the playlist state in step with what the player reports. STARTED moves to PLAYING
		// once the player plays, and PLAYING ends when the player stops by itself.
		PlaylistController playlist = getPlaylist();
		if (playlist == null) {
			return;
		}

		if (playlist.getCurrentPlayIndex() < 0) {
			// Not playing since no track selected
			return;
		}

		// While STARTED and the player is not yet playing, the state is left unchanged until a
		// later call.
		if (playlist.getPlayState().equals(PlayState.STARTED)) {
			if (isPlayingOrRecording()) {
				// We are done with starting up the playlist
				playlist.setPlayState(PlayState.PLAYING);
			} else {
				// Still waiting for player to begin...
				return;
			}
		} else if (playlist.getPlayState().equals(PlayState.PLAYING)
				&& (isStopped() || (!(isPlayingOrRecording() || isPaused() || isTransitioning())))) {
			/*
			 * The playlist was already in playing state, however playlist was
			 * stopped by in-player event (== not by playlist action).
			 */
			playlist.setPlayState(PlayState.UNDEFINED);

			playlist.switchToNextInPlaylist();
		}
	}

	/**
	 * Traverses the given {@link Collection} of protocols and looks whether one
	 * of them matches one of the {@link IUPnPResource}s defined for the given
	 * {@link IUPnPItem}. Selects the first match as the primarily supported
	 * protocol.
	 * 
	 * @param item
	 *            Item to be inspected for matching resources
	 * @param protocols
	 *            Protocols to look for in the {@link IUPnPItem}'s resources.
	 * @return The first {@link IUPnPResource} matching any
	 *         {@link ProtocolDefinition}s in the given {@link Collection}. May
	 *         return <code>null</code> if no match can be found.
	 */
	public static ResourceProtocol selectProtocolSupportingResource(
			final IUPnPItem item, final Collection<ProtocolDefinition> protocols) {

		// The item must not be null.
		IUPnPResource[] arrResources = item.getResources();
		// Missing resources or protocols mean no match, not an error.
		if ((arrResources == null) || (protocols == null)) {
			return null;
		}

		// Resource order takes priority over protocol order. The first resource that any protocol
		// accepts wins, even if a later resource matches an earlier protocol.
		for (int i = 0; i < arrResources.length; i++) {
			// Resources without protocol info can never match, so they are skipped.
			if (arrResources[i].getProtocolInfo() == null) {
				continue;
			}

			for (final ProtocolDefinition nextProtocol : protocols) {
				if (nextProtocol.isCompatible(arrResources[i].getProtocolInfo())) {
					return new ResourceProtocol(arrResources[i], nextProtocol);
				}
			}
		}

		return null;
	}

	/**
	 * Reports to the progressor whether this player can handle any of the given
	 * elements.
	 * {@link IProgressParticipant#determineProgressElements()} is interpreted
	 * in the following way: An element is valid if
	 * <ul>
	 * <li>it is an {@link IUPnPMusicAlbum}</li>
	 * <li>it is an {@link IUPnPMusicGenre}</li>
	 * <li>it is an {@link IUPnPMusicArtist}</li>
	 * <li>it is an {@link IUPnPItem} <b>and</b> there is a
	 * {@link IUPnPResource} leading to it which matches the
	 * {@link #getSupportedProtocols(ProtocolScope)} of the player depending on
	 * whether the item is considered local or not</li>
	 * </ul>
	 * 
	 * @see org.solbevo.upnp.misc.IProgressParticipant#determineProgressElements()
	 * 
	 * @param progressor
	 *            Participant supplying the elements and receiving the results.
	 */
	protected void findPlayableContent(
			final IProgressParticipant<IUPnPObject, ProgressStepResult> progressor) {
		// Exactly one step result is reported for each element, matching or not.
		Enumeration<IUPnPObject> elements = progressor
				.determineProgressElements();
		while (elements.hasMoreElements()) {
			IUPnPObject item = elements.nextElement();
			boolean match = false;
			// Albums, genres and artists count as playable without checking any resource.
			if (item instanceof IUPnPMusicAlbum) {
				match = true;
			} else if (item instanceof IUPnPMusicGenre) {
				match = true;
			} else if (item instanceof IUPnPMusicArtist) {
				match = true;
			} else if (item instanceof IUPnPItem) {
				// Local elements are checked against LOCAL-scope protocols, all other items
				// against SERVER scope. Anything else that is none of these types is reported as
				// not matching.
				if (item instanceof ILocalElement) {
					match = (selectProtocolSupportingResource((IUPnPItem) item,
							getSupportedProtocols(ProtocolScope.LOCAL)) != null);
				} else {
					match = (selectProtocolSupportingResource((IUPnPItem) item,
							getSupportedProtocols(ProtocolScope.SERVER)) != null);
				}
			}

			progressor.notifyStep(new ProgressStepResult(item, match));
		}
	}

}
