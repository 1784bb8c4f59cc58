/*
 * Drives the player panel for one media renderer and lets its playlist table accept drag and drop.
 * updateUI receives renderer events and, under LOCK, refreshes the wait cursor, volume scale,
 * buttons, metadata labels, album picture, seek bar and playlist table. Album art loads on an
 * ImageLoaderThread, and the code never starts a second loader while imageLoader is set.
 * ClientListDropHandler handles two kinds of drop. A copy drop asks the owner to take the server
 * content selection, and a move drop reorders the player's playlist under the same LOCK.
 */
package org.solbevo.upnp.ui.renderer;

import java.net.URI;
import java.net.URL;
import java.util.Iterator;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.classes.IUPnPAudioItem;
import org.solbevo.upnp.classes.IUPnPItem;
import org.solbevo.upnp.classes.IUPnPMusicTrack;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.classes.IUPnPVideoItem;
import org.solbevo.upnp.misc.IProgressParticipant;
import org.solbevo.upnp.misc.ProgressStepResult;
import org.solbevo.upnp.misc.StopOnFirstContentParticipant;
import org.solbevo.upnp.renderer.IPlayer;
import org.solbevo.upnp.renderer.IRendererEvent;
import org.solbevo.upnp.renderer.NoPlayer;
import org.solbevo.upnp.ui.UIJob;
import org.solbevo.upnp.ui.internal.ImageLoaderThread;

public class RendererUI extends AbstractRendererUI
{
	/**
	 * Required collaborator: it removes this renderer's device when the connection drops and takes
	 * the selection on copy drops.
	 */
	private final MediaRendererController	owner;
	/**
	 * System cursor fetched lazily on first busy state; it belongs to the display, so it is only
	 * set, never disposed here.
	 */
	private Cursor							cursorWait;

	public RendererUI(final IPlayer player,
			final IPreferenceStore preferences,
			final MediaRendererController owner) throws Exception
	{
		// Java requires the super call first, so base setup has already run before a null owner is
		// rejected.
		super(player, preferences);

		this.cursorWait = null;
		this.owner = owner;

		if (owner == null)
		{
			throw new IllegalArgumentException("Owner required");
		}
	}

	/**
	 * Each call builds a new handler, and each handler keeps its own highlighted-row state for
	 * drags.
	 */
	@Override
	protected DropTargetListener createDropHandler()
	{
		return new ClientListDropHandler();
	}

	/**
	 * False only when the player is a NoPlayer.
	 */
	public boolean canPlay()
	{
		return !(player instanceof NoPlayer);
	}

	/**
	 * canCopyDrop calls this once per dragged object to test whether it leads to anything
	 * playable.
	 */
	public void findPlayableContent(
			IProgressParticipant<IUPnPObject, ProgressStepResult> progressListener)
	{
		this.getCommandAdapterForCurrentPlayer().findPlayableContent(
				progressListener);
	}

	/**
	 * The wait cursor is set only if it is not already shown, which avoids redundant setCursor
	 * calls. When idle, null restores the panel's default cursor.
	 */
	private void updateWaitStateCursor()
	{
		final boolean isBusy = this.player.isProcessingCommands(null);

		if (isBusy)
		{
			if (this.cursorWait == null)
			{
				this.cursorWait = this.panelPlayer.getDisplay().getSystemCursor(
						SWT.CURSOR_WAIT);
			}

			if (this.panelPlayer.getCursor() != this.cursorWait)
			{
				this.panelPlayer.setCursor(this.cursorWait);
			}
		}
		else
		{
			this.panelPlayer.setCursor(null);
		}
	}

	@Override
	protected void updateUI(final IRendererEvent event)
	{
		// Returns without touching widgets when the panel is gone or disposed, or when there is no
		// real player. In that case the metadata layout below is skipped too.
		synchronized (LOCK)
		{
			if (this.panelPlayer == null ||
			this.panelPlayer.isDisposed() ||
			this.player instanceof NoPlayer)
			{
				return;
			}

			updateWaitStateCursor();

			// The volume scale is enabled only when the renderer supports volume and also reports
			// itself OK.
			this.scaleVolume.setEnabled(this.player.isVolumeSettingAvailable() &&
			this.player.isPlayerOK());

			switch (event.getEventType())
			{
			case UPDATE_POSITION_INFO:
				updateButtonStates_wosync();
				updateMetadata_wosync();
				updateSeekBarState_wosync();
				break;

			case UPDATE_MUTE:
				if (this.buttonMute == null)
				{
					break;
				}

				if (!this.player.isMuted())
				{
					this.buttonMute.setImage(this.imageMuteOff);
				}
				else
				{
					this.buttonMute.setImage(this.imageMuteOn);
				}
				break;

			case UPDATE_VOLUME_CURRENT:

				if (this.player.isVolumeSettingAvailable())
				{
					// Maps a 0–100 volume onto the scale's span with integer division: volume 37
					// on a 0..200 scale gives 37*200/100 = 74. The tooltip keeps the raw 0–100
					// figure.
					final int volume = (this.player.getCurrentVolume() *
					(this.scaleVolume.getMaximum() - this.scaleVolume.getMinimum())) /
					100;
					this.scaleVolume.setSelection(volume);
					this.scaleVolume.setToolTipText(Integer.toString(this.player.getCurrentVolume()));
				}
				break;

			case UPDATE_TRANSPORT_INFO:

				// A negative play index means no playlist entry is current, so the table is
				// redrawn to drop any playing-row marking.
				if (this.player.getPlaylist().getCurrentPlayIndex() < 0)
				{
					this.viewerTableContainerContent.refresh();
				}

				updateButtonStates_wosync();
				break;

			case PLAYLIST_ENTRY_AUTOCHANGE:
				updateTableSelection_wosync();
				break;

			case NOTIFY_CONNECTION_LOST:
				this.owner.removeDeviceFromMediaRendererArea(this.player.getDevice());
				break;

			// Has no break, so after clearing the table tooltip it goes on into the PLAYLIST_SIZE
			// steps.
			case PLAYLIST_CLEARED:
				final Table table = this.tableContainerContent;
				table.setToolTipText(null);

			case PLAYLIST_SIZE:
				this.viewerTableContainerContent.refresh();
				updateButtonStates_wosync();
				// Column widths are adjusted in a UIJob scheduled with no delay, not inline.
				final UIJob job = new ColumnResizeUIJob(this.tableContainerContent.getDisplay());
				job.schedule(0);
				break;

			// Resets the seek bar to an empty 0..0 range so no stale position shows at the start
			// of a playlist.
			case PLAYLIST_START:
				updateTableSelection_wosync();

				if (this.seekBar != null)
				{
					this.seekBar.setMinimum(0);
					this.seekBar.setMaximum(0);
					this.seekBar.setSelection(0);
				}
				break;

			}
		}

		// Runs outside LOCK, after all widget text for this event has been set.
		if (this.panelMetadata != null)
		{
			this.panelMetadata.layout();
		}

	}

	/**
	 * The playlist entry at the current play index wins over the renderer's reported track
	 * metadata, but only while that index is inside the playlist. Missing fields fall back to
	 * empty strings, and the title falls back to "--".
	 */
	private void updateMetadata_wosync()
	{
		IUPnPItem item = this.player.getCurrentTrackMetaData();
		final int currentPlayedIndex = this.player.getPlaylist().getCurrentPlayIndex();

		if (currentPlayedIndex > -1 &&
		this.player.getPlaylist().getNumberOfElements() > currentPlayedIndex)
		{
			item = this.player.getPlaylist().getItem(currentPlayedIndex);
		}

		String genre = "";
		String album = "";
		String artist = "";
		String title = "--";

		final long timeTrackCurrent = this.player.getCurrentTrackTimeInMillis();
		final long timeTrackDuration = this.player.getCurrentTrackDurationInMillis();
		final String sTrackLength = UPnPUtil.convertTimeMillisToString(
				timeTrackDuration, false);

		// The flag passed for elapsed time is true only when the formatted duration is longer than
		// six characters.
		String duration = UPnPUtil.convertTimeMillisToString(timeTrackCurrent,
				sTrackLength.length() > 6);

		// An unknown or zero duration shows elapsed time alone, with no "/total" part.
		if (timeTrackDuration > 0)
		{
			duration += ("/" + sTrackLength);

		}

		if (item != null)
		{
			if (item.getCreator() != null)
			{
				artist = item.getCreator();
			}

			// For music tracks, a non-empty joined artist list replaces the creator. An empty list
			// keeps the creator.
			if (item instanceof IUPnPMusicTrack)
			{
				final IUPnPMusicTrack track = (IUPnPMusicTrack) item;
				{
					final String artists = UPnPUtil.arrayToString(track.getArtists());

					if (artists != null && artists.length() > 0)
					{
						artist = artists;
					}
				}

				final String albums = UPnPUtil.arrayToString(track.getAlbums());

				if (albums != null && albums.length() > 0)
				{
					album = albums;
				}
			}

			// With else-if, an item that is both audio and video takes its genres from the audio
			// side.
			if (item instanceof IUPnPAudioItem)
			{
				final IUPnPAudioItem audioItem = (IUPnPAudioItem) item;
				final String genres = UPnPUtil.arrayToString(audioItem.getGenres());

				if (genres != null && genres.length() > 0)
				{
					genre = genres;
				}
			}
			else
			if (item instanceof IUPnPVideoItem)
			{
				final IUPnPVideoItem videoItem = (IUPnPVideoItem) item;
				final String genres = UPnPUtil.arrayToString(videoItem.getGenres());

				if (genres != null && genres.length() > 0)
				{
					genre = genres;
				}
			}

			if (item.getTitle() != null)
			{
				title = item.getTitle();
			}
		}

		// SWT labels treat a single & as a mnemonic marker, so it is doubled to show a literal
		// ampersand. The tooltip is reset only when it differs from the label text.
		this.labelArtist.setText(artist.replace("&", "&&"));
		if (!this.labelArtist.getText().equals(this.labelArtist.getToolTipText()))
		{
			this.labelArtist.setToolTipText(this.labelArtist.getText());
		}

		this.labelAlbum.setText(album.replace("&", "&&"));
		if (!this.labelAlbum.getText().equals(this.labelAlbum.getToolTipText()))
		{
			this.labelAlbum.setToolTipText(this.labelAlbum.getText());
		}

		this.labelGenre.setText(genre.replace("&", "&&"));
		if (!this.labelGenre.getText().equals(this.labelGenre.getToolTipText()))
		{
			this.labelGenre.setToolTipText(this.labelGenre.getText());
		}

		this.labelTitle.setText(title.replace("&", "&&"));
		if (!this.labelTitle.getText().equals(this.labelTitle.getToolTipText()))
		{
			this.labelTitle.setToolTipText(this.labelTitle.getText());
		}

		this.labelTimeDuration.setText(duration);

		// With a current index and table rows, the label shows position over row count: index 2 in
		// 12 rows gives "3/12". Otherwise it uses the renderer's counters. The total appears only
		// when above 1, so track 4 of 1 gives "4/--".
		final StringBuffer buffer = new StringBuffer();

		final int size = this.tableContainerContent.getItemCount();

		if (currentPlayedIndex > -1 && size > 0)
		{
			buffer.append(currentPlayedIndex + 1);
			buffer.append("/");
			buffer.append(size);
		}
		else
		{
			if (this.player != null && this.player.getCurrentTrackNumber() > 0)
			{
				buffer.append(Integer.toString(this.player.getCurrentTrackNumber()));
			}
			else
			{
				buffer.append("--");
			}

			buffer.append("/");

			if (this.player != null && this.player.getNumberOfTracks() > 1)
			{
				buffer.append(Integer.toString(this.player.getNumberOfTracks()));
			}
			else
			{
				buffer.append("--");
			}
		}

		this.labelTrack.setText(buffer.toString());

		updateAlbumImage_wosync(item);

		this.panelLabels.layout(false);
	}

	/**
	 * The label's data holds the URL of the picture on show, and the placeholder is recognised by
	 * identity with URL_MISSING_ALBUM_PICTURE. Music tracks use album art, and other items use
	 * their icon.
	 */
	private void updateAlbumImage_wosync(final IUPnPItem item)
	{
		final Image imageCurrent = this.labelAlbumPicture.getImage();
		final URL urlCurrent = (URL) this.labelAlbumPicture.getData();

		final boolean isCurrentDefault = urlCurrent == URL_MISSING_ALBUM_PICTURE;

		URL urlNew = null;

		try
		{
			if (item instanceof IUPnPMusicTrack)
			{
				final URI uri = ((IUPnPMusicTrack) item).getAlbumArtURI();

				if (uri != null)
				{
					urlNew = uri.toURL();
				}
			}
			else if (item != null)
			{
				final URI uri = item.getIconURI();

				if (uri != null)
				{
					urlNew = uri.toURL();
				}
			}

			// A missing new URL, or no URL recorded on the label, falls back to the placeholder
			// and cancels any pending load.
			if (urlNew == null || urlCurrent == null)
			{
				showMissingAlbumPicture_wosync(isCurrentDefault, imageCurrent);
			}
			else
			{
				// A load starts only when the URL changed and no loader is running. The
				// placeholder and its sentinel URL go in first. The old image is disposed unless
				// it was the shared placeholder, and only then does the loader thread start.
				if (!urlCurrent.equals(urlNew) && this.imageLoader == null)
				{
					this.labelAlbumPicture.setImage(IMAGE_MISSING_ALBUM_PICTURE);
					this.labelAlbumPicture.setData(URL_MISSING_ALBUM_PICTURE);

					if (!isCurrentDefault && imageCurrent != null)
					{
						imageCurrent.dispose();
					}

					this.imageLoader = new ImageLoaderThread(new AlbumImageLoader(
							this.labelAlbumPicture.getDisplay(), urlNew));
					this.imageLoader.start();
				}
			}
		}
		catch (final Exception ex)
		{
			// A URI that cannot become a URL lands here and the placeholder is shown instead.
			ex.printStackTrace();

			showMissingAlbumPicture_wosync(isCurrentDefault, imageCurrent);
		}

	}

	/**
	 * Clears the zoom tracker's image and stops any pending loader. The label is swapped only when
	 * it isn't already on the placeholder, because the shared placeholder image must never be
	 * disposed.
	 */
	private void showMissingAlbumPicture_wosync(final boolean isCurrentDefault, final Image imageCurrent)
	{
		this.coverZoomTracker.setCompleteImage(null);

		if (this.imageLoader != null)
		{
			this.imageLoader.giveUp();
			this.imageLoader = null;
		}

		if (!isCurrentDefault)
		{
			this.labelAlbumPicture.setImage(IMAGE_MISSING_ALBUM_PICTURE);
			this.labelAlbumPicture.setData(URL_MISSING_ALBUM_PICTURE);

			if (imageCurrent != null)
			{
				imageCurrent.dispose();
			}
		}
	}

	/**
	 * Remembers which row is highlighted and its original foreground so the colour can be restored
	 * when the pointer moves on or leaves.
	 */
	private class ClientListDropHandler extends DropTargetAdapter
	{
		private TableItem	lastDragOverItem			= null;
		private Color	colorOriginalDragOverItem	= null;

		@SuppressWarnings("deprecation")
		public void dragEnter(final DropTargetEvent event)
		{
			Color newOldColor = null;

			// With no operation chosen, or no row under the pointer, the drop defaults to copy.
			if (event.detail == DND.DROP_NONE)
			{
				event.detail = DND.DROP_COPY;
			}
			else if (event.item == null)
			{
				event.detail = DND.DROP_COPY;
			}

			// The hovered row is turned blue, and its colour from before the highlight is saved
			// for restoring.
			if (event.item != null)
			{
				newOldColor = ((TableItem) event.item).getForeground();
				moveDragOverMark(null, null, (TableItem) event.item);
				this.lastDragOverItem = (TableItem) event.item;
				this.colorOriginalDragOverItem = newOldColor;
			}

			// Picks the first offered data type that LocalSelectionTransfer accepts; drop later
			// ignores any other type.
			final int n = event.dataTypes.length;
			for (int i = 0; i < n; i++)
			{
				if (LocalSelectionTransfer.getTransfer()
						.isSupportedType(event.dataTypes[i]))
				{
					event.currentDataType = event.dataTypes[i];
					break;
				}
			}

		}

		/**
		 * Restores the last highlighted row to its saved colour and forgets it.
		 */
		public void dragLeave(final DropTargetEvent event)
		{
			moveDragOverMark(this.lastDragOverItem,
					this.colorOriginalDragOverItem, null);
			this.lastDragOverItem = null;
			this.colorOriginalDragOverItem = null;
		}

		@SuppressWarnings("deprecation")
		public void dragOver(final DropTargetEvent event)
		{
			// When no operation is chosen, it becomes a move if the source allows moving.
			if (event.detail == DND.DROP_NONE)
			{
				if ((event.operations & DND.DROP_MOVE) == DND.DROP_MOVE)
				{
					event.detail = DND.DROP_MOVE;
				}
			}

			if (event.item instanceof TableItem)
			{
				// Only rows of this panel's table are highlighted. The saved colour is replaced
				// only when the mark moved to a new row. Re-reading it while the row is already
				// blue would save blue as the original.
				if (((TableItem) event.item).getParent() == RendererUI.this.tableContainerContent)
				{
					final Color newOldColor = ((TableItem) event.item).getForeground();

					if (moveDragOverMark(this.lastDragOverItem,
							this.colorOriginalDragOverItem, (TableItem) event.item))
					{
						this.lastDragOverItem = (TableItem) event.item;
						this.colorOriginalDragOverItem = newOldColor;
					}
				}
			}

			// A copy is allowed only when every selected object leads to playable content. No
			// insert marker is shown for it.
			if (event.detail == DND.DROP_COPY)
			{

				if (!canCopyDrop(LocalSelectionTransfer.getTransfer()
						.getSelection()))
				{
					event.detail = DND.DROP_NONE;
					return;
				}

				event.feedback = DND.FEEDBACK_NONE;
				return;
			}
			else if (event.detail == DND.DROP_MOVE)
			{

				// A move shows an insert-before marker with scrolling and is kept only if
				// canMoveDrop accepts the target. Any other case falls through and is rejected
				// below.
				if (event.item != null)
				{
					final int indexToMove = RendererUI.this.tableContainerContent.getSelectionIndex();
					final TableItem itemDestToInsertBefore = ((TableItem) event.item);
					final int indexToInsertBefore = RendererUI.this.tableContainerContent.indexOf(itemDestToInsertBefore);

					event.feedback = DND.FEEDBACK_INSERT_BEFORE | DND.FEEDBACK_SCROLL;

					if (canMoveDrop(indexToMove, indexToInsertBefore))
					{
						return;
					}
				}
			}

			event.feedback = DND.FEEDBACK_NONE;
			event.detail = DND.DROP_NONE;
		}

		private boolean moveDragOverMark(final TableItem oldItem,
				final Color oldOriginalColor, final TableItem newItem)
		{
			// Returns false when the mark stays on the same row, so callers keep their saved
			// colour.
			if (oldItem == newItem)
			{
				return false;
			}

			if (oldItem != null && oldOriginalColor != null)
			{
				oldItem.setForeground(oldOriginalColor);
			}

			if (newItem != null)
			{
				newItem.setForeground(newItem.getDisplay()
						.getSystemColor(SWT.COLOR_BLUE));
			}

			return true;
		}

		/**
		 * The copy branch does not read the event data. It hands over the owner's current server
		 * selection instead.
		 */
		@SuppressWarnings("deprecation")
		public void drop(final DropTargetEvent event)
		{
			if (!LocalSelectionTransfer.getTransfer()
					.isSupportedType(event.currentDataType))
			{
				return;
			}

			if (event.detail == DND.DROP_NONE)
			{
				if ((event.operations & DND.DROP_MOVE) == DND.DROP_MOVE)
				{
					event.detail = DND.DROP_MOVE;
				}
			}

			if (event.detail == DND.DROP_COPY)
			{

				RendererUI.this.owner.takeServerContentSelection();
			}
			else if (event.detail == DND.DROP_MOVE)
			{

				// The playlist move and the table refresh run under the LOCK that updateUI also
				// holds, so event updates cannot interleave with the reorder.
				synchronized (RendererUI.this.LOCK)
				{
					final int indexToMove = RendererUI.this.tableContainerContent.getSelectionIndex();
					final TableItem itemDestToInsertBefore = ((TableItem) event.item);

					if (itemDestToInsertBefore == null)
					{
						return;
					}

					final int indexToInsertBefore = RendererUI.this.tableContainerContent.indexOf(itemDestToInsertBefore);

					if (!canMoveDrop(indexToMove, indexToInsertBefore))
					{
						return;
					}

					if (RendererUI.this.player.getPlaylist()
							.getNumberOfElements() >= 1)
					{
						RendererUI.this.player.getPlaylist()
								.move(indexToMove, indexToInsertBefore);
						RendererUI.this.viewerTableContainerContent.refresh();
					}
				}
			}

		}

		/**
		 * Null, empty or non-structured selections are refused. For each object, hasMatch is read
		 * after findPlayableContent returns, and a single object without a match refuses the whole
		 * drop.
		 */
		private boolean canCopyDrop(final ISelection selection)
		{
			if (selection == null || selection.isEmpty() ||
			!(selection instanceof IStructuredSelection))
			{
				return false;
			}

			final IStructuredSelection sS = (IStructuredSelection) selection;

			final Iterator<?> it = sS.iterator();

			while (it.hasNext())
			{
				final Object o = it.next();

				if (!(o instanceof IUPnPObject))
				{
					return false;
				}
				else
				{
					final StopOnFirstContentParticipant progressListener = new StopOnFirstContentParticipant(
							(IUPnPObject) o);

					RendererUI.this.findPlayableContent(progressListener);

					if (!progressListener.hasMatch())
					{

						return false;
					}
				}
			}

			return true;
		}

		/**
		 * Refuses a target above the first row, the row being moved, or the row right after it,
		 * since inserting row i before row i+1 leaves the order unchanged. Both indices must be at
		 * least the current play index + 2, which pins the playing entry and the one after it.
		 * With index 3, row 5 may go before row 7 but not before row 6. With index -1, row 0 can't
		 * move.
		 */
		private boolean canMoveDrop(final int indexToMove,
				final int indexToInsertBefore)
		{
			if (indexToInsertBefore < 0 || indexToInsertBefore == indexToMove ||
			indexToInsertBefore == indexToMove + 1)
			{
				return false;
			}

			if (!(indexToMove >= RendererUI.this.player.getPlaylist()
					.getCurrentPlayIndex() + 2 &&
			indexToInsertBefore >= RendererUI.this.player.getPlaylist()
					.getCurrentPlayIndex() + 2))
			{
				return false;
			}
			return true;
		}

	}
}
