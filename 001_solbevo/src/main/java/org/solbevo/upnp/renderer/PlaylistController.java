package org.solbevo.upnp.renderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.solbevo.upnp.classes.IUPnPItem;
import org.solbevo.upnp.misc.PlaylistItemContext;
import org.solbevo.upnp.misc.PlaylistUtil;
import org.solbevo.upnp.misc.StopOnFirstContentParticipant;

/**
 * Controller for all operation on play list.
 * 
 * 
 * @param <Controller>
 *            network implementation
 */
public class PlaylistController<Controller> {

	/**
	 * Status of playlist.
	 */
	public enum PlayState {
		UNDEFINED, STARTED, PLAYING
	}

	private static final Logger LOG = Logger.getLogger(PlaylistController.class.getName());

	private final ArrayList<IUPnPItem> listItems = new ArrayList<IUPnPItem>();
	/**
	 * -1 means no track is current (the playlist is reset).
	 */
	private int currentPlayedIndex = -1;
	/**
	 * Mirrors currentPlayedIndex after every index switch. AUTOSELECTION uses it.
	 */
	private int lastPlayedIndex = -1;

	private int selectionIndex = -1;

	/**
	 * Id of the batch most recently passed to addToPlaylist.
	 */
	private String lastTxId = null;
	/**
	 * Ids of superseded or cleared batches. Any later add with one of these ids is dropped.
	 */
	private final HashSet<String> setTxIdsCanceld = new HashSet<String>();

	private PlayState playState = PlayState.UNDEFINED;
	private boolean repeatingOn = false;

	/**
	 * Get index of current played track.
	 * 
	 * @return int. If value is < 0, playlist is reset.
	 */
	public int getCurrentPlayIndex() {
		return currentPlayedIndex;
	}

	/**
	 * Set index of selected track.
	 * 
	 * @param int index
	 */
	public void setSelectionIndex(int index) {
		selectionIndex = index;
	}

	/**
	 * Set index of currently played track.
	 * 
	 * @param int index
	 */
	public void setCurrentPlayIndex(int index) {
		currentPlayedIndex = index;
	}

	/**
	 * Set play status.
	 * 
	 * @param newState
	 */
	public void setPlayState(PlayState newState) {
		playState = newState;
	}

	/**
	 * Get play status.
	 * 
	 * @return {@link PlayState}.
	 */
	public PlayState getPlayState() {
		return playState;
	}

	/**
	 * Add item(s) to playlist.
	 * 
	 * @param itemContext
	 * 
	 * @return number of added elements.
	 */
	public int addToPlaylist(PlaylistItemContext itemContext) {
		// A new id cancels the previous batch. Example: ids A then B cancel A; a late A then
		// returns 0 and also cancels B. A null id is never stored here, so null batches are always
		// accepted.
		if (lastTxId != null && lastTxId.equals(itemContext.getTxId()) == false) {
			// Once the set holds more than 10 ids it is emptied before the next add, so older
			// cancellations are forgotten.
			if (setTxIdsCanceld.size() > 10) {
				setTxIdsCanceld.clear();
			}
			setTxIdsCanceld.add(lastTxId);
		}
		lastTxId = itemContext.getTxId();

		if (setTxIdsCanceld.contains(lastTxId)) {
			return 0;
		}

		// Filter items which cannot be processed.
		List<IUPnPItem> listPlayableItems = new ArrayList<IUPnPItem>(itemContext.getItems().size());
		// Keeps only items for which the player finds playable content. Other items are dropped
		// without notice.
		for (IUPnPItem item : itemContext.getItems()) {
			StopOnFirstContentParticipant progressListener = new StopOnFirstContentParticipant(item);
			player.findPlayableContent(progressListener);
			if (progressListener.hasMatch() == false) {
				continue;
			}

			listPlayableItems.add(item);
		}

		// Must be computed before appending. If the last track was playing, the device has no next
		// item, and the new items give it one.
		boolean currentlLastTrackIsPlaying = (listItems.isEmpty() == false && getCurrentPlayIndex() == listItems
				.size() - 1);

		if (itemContext.isFilterDuplicates()) {
			PlaylistUtil.addWithFilteringDuplicates(listItems, listPlayableItems);
		} else {
			listItems.addAll(listPlayableItems);
		}

		if (currentlLastTrackIsPlaying == true && listPlayableItems.isEmpty() == false) {
			prepareNextTrack_wosync();
		}

		// Counts playable items before duplicate filtering, so it can exceed the number actually
		// added.
		return listPlayableItems.size();
	}

	/**
	 * Clear the playlist.
	 */
	public void clearPlaylist() {
		// Cancels the current batch, so further chunks with the same id are ignored.
		// lastPlayedIndex and playState stay unchanged.
		currentPlayedIndex = -1;

		if (lastTxId != null) {
			setTxIdsCanceld.add(lastTxId);
		}
		lastTxId = null;

		listItems.clear();
		selectionIndex = -1;
	}

	/**
	 * Check setting of property.
	 * 
	 * @return boolean
	 */
	public boolean isRepeatingOn() {
		return repeatingOn;
	}

	/**
	 * Set repeating.
	 * 
	 * @param repeatingOn
	 */
	public void setRepeatingOn(boolean repeatingOn) {
		this.repeatingOn = repeatingOn;
	}

	/**
	 * Get next track of current played item.
	 * 
	 * @return IUPnPItem or null, if not available.
	 */
	public IUPnPItem getNextItem() {
		if (player == null) {
			return null;
		}

		if (currentPlayedIndex < 0) {
			return null;
		}

		// There is no next item unless the player is playing or recording.
		if (player.isPlayingOrRecording() == false) {
			return null;
		}

		// Past the end it wraps only with repeat. Example: size 3, index 2 gives item 0 with
		// repeat, otherwise null.
		if (listItems.size() <= currentPlayedIndex + 1) {
			if (repeatingOn == false) {
				return null;
			}
			return getItem(0);
		}

		return getItem(currentPlayedIndex + 1);
	}

	/**
	 * Get an item.
	 * 
	 * @param int index.
	 * @return IUPnPItem or null.
	 */
	public IUPnPItem getItem(int index) {
		if (index < 0) {
			return null;
		}

		if (listItems.size() <= index) {
			return null;
		}

		return listItems.get(index);
	}

	/**
	 * Process next event.
	 */
	public void handleAutoNext() {
		// Fires the autochange event and re-prepares only when a new index exists.
		if (switchToNextPlaylistIndex(true) > -1) {
			player.fireStateChange(new TypeRendererEvent(IRendererEvent.EventType.PLAYLIST_ENTRY_AUTOCHANGE));
			prepareNextTrack_wosync();
		}
	}

	/**
	 * Move the current index forward or backward.
	 * 
	 * @return new index or -1, if not possible.
	 */
	private int switchToNextPlaylistIndex(boolean increase) {
		// Resets the state on every call, including the calls that return -1.
		setPlayState(PlayState.UNDEFINED);
		if (listItems.isEmpty()) {
			return -1;
		}

		try {
			if (increase == true) {
				// Example: size 3, index 2 becomes 3, then 0 with repeat. Without repeat it stays
				// -1 and -1 is returned.
				currentPlayedIndex++;
				if (listItems.size() <= currentPlayedIndex) {
					currentPlayedIndex = -1;
					if (repeatingOn == false) {
						return -1;
					}

					currentPlayedIndex = 0;
				}
			} else {
				// Going backward never wraps. At index 0 or -1 the index is left unchanged.
				if (currentPlayedIndex < 1) {
					return -1;
				}
				currentPlayedIndex--;
				if (listItems.size() <= currentPlayedIndex) {
					return -1;
				}
			}

			IUPnPItem item = listItems.get(currentPlayedIndex);
			if (item == null) {
				return -1;
			}
		} finally {
			// Runs on every return inside the try, including the -1 returns. A selection sitting
			// on the preceding index moves along, e.g. selection 2 while moving from 2 to 3
			// becomes 3.
			lastPlayedIndex = currentPlayedIndex;
			if (selectionIndex == currentPlayedIndex - 1) {
				selectionIndex = currentPlayedIndex;
			}
		}

		return currentPlayedIndex;
	}

	/**
	 * Get number of playlist elements.
	 */
	public int getNumberOfElements() {
		return listItems.size();
	}

	/**
	 * Shuffle elements in playlist.
	 */
	public boolean shuffle() {
		if (listItems.size() < 2) {
			return false;
		}
		// The current item is located again after shuffling and the next track is re-prepared.
		IUPnPItem currentItem = getItem(currentPlayedIndex);
		Collections.shuffle(listItems);
		if (currentItem != null) {
			currentPlayedIndex = listItems.indexOf(currentItem);
			prepareNextTrack_wosync();
		}
		return true;
	}

	/**
	 * Remove element. Start player if necessary
	 */
	public void remove(int index) throws MessageException {
		int size = getNumberOfElements();
		if (size < 1) {
			return;
		}

		if (index < 0 || index >= size) {
			return;
		}

		listItems.remove(index);
		// Removing an earlier item shifts the current item down by one. Removing the current item
		// restarts at the same index, which is now the following track. If it was the last track,
		// startPlayer leaves the index at -1.
		if (index < currentPlayedIndex) {
			currentPlayedIndex--;
		} else if (index == currentPlayedIndex) {
			player.doStop();
			startPlayer(index);
		} else if (index == currentPlayedIndex + 1) {
			// Next item changed: re-create queued command
			prepareNextTrack_wosync();
		}

		// Notify.
		player.fireStateChange(new TypeRendererEvent(IRendererEvent.EventType.PLAYLIST_SIZE));
	}

	/**
	 * Start player for track index.
	 * 
	 * @param index
	 *            position
	 * @throws MessageException
	 */
	protected void startPlayer(int index) throws MessageException {
		if (player == null) {
			return;
		}

		// Cleared first, so a missing track leaves the playlist reset.
		setCurrentPlayIndex(-1);
		IUPnPItem track = getItem(index);
		if (track == null) {
			return;
		}

		// Set before playItem so that the next-item preparation reads the new index.
		setCurrentPlayIndex(index);

		try {
			if (player.playItem(track) == false) {
				throw new MessageException("Couldn't play track '" + track.getTitle() + "'");
			}

			setPlayState(PlayState.STARTED);
			player.fireStateChange(new TypeRendererEvent(IRendererEvent.EventType.PLAYLIST_START));
			prepareNextTrack_wosync();
		} catch (MessageException ex) {
			player.doStop();
			throw ex;
		} catch (Exception ex) {
			PlaylistController.LOG.log(Level.FINER, "Couldn't start player", ex);
			player.doStop();
		}
	}

	/**
	 * Move elements inside of the playlist.
	 * 
	 * @param int indexFrom.
	 * @param int indexTo.
	 */
	public void move(int indexFrom, int indexTo) {
		// indexTo is the position in the list before removal. Moving forward, removal shifts it by
		// one. Example: [a,b,c,d] with move(0,3) gives [b,c,a,d]. No bounds check is made, and
		// currentPlayedIndex is not adjusted.
		IUPnPItem itemToMove = listItems.remove(indexFrom);
		if (indexFrom >= indexTo) {
			listItems.add(indexTo, itemToMove);
		} else {
			listItems.add(indexTo - 1, itemToMove);
		}
	}

	/**
	 * Get playlist items.
	 * 
	 * @return IUPnPItem[]. Never null, but may be empty.
	 */
	public IUPnPItem[] getItems() {
		return listItems.toArray(new IUPnPItem[listItems.size()]);
	}

	/**
	 * Handle a play action.
	 * 
	 * @param actionType
	 */
	public void handlePlayAction(PlayAction actionType) {
		switch (actionType) {
		case START_PLAYLIST:
			// Advances from the current index. From -1 this starts at 0.
			player.doStop();
			switchToNextInPlaylist();
			break;
		case CURRENT_SELECTION: {
			player.doStop();

			// Set one before the selection so that advancing lands on it. With no selection (-1)
			// playback starts at 0.
			int index = selectionIndex;
			if (index > -1) {
				index--;
			}
			setCurrentPlayIndex(index);
			switchToNextInPlaylist();
		}
			break;

		case SIMPYPLAYCOMMAND:
			player.doPlay();
			break;

		// Paused resumes. Stopped with the last played track still selected replays it. Otherwise
		// it falls through to default.
		case AUTOSELECTION: {
			if (player.isPaused() == true) {
				handlePlayAction(PlayAction.SIMPYPLAYCOMMAND);
				return;
			} else if (lastPlayedIndex > -1 && selectionIndex == lastPlayedIndex && player.isStopped() == true) {
				handlePlayAction(PlayAction.CURRENT_SELECTION);
				return;
			}
		}
		default:
			handlePlayAction(PlayAction.START_PLAYLIST);
			break;
		}
	}

	/**
	 * Switch to next in playlist.
	 */
	public void switchToNextInPlaylist() {
		int item = switchToNextPlaylistIndex(true);
		if (item < 0) {
			return;
		}
		// The index has already advanced here. The actual start happens later in the queued
		// command.
		player.processCommand(new PlayItemCommand(item));
	}

	/**
	 * Switch to previous in playlist.
	 */
	public void switchToPreviousInPlaylist() {
		int item = switchToNextPlaylistIndex(false);
		if (item < 0) {
			return;
		}
		player.processCommand(new PlayItemCommand(item));
	}

	/**
	 * Prepare track with device.
	 */
	private void prepareNextTrack_wosync() {
		// The command removes older queued instances of itself, so repeated calls collapse into
		// one.
		player.processCommand(new PrepareNextItemCommand(this));
	}

	/**
	 * Play actions to start prozess of switching to other position.
	 * 
	 */
	public enum PlayAction {
		AUTOSELECTION, SIMPYPLAYCOMMAND, START_PLAYLIST, CURRENT_SELECTION
	}

	private final AbstractPlayer player;

	/**
	 * Contructor to access playlist.
	 * 
	 * @param player
	 *            not null.
	 */
	public PlaylistController(AbstractPlayer player) {
		// Assigned before the check, but the exception still prevents any use of a null player.
		this.player = player;
		if (player == null) {
			throw new IllegalArgumentException("player required");
		}
	}
}
