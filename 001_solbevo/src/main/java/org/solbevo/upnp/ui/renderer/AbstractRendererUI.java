/*
 * Builds and drives an SWT control panel for one media player: a playlist table with drag and
 * drop, transport and playlist buttons, a play drop-down menu, volume and mute controls, and a
 * separate metadata panel with album art, track labels and a clickable seek bar. Button handlers
 * send command objects through a GenericPlayerAdapter wrapped around the player, and player events
 * come back through notifyLayerEvent into the abstract updateUI that subclasses supply. The shared
 * LOCK object guards player access across event delivery, button handlers and disposal. Callers
 * are expected to run the constructor, then createControl and createMetadataPanel, then setup, and
 * finally dispose, which releases the listener, widgets, images and the adapter.
 */
package org.solbevo.upnp.ui.renderer;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sbbi.upnp.devices.UPNPRootDevice;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.solbevo.highdpi.Configuration;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.classes.IUPnPItem;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.misc.ICommandFilter;
import org.solbevo.upnp.misc.ILayerCommand;
import org.solbevo.upnp.misc.ILayerEventListener;
import org.solbevo.upnp.misc.IPlayerAdapter;
import org.solbevo.upnp.renderer.AbstractPlayer;
import org.solbevo.upnp.renderer.GenericPlayerAdapter;
import org.solbevo.upnp.renderer.IPlayer;
import org.solbevo.upnp.renderer.IPlayerStateCommand;
import org.solbevo.upnp.renderer.IRendererEvent;
import org.solbevo.upnp.renderer.IRendererEvent.EventType;
import org.solbevo.upnp.renderer.MessageException;
import org.solbevo.upnp.renderer.NextCommand;
import org.solbevo.upnp.renderer.NoPlayer;
import org.solbevo.upnp.renderer.PauseCommand;
import org.solbevo.upnp.renderer.PlaylistController.PlayAction;
import org.solbevo.upnp.renderer.PreviousCommand;
import org.solbevo.upnp.renderer.RepeatCommand;
import org.solbevo.upnp.renderer.SetVolumeCommand;
import org.solbevo.upnp.renderer.ShuffleCommand;
import org.solbevo.upnp.renderer.StopCommand;
import org.solbevo.upnp.renderer.ToogleMuteCommand;
import org.solbevo.upnp.renderer.TypeRendererEvent;
import org.solbevo.upnp.renderer.builtin.BuiltinAudioPlayer;
import org.solbevo.upnp.renderer.remote.upnp.UPnPRemotePlayer;
import org.solbevo.upnp.ui.AbstractUPnPContentLabelProvider;
import org.solbevo.upnp.ui.IImageOwner;
import org.solbevo.upnp.ui.KeyboardAction;
import org.solbevo.upnp.ui.UIJob;
import org.solbevo.upnp.ui.UIUtil;
import org.solbevo.upnp.ui.internal.BuiltinPlayerConfigurationWindow;
import org.solbevo.upnp.ui.internal.CoverZoomTriggerTracker;
import org.solbevo.upnp.ui.internal.CustomProfileConfigurationWindow;
import org.solbevo.upnp.ui.internal.ImageLoaderThread;
import org.solbevo.upnp.ui.internal.InfoDialogCellEditor;

/**
 * An abstract implementation for a UI to control a player.
 */
public abstract class AbstractRendererUI implements ILayerEventListener<IPlayer, IRendererEvent> {

	/**
	 * Location of the placeholder cover picture; it is also stored as the album label's data
	 * whenever no real cover is shown.
	 */
	protected static URL URL_MISSING_ALBUM_PICTURE = UIUtil.resourceURLFromPlugin(
			"org.solbevo.upnp", "/icons/FolderPicturesRendererMissingAlbumPicture.png"); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Each instance builds its own placeholder image, so dispose releases it. Its width and height
	 * also set the box that loaded covers are scaled down or padded to fit.
	 */
	protected final Image IMAGE_MISSING_ALBUM_PICTURE = ImageDescriptor
			.createFromURL(URL_MISSING_ALBUM_PICTURE).createImage();

	/**
	 * Monitor shared by event delivery, the previous, next and seek handlers, the selection-change
	 * handler and dispose. Holding it keeps a handler from reading the player while dispose sets
	 * it to null.
	 */
	protected final Object LOCK = new Object();
	/**
	 * Pending cover loader; AlbumImageLoader resets it to null when loading succeeds or fails.
	 */
	protected ImageLoaderThread imageLoader = null;

	protected Composite panelPlayer = null;
	protected Composite panelMetadata;
	protected Composite panelLabels = null;
	protected Table tableContainerContent;
	protected TableViewer viewerTableContainerContent;

	/**
	 * Column property keys handed to the table viewer, one for each of the four columns and in the
	 * same order. The cell modifier checks the info and delete keys to decide which cells accept
	 * an editor.
	 */
	private static final String COLUMN_ID_TRACKNO = "track"; //$NON-NLS-1$
	private static final String COLUMN_ID_TITLE = "title"; //$NON-NLS-1$
	private static final String COLUMN_ID_INFO = "info"; //$NON-NLS-1$
	private static final String COLUMN_ID_DELETE = "delete"; //$NON-NLS-1$
	/**
	 * Base widths in pixels, before the display scale factor is applied. The title column never
	 * gets narrower than COLUMN_TITLE_MIN_WIDTH when the resize job runs.
	 */
	private static final int COLUMN_TRACKNO_WIDTH = 20;
	private static final int COLUMN_INFO_WIDTH = 20;
	private static final int COLUMN_DELETE_WIDTH = 20;
	private static final int COLUMN_TITLE_MIN_WIDTH = 150;

	private ToolBar toolBarPlayerButtons;
	private ToolBar toolBarAdditionalButtons;
	private ToolItem buttonEject = null;
	protected ToolItem buttonStop = null;
	protected ToolItem buttonPrevious;
	protected ToolItem buttonPlay = null;

	private Menu menuButtonPlay;
	protected MenuItem menuItemStartPlayingWithFirst;
	protected MenuItem menuItemStartPlayingWithSelected;
	private MenuItem menuItemSendPlayCommand;

	protected ToolItem buttonPause = null;
	protected ToolItem buttonNext = null;
	protected ToolItem buttonRepeat = null;
	protected ToolItem buttonSavePlaylist = null;
	protected ToolItem buttonRandomize = null;

	protected Button buttonMute = null;
	protected Scale scaleVolume = null;
	protected Image imageMuteOn = null;
	protected Image imageMuteOff = null;

	protected Label labelTimeDuration;
	protected Label labelArtist;
	protected Label labelGenre;
	protected Label labelTrack;
	protected Label labelTitle;
	protected Label labelAlbum;
	protected Label labelAlbumPicture;
	protected CoverZoomTriggerTracker coverZoomTracker;

	protected ProgressBar seekBar = null;

	/**
	 * Player behind this UI. dispose sets it to null, and that null is what isDisposed reports.
	 */
	protected IPlayer player;
	/**
	 * Every button command goes through this adapter, built once from the player in the
	 * constructor and disposed together with the UI.
	 */
	private final GenericPlayerAdapter commandAdapter;
	private final IPreferenceStore preferences;

	/**
	 * @param player
	 */
	protected AbstractRendererUI(IPlayer player, IPreferenceStore preferences) throws Exception {
		// The player must be an AbstractPlayer, or the cast below throws a ClassCastException. If
		// connect fails, its exception leaves the constructor and no UI object is created.
		this.player = player;
		this.preferences = preferences;
		this.commandAdapter = new GenericPlayerAdapter((AbstractPlayer) player);
		// The connection check and the connect call sit under LOCK so that no event handler on
		// this instance can see a half-connected player.
		synchronized (LOCK) {
			if (!player.isConnected()) {
				player.connect();
			}
		}
	}

	/**
	 * Ignores events once the UI is disposed (player is null) or once the table widget has been
	 * destroyed. Otherwise it passes the event to the subclass's updateUI while holding LOCK.
	 */
	public void notifyLayerEvent(IPlayer context, IRendererEvent event) {
		synchronized (LOCK) {
			if (isDisposed()) {
				return;
			}
			if (tableContainerContent.isDisposed() || tableContainerContent.getDisplay() == null) {
				return;
			}
			updateUI(event);
		}
	}

	/**
	 * Event method when updates from the player arrive for the current event
	 * sources.
	 * 
	 * @param rendererEvent
	 *            the event
	 */
	protected abstract void updateUI(IRendererEvent rendererEvent);

	/**
	 * Factory method for the drop handler.
	 * 
	 * @return a valid drop target listener instance
	 */
	protected abstract DropTargetListener createDropHandler();

	/**
	 * Builds the player panel on a two-column grid. The title label, table and volume panel each
	 * span both columns. The transport toolbar takes one column when a profile settings toolbar
	 * sits next to it, otherwise two. The panel is returned, and setup later relies on the fields
	 * filled in here.
	 */
	public Control createControl(Composite control) {
		panelPlayer = new Composite(control, SWT.NONE);
		panelPlayer.setBackground(UIUtil.linkColor(panelPlayer, "colorAppBG")); //$NON-NLS-1$

		GridLayout gridLayoutPlayerPanel = new GridLayout();
		gridLayoutPlayerPanel.numColumns = 2;
		gridLayoutPlayerPanel.makeColumnsEqualWidth = false;
		gridLayoutPlayerPanel.marginHeight = 0;
		gridLayoutPlayerPanel.marginWidth = 0;
		gridLayoutPlayerPanel.verticalSpacing = 2;
		gridLayoutPlayerPanel.horizontalSpacing = 2;
		gridLayoutPlayerPanel.marginBottom = 2;
		gridLayoutPlayerPanel.marginRight = 0;
		panelPlayer.setLayout(gridLayoutPlayerPanel);

		Label label = new Label(panelPlayer, SWT.LEFT);
		GridData gridData = new GridData();
		gridData.horizontalSpan = 2;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.grabExcessVerticalSpace = false;
		gridData.grabExcessHorizontalSpace = false;
		label.setLayoutData(gridData);
		UIUtil.assignScaledFont(label);
		label.setBackground(UIUtil.linkColor(label, "colorAppBG")); //$NON-NLS-1$
		// A NoPlayer gets a default heading; any other player's name is appended to the title
		// text.
		if (!(player instanceof NoPlayer)) {
			label.setText(Messages.AbstractUIItemPlayer_PlayerPanelTitleValue
					+ " " + player.getPlayerName()); //$NON-NLS-1$
		} else {
			label.setText(Messages.AbstractUIItemPlayer_PlayerPanelTitleDefault);
		}

		// Single-selection table with full-row highlight. SWT.SINGLE ensures that
		// getSelectionIndex matches the one row the user picked.
		tableContainerContent = new Table(panelPlayer, SWT.FULL_SELECTION | SWT.SINGLE
				| SWT.BORDER);
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.verticalAlignment = SWT.FILL;
		gridData.grabExcessVerticalSpace = true;
		gridData.grabExcessHorizontalSpace = true;
		tableContainerContent.setLayoutData(gridData);
		tableContainerContent.setHeaderVisible(false);
		tableContainerContent.setLinesVisible(false);
		// Tooltip per row: finds the hovered row's position by identity among all items, then
		// builds text from its position, the total row count and the playlist item stored as row
		// data.
		tableContainerContent.addMouseTrackListener(new MouseTrackAdapter() {

			@Override
			public void mouseHover(MouseEvent e) {
				TableItem item = tableContainerContent.getItem(new Point(e.x, e.y));
				int size = tableContainerContent.getItemCount();

				// No row under the pointer, an empty table, or a row with no data clears the
				// tooltip rather than leaving an old one showing.
				if (item == null || size == 0 || item.getData() == null) {
					tableContainerContent.setToolTipText(null);
					return;
				}
				int index = -1;
				TableItem[] arrItems = tableContainerContent.getItems();
				for (int i = 0; i < arrItems.length; i++) {
					if (arrItems[i] == item) {
						index = i;
						break;
					}
				}

				IUPnPItem track = (IUPnPItem) item.getData();
				// If the row is not found in the scan, the tooltip falls back to the bare item
				// title.
				if (index < 0) {
					tableContainerContent.setToolTipText(track.getTitle());
				} else {
					tableContainerContent.setToolTipText(AbstractUPnPContentLabelProvider
							.createItemTooltipText(index, size, track));
				}
			}

		});
		// Pushes the table selection into the playlist. With no selection SWT reports -1, which is
		// passed on unchanged.
		tableContainerContent.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				player.getPlaylist().setSelectionIndex(tableContainerContent.getSelectionIndex());
			}

		});

		// The high-DPI scale factor widens the fixed icon columns. For example, a factor of 1.5
		// turns the 20-pixel track, info and delete columns into 30 pixels each.
		double imagecolumnScaleFactor = Configuration.getInstance().determineCurrent()
				.getGeneralScaleFactor();

		TableColumn column = new TableColumn(tableContainerContent, SWT.NONE, 0);
		column.setAlignment(SWT.LEFT);
		column.setWidth(((int) (COLUMN_TRACKNO_WIDTH * imagecolumnScaleFactor)));
		column.setResizable(false);

		column = new TableColumn(tableContainerContent, SWT.NONE, 1);
		column.setAlignment(SWT.LEFT);
		// The title column starts at its minimum width; ColumnResizeUIJob later gives it all the
		// space the other columns leave free.
		column.setWidth(COLUMN_TITLE_MIN_WIDTH);

		column = new TableColumn(tableContainerContent, SWT.NONE, 2);
		column.setAlignment(SWT.CENTER);
		column.setWidth(((int) (COLUMN_INFO_WIDTH * imagecolumnScaleFactor)));
		column.setResizable(false);

		column = new TableColumn(tableContainerContent, SWT.NONE, 3);
		column.setAlignment(SWT.CENTER);
		column.setWidth(((int) (COLUMN_DELETE_WIDTH * imagecolumnScaleFactor)));
		column.setResizable(false);

		// Column widths are not recalculated during the resize event. A job is queued instead, so
		// the work runs after the event has been handled.
		tableContainerContent.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				ColumnResizeUIJob job = new ColumnResizeUIJob(tableContainerContent.getDisplay());
				job.schedule(0);
			}
		});

		// Measures each row as the client width times the scale factor, so every row reports the
		// full table width. For example, a 300-pixel client area at a factor of 2.0 gives 600.
		tableContainerContent.addListener(SWT.MeasureItem, new Listener() {
			public void handleEvent(Event event) {
				int clientWidth = tableContainerContent.getClientArea().width;
				event.width = ((int) (clientWidth * Configuration.getInstance()
						.determineCurrent().getGeneralScaleFactor()));
			}
		});

		// A vertical bar that appears or disappears changes the usable width without a resize
		// event, so this paint listener compares the bar's visibility with its last known state
		// and queues a column resize only when that state flips.
		tableContainerContent.addPaintListener(new PaintListener() {

			private boolean lastState = tableContainerContent.getVerticalBar().isVisible();

			public void paintControl(PaintEvent e) {
				boolean currentState = tableContainerContent.getVerticalBar().isVisible();
				if (currentState == lastState) {
					return;
				}
				lastState = currentState;
				ColumnResizeUIJob job = new ColumnResizeUIJob(tableContainerContent.getDisplay());
				job.schedule(0);
			}

		});

		UIUtil.assignScaledFont(tableContainerContent);

		viewerTableContainerContent = new TableViewer(tableContainerContent);
		tableContainerContent.setBackground(UIUtil.linkColor(viewerTableContainerContent,
				"colorTableBG")); //$NON-NLS-1$
		// A selection change can enable or disable the play-selected menu entry and other buttons,
		// so the states are recomputed while holding LOCK.
		viewerTableContainerContent
				.addSelectionChangedListener(new ISelectionChangedListener() {

					public void selectionChanged(SelectionChangedEvent event) {
						synchronized (LOCK) {
							updateButtonStates_wosync();
						}
					}
				});
		// Only the info and delete columns take an editor; modify does nothing because those
		// editors act as soon as they are activated. getValue ignores the element argument and
		// returns the first selected object, or an empty string when nothing is selected.
		viewerTableContainerContent.setCellModifier(new ICellModifier() {

			public boolean canModify(Object element, String property) {
				if (property.equals(AbstractRendererUI.COLUMN_ID_INFO)) {
					return true;
				}
				if (property.equals(AbstractRendererUI.COLUMN_ID_DELETE)) {
					return true;
				}
				return false;
			}

			public Object getValue(Object element, String property) {
				ISelection selection = viewerTableContainerContent.getSelection();
				if (!(selection instanceof IStructuredSelection)) {
					return ""; //$NON-NLS-1$
				}
				IUPnPObject entity = (IUPnPObject) ((IStructuredSelection) selection)
						.getFirstElement();

				if (entity == null) {
					return ""; //$NON-NLS-1$
				}

				return entity;
			}

			public void modify(Object element, String property, Object value) {
			}

		});
		// A double click plays the selected row, going straight to the playlist rather than
		// through the command adapter.
		viewerTableContainerContent.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				player.getPlaylist().handlePlayAction(PlayAction.CURRENT_SELECTION);
			}
		});
		// Property keys and cell editors are matched by position: column 2 opens the info dialog,
		// column 3 deletes the row, and the first two columns get a placeholder editor.
		viewerTableContainerContent.setColumnProperties(new String[] {
				AbstractRendererUI.COLUMN_ID_TRACKNO, AbstractRendererUI.COLUMN_ID_TITLE,
				AbstractRendererUI.COLUMN_ID_INFO, AbstractRendererUI.COLUMN_ID_DELETE });
		viewerTableContainerContent.setCellEditors(new CellEditor[] {
				UIUtil.DUMMY_CELLEDITOR,
				UIUtil.DUMMY_CELLEDITOR,
				new InfoDialogCellEditor(tableContainerContent),
				new DeleteItemCellEditor(tableContainerContent) });
		// Attaches the editor support so that a click can activate the info and delete cells, with
		// tab moving between columns and rows.
		TableViewerEditor.create(viewerTableContainerContent,
				new ColumnViewerEditorActivationStrategy(viewerTableContainerContent),
				ColumnViewerEditor.TABBING_MOVE_TO_ROW_NEIGHBOR
						| ColumnViewerEditor.TABBING_HORIZONTAL | ColumnViewerEditor.TABBING_VERTICAL);

		// The playlist object is the viewer's input, so refresh redraws the table straight from
		// the player's current playlist.
		viewerTableContainerContent.setContentProvider(new ClientContainerContentProvider());
		viewerTableContainerContent.setLabelProvider(new ClientContentLabelProvider(this));
		viewerTableContainerContent.setInput(player.getPlaylist());

		// drag & drop of playlist items
		Transfer[] types = new Transfer[] { LocalSelectionTransfer.getTransfer() };
		// The table is a drag source for move operations carrying the local selection. dragStart
		// cancels a drag when no row is selected, and dragFinished clears the shared transfer
		// selection so no stale selection remains.
		DragSource source = new DragSource(tableContainerContent, DND.DROP_MOVE);
		source.setTransfer(types);
		source.addDragListener(new DragSourceAdapter() {

			@Override
			public void dragStart(DragSourceEvent event) {
				int index = tableContainerContent.getSelectionIndex();
				if (index < 0) {
					event.doit = false;
				}
			}

			@Override
			public void dragFinished(DragSourceEvent event) {
				LocalSelectionTransfer.getTransfer().setSelection(null);
			}
		});

		// Drops accept copy or move of the local selection; the subclass supplies the handler that
		// decides what a drop does.
		DropTarget target = new DropTarget(tableContainerContent, DND.DROP_COPY | DND.DROP_MOVE);
		target.setTransfer(types);
		target.addDropListener(createDropHandler());

		// player buttons frame

		toolBarPlayerButtons = new ToolBar(panelPlayer, SWT.FLAT | SWT.HORIZONTAL);
		// The grid data is filled now but applied only after the profile check, because the span
		// depends on whether a settings toolbar takes the second column.
		toolBarPlayerButtons.setBackground(UIUtil.linkColor(toolBarPlayerButtons, "colorAppBG")); //$NON-NLS-1$
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = false;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		// For a UPnP remote player, a settings toolbar is added only when its root device has
		// configurable profiles. That toolbar is created after the transport toolbar, so it lands
		// in the second grid column.
		boolean hasCustomProfiles = false;
		if (player instanceof UPnPRemotePlayer) {
			// check for possible device profile
			UPNPRootDevice rootDevice = ((UPnPRemotePlayer) player).getDevice();
			hasCustomProfiles = !CustomProfileConfigurationWindow.determineConfigurableProfiles(
					rootDevice).isEmpty();
			if (hasCustomProfiles) {
				// Opens the profile window at the click point, turned from toolbar coordinates
				// into display coordinates.
				SelectionListener actionHandler = new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						ToolItem item = (ToolItem) e.getSource();
						Point xy = item.getParent().toDisplay(e.x, e.y);
						openCustomUPnPProfileDialog(item.getParent().getShell(), xy);
					}
				};
				insertPlayerCustomizationButton(panelPlayer, actionHandler);
			}
		} else if (player instanceof BuiltinAudioPlayer) {
			// no additional buttons for the built-in player
		}
		if (!hasCustomProfiles) {
			gridData.horizontalSpan = 2;
		}
		toolBarPlayerButtons.setLayoutData(gridData);

		buttonEject = new ToolItem(toolBarPlayerButtons, SWT.PUSH);
		buttonEject.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Eject empties the playlist through the adapter instead of sending a transport
				// command.
				commandAdapter.clearPlaylist();
			}
		});
		Image image = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", //$NON-NLS-1$
				"/icons/control_eject.png").createImage(false); //$NON-NLS-1$
		buttonEject.setImage(image);
		buttonEject.setToolTipText(Messages.AbstractUIItemPlayer_ButtonEjectTooltip);

		buttonStop = new ToolItem(toolBarPlayerButtons, SWT.PUSH);
		buttonStop.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				commandAdapter.processCommand(new StopCommand());
			}
		});

		image = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", "/icons/control_stop.png").createImage(false); //$NON-NLS-1$ //$NON-NLS-2$
		buttonStop.setImage(image);
		buttonStop.setToolTipText(Messages.AbstractUIItemPlayer_ButtonStopTooltip);

		buttonPrevious = new ToolItem(toolBarPlayerButtons, SWT.PUSH);
		image = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", "/icons/control_start.png").createImage(false); //$NON-NLS-1$ //$NON-NLS-2$
		buttonPrevious.setImage(image);
		buttonPrevious.setToolTipText(Messages.AbstractUIItemPlayer_ButtonPreviousTooltip);
		buttonPrevious.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				synchronized (LOCK) {
					if (player instanceof NoPlayer) {
						return;
					}
					// Tells the command to step within the playlist only when a track from it is
					// current (index above -1) and the table has rows. For example, index 2 with 5
					// rows gives true, while index -1 gives false.
					boolean playPreviousFromPlaylist = player.getPlaylist()
							.getCurrentPlayIndex() > -1
							&& tableContainerContent.getItemCount() > 0;
					commandAdapter.processCommand(new PreviousCommand(playPreviousFromPlaylist));
				}
			}
		});
		// Drop-down tool item. Clicking the arrow reports detail SWT.ARROW and opens the menu;
		// clicking the body starts playback with automatic selection.
		buttonPlay = new ToolItem(toolBarPlayerButtons, SWT.DROP_DOWN);
		image = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", "/icons/control_play.png").createImage(false); //$NON-NLS-1$ //$NON-NLS-2$
		buttonPlay.setToolTipText(Messages.AbstractUIItemPlayer_ButtonPlayTooltip);
		buttonPlay.setImage(image);
		buttonPlay.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (e.detail == SWT.ARROW) {
					Rectangle rect = buttonPlay.getBounds();
					// The menu is placed at the button's bottom-left corner, turned from toolbar
					// coordinates into screen coordinates.
					Point pt = new Point(rect.x, rect.y + rect.height);
					pt = toolBarPlayerButtons.toDisplay(pt);
					menuButtonPlay.setLocation(pt.x, pt.y);
					menuButtonPlay.setVisible(true);
				} else {
					commandAdapter.startPlayer(PlayAction.AUTOSELECTION);
				}
			}
		});

		// The popup menu belongs to the shell, not to panelPlayer, so disposing the panel leaves
		// it alive; dispose therefore releases it separately.
		menuButtonPlay = new Menu(toolBarPlayerButtons.getShell(), SWT.POP_UP);
		menuItemStartPlayingWithFirst = new MenuItem(menuButtonPlay, SWT.PUSH);
		menuItemStartPlayingWithFirst.setText(Messages.AbstractUIItemPlayer_MenuItemPlayFirstText);
		image = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", "/icons/play_fromfirst.png").createImage(false); //$NON-NLS-1$ //$NON-NLS-2$
		menuItemStartPlayingWithFirst.setImage(image);
		menuItemStartPlayingWithFirst.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				commandAdapter.startPlayer(PlayAction.START_PLAYLIST);
			}
		});
		menuItemStartPlayingWithSelected = new MenuItem(menuButtonPlay, SWT.PUSH);
		menuItemStartPlayingWithSelected
				.setText(Messages.AbstractUIItemPlayer_MenuItemPlaySelectedText);
		image = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", "/icons/play_selected.png").createImage(false); //$NON-NLS-1$ //$NON-NLS-2$
		menuItemStartPlayingWithSelected.setImage(image);
		menuItemStartPlayingWithSelected.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				commandAdapter.startPlayer(PlayAction.CURRENT_SELECTION);
			}
		});
		menuItemSendPlayCommand = new MenuItem(menuButtonPlay, SWT.PUSH);
		menuItemSendPlayCommand.setText(Messages.AbstractUIItemPlayer_MenuItemSendPlayCommandText);
		image = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", "/icons/play_sendcommand.png").createImage(false); //$NON-NLS-1$ //$NON-NLS-2$
		menuItemSendPlayCommand.setImage(image);
		menuItemSendPlayCommand.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				commandAdapter.startPlayer(PlayAction.SIMPYPLAYCOMMAND);
			}
		});

		// Pause exists only when the player supports it. Code that touches buttonPause must check
		// it for null.
		if (player.isPauseActionAvailable()) {
			buttonPause = new ToolItem(toolBarPlayerButtons, SWT.PUSH);
			image = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", //$NON-NLS-1$
					"/icons/control_pause.png").createImage(false); //$NON-NLS-1$
			buttonPause.setToolTipText(Messages.AbstractUIItemPlayer_ButtonPauseTooltip);
			buttonPause.setImage(image);
			buttonPause.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					commandAdapter.processCommand(new PauseCommand());
				}
			});
		}

		buttonNext = new ToolItem(toolBarPlayerButtons, SWT.PUSH);
		image = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", "/icons/control_end.png") //$NON-NLS-1$ //$NON-NLS-2$
				.createImage(false);
		buttonNext.setImage(image);
		buttonNext.setToolTipText(Messages.AbstractUIItemPlayer_ButtonNextTooltip);
		buttonNext.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				synchronized (LOCK) {
					if (player instanceof NoPlayer) {
						return;
					}
					boolean playNextFromPlaylist = player.getPlaylist().getCurrentPlayIndex() > -1
							&& tableContainerContent.getItemCount() > 0;
					commandAdapter.processCommand(new NextCommand(playNextFromPlaylist));
				}
			}
		});

		buttonRandomize = new ToolItem(toolBarPlayerButtons, SWT.PUSH);
		buttonRandomize.setToolTipText(Messages.AbstractUIItemPlayer_ButtonRandomizeTooltip);

		image = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", //$NON-NLS-1$
				"/icons/arrow_switch.png").createImage(false); //$NON-NLS-1$
		buttonRandomize.setImage(image);
		buttonRandomize.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				commandAdapter.processCommand(new ShuffleCommand());
			}
		});
		// Check-style item: its selection state after the click becomes the repeat flag sent to
		// the player, and updateButtonStates_wosync syncs it back from the playlist.
		buttonRepeat = new ToolItem(toolBarPlayerButtons, SWT.CHECK);
		image = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", //$NON-NLS-1$
				"/icons/control_repeat.png").createImage(false); //$NON-NLS-1$
		buttonRepeat.setImage(image);
		buttonRepeat.setToolTipText(Messages.AbstractUIItemPlayer_ButtonRepeatTooltip);
		buttonRepeat.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				commandAdapter.processCommand(new RepeatCommand(buttonRepeat.getSelection()));
			}
		});

		buttonSavePlaylist = new ToolItem(toolBarPlayerButtons, SWT.CHECK);
		image = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", "/icons/m3u.png") //$NON-NLS-1$ //$NON-NLS-2$
				.createImage(false);
		buttonSavePlaylist.setImage(image);
		buttonSavePlaylist.setToolTipText("Save as M3U playlist"); //$NON-NLS-1$
		buttonSavePlaylist.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Hands the dialog a list view over the current playlist items, together with the
				// preference store.
				List<IUPnPObject> items = Arrays.asList(player.getPlaylist().getItems());

				SavePlaylistDialog dialog = new SavePlaylistDialog(e.display.getActiveShell(),
						preferences, items);
				dialog.open();
			}
		});

		// Starts with one column for the scale; when a mute button is created, the column count is
		// raised so that button and scale share one row.
		Composite panelVolume = new Composite(panelPlayer, SWT.NONE);
		panelVolume.setBackground(UIUtil.linkColor(panelVolume, "colorAppBG")); //$NON-NLS-1$
		GridLayout gridLayoutPanelVolume = new GridLayout();
		gridLayoutPanelVolume.numColumns = 1;
		gridLayoutPanelVolume.makeColumnsEqualWidth = false;
		gridLayoutPanelVolume.marginHeight = 0;
		gridLayoutPanelVolume.marginWidth = 0;
		gridLayoutPanelVolume.verticalSpacing = 0;
		gridLayoutPanelVolume.horizontalSpacing = 2;
		gridLayoutPanelVolume.marginBottom = 0;
		gridLayoutPanelVolume.marginTop = 0;
		gridLayoutPanelVolume.marginRight = 0;
		gridLayoutPanelVolume.horizontalSpacing = 5;
		panelVolume.setLayout(gridLayoutPanelVolume);
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.grabExcessVerticalSpace = false;
		gridData.verticalAlignment = SWT.CENTER;
		panelVolume.setLayoutData(gridData);
		// The mute button is shown when the player can report mute state, but it is clickable only
		// if it can also set mute.
		if (player.isGetMuteActionAvailable()) {
			buttonMute = new Button(panelVolume, SWT.FLAT | SWT.PUSH);
			++gridLayoutPanelVolume.numColumns;
			imageMuteOff = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", //$NON-NLS-1$
					"/icons/sound.png").createImage(false); //$NON-NLS-1$
			imageMuteOn = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", //$NON-NLS-1$
					"/icons/sound_mute.png").createImage(false); //$NON-NLS-1$
			buttonMute.setImage(imageMuteOn);
			buttonMute.setBackground(UIUtil.linkColor(buttonMute, "colorAppBG")); //$NON-NLS-1$
			buttonMute.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					commandAdapter.processCommand(new ToogleMuteCommand());
				}
			});
			buttonMute.setEnabled(player.isSetMuteActionAvailable());
			gridData = new GridData();
			gridData.horizontalSpan = 1;
			gridData.grabExcessHorizontalSpace = false;
			gridData.horizontalAlignment = GridData.BEGINNING;
			gridData.grabExcessVerticalSpace = false;
			gridData.verticalAlignment = SWT.CENTER;
			buttonMute.setLayoutData(gridData);
		}
		// Volume range 0 to 100, arrow keys moving by 1 and page keys by 10.
		scaleVolume = new Scale(panelVolume, SWT.HORIZONTAL);
		scaleVolume.setBackground(UIUtil.linkColor(scaleVolume, "colorAppBG")); //$NON-NLS-1$
		scaleVolume.setMinimum(0);
		scaleVolume.setMaximum(100);
		scaleVolume.setIncrement(1);
		scaleVolume.setPageIncrement(10);
		scaleVolume.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Multiplying by 100 and dividing by 100 returns the position unchanged, so a
				// scale at 37 sends volume 37.
				int volume = scaleVolume.getSelection() * 100 / 100;
				commandAdapter.processCommand(new SetVolumeCommand(volume));
			}
		});
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.grabExcessVerticalSpace = false;
		gridData.verticalAlignment = SWT.CENTER;
		scaleVolume.setLayoutData(gridData);
		// Players without volume control keep the scale visible but disabled.
		if (!player.isVolumeSettingAvailable()) {
			scaleVolume.setEnabled(false);
		}
		return panelPlayer;
	}

	/**
	 * @param panelPlayer
	 * @param actionHandler
	 */
	private void insertPlayerCustomizationButton(Composite panelPlayer, SelectionListener actionHandler) {
		// Toolbar in the second grid column, aligned to the right, holding one settings item with
		// a normal and a hover image. dispose collects both images through this toolbar.
		toolBarAdditionalButtons = new ToolBar(panelPlayer, SWT.FLAT | SWT.HORIZONTAL);
		toolBarAdditionalButtons
				.setBackground(UIUtil.linkColor(toolBarAdditionalButtons, "colorAppBG")); //$NON-NLS-1$
		GridData gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.grabExcessHorizontalSpace = false;
		gridData.grabExcessVerticalSpace = false;
		gridData.horizontalAlignment = GridData.END;
		gridData.verticalAlignment = GridData.CENTER;
		toolBarAdditionalButtons.setLayoutData(gridData);

		ToolItem buttonProfileSettings = new ToolItem(toolBarAdditionalButtons, SWT.PUSH);
		Image image = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", "/icons/settings.png") //$NON-NLS-1$ //$NON-NLS-2$
				.createImage(false);
		Image imageHover = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", //$NON-NLS-1$
				"/icons/settings_hover.png").createImage(false); //$NON-NLS-1$

		buttonProfileSettings.setImage(image);
		buttonProfileSettings.setHotImage(imageHover);
		buttonProfileSettings.setToolTipText(Messages.AbstractRendererUI_ButtonPlayerSettingsTooltip);
		buttonProfileSettings.addSelectionListener(actionHandler);
	}

	/**
	 * Initiate UPnP renderer dialog.
	 * 
	 * @param parent
	 */
	private void openCustomUPnPProfileDialog(Shell parent, Point startXY) {
		// Only called from the handler created for UPnP remote players, so the cast to
		// UPnPRemotePlayer holds there.
		UPNPRootDevice rootDevice = ((UPnPRemotePlayer) player).getDevice();
		CustomProfileConfigurationWindow window = new CustomProfileConfigurationWindow(parent,
				rootDevice, startXY);
		window.open();
	}

	/**
	 * Initiate built-in player configuration dialog.
	 * 
	 * @param parent
	 */
	private void openBuiltinPlayerConfigurationDialog(Shell parent, Point startXY) {
		BuiltinPlayerConfigurationWindow window = new BuiltinPlayerConfigurationWindow(parent,
				startXY);
		window.open();
	}

	/**
	 * Builds the metadata panel: the cover label on the left and a three-column grid of caption
	 * and value labels on the right. Each value label spans two columns, except the time row,
	 * which splits into the duration label and the seek bar.
	 */
	public Control createMetadataPanel(Composite control) {
		panelMetadata = new Composite(control, SWT.NONE);
		panelMetadata.setBackground(UIUtil.linkColor(panelMetadata, "colorAppBG")); //$NON-NLS-1$
		GridLayout gridLayoutPanelMetadata = new GridLayout();
		gridLayoutPanelMetadata.numColumns = 2;
		gridLayoutPanelMetadata.makeColumnsEqualWidth = false;
		gridLayoutPanelMetadata.marginHeight = 5;
		gridLayoutPanelMetadata.marginWidth = 0;
		gridLayoutPanelMetadata.marginLeft = 0;
		gridLayoutPanelMetadata.marginRight = 0;
		gridLayoutPanelMetadata.verticalSpacing = 5;
		gridLayoutPanelMetadata.horizontalSpacing = 10;
		gridLayoutPanelMetadata.marginTop = 0;
		gridLayoutPanelMetadata.marginBottom = 0;
		panelMetadata.setLayout(gridLayoutPanelMetadata);

		// Starts with the placeholder picture, and its URL as data, until a cover is loaded.
		labelAlbumPicture = new Label(panelMetadata, SWT.RIGHT);
		labelAlbumPicture.setImage(AbstractRendererUI.this.IMAGE_MISSING_ALBUM_PICTURE);
		labelAlbumPicture.setData(URL_MISSING_ALBUM_PICTURE);
		labelAlbumPicture.setBackground(UIUtil.linkColor(labelAlbumPicture, "colorAppBG")); //$NON-NLS-1$
		GridData gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.verticalSpan = 1;
		gridData.horizontalIndent = 5;
		gridData.grabExcessHorizontalSpace = false;
		gridData.horizontalAlignment = GridData.BEGINNING;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.grabExcessVerticalSpace = false;
		labelAlbumPicture.setLayoutData(gridData);
		// The zoom tracker is given the placeholder's size, which is also the largest size
		// adaptImageSize lets a cover take in the label.
		coverZoomTracker = new CoverZoomTriggerTracker(labelAlbumPicture,
				new Point(
						AbstractRendererUI.this.IMAGE_MISSING_ALBUM_PICTURE.getBounds().width,
						AbstractRendererUI.this.IMAGE_MISSING_ALBUM_PICTURE.getBounds().height));

		panelLabels = new Composite(panelMetadata, SWT.NONE);
		panelLabels.setBackground(UIUtil.linkColor(panelLabels, "colorAppBG")); //$NON-NLS-1$
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.verticalSpan = 1;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.grabExcessVerticalSpace = false;
		gridData.verticalAlignment = GridData.CENTER;
		panelLabels.setLayoutData(gridData);

		GridLayout gridLayoutPanel = new GridLayout();
		gridLayoutPanel.numColumns = 3;
		gridLayoutPanel.makeColumnsEqualWidth = false;
		gridLayoutPanel.marginHeight = 0;
		gridLayoutPanel.marginWidth = 0;
		gridLayoutPanel.marginLeft = 0;
		gridLayoutPanel.marginRight = 3;
		gridLayoutPanel.verticalSpacing = 5;
		gridLayoutPanel.horizontalSpacing = 10;
		gridLayoutPanel.marginTop = 0;
		gridLayoutPanel.marginBottom = 0;
		panelLabels.setLayout(gridLayoutPanel);

		Label label = new Label(panelLabels, SWT.RIGHT);
		UIUtil.assignScaledFont(label);
		label.setText(Messages.AbstractUIItemPlayer_PanelMetadataLabelTitle);
		label.setLayoutData(createMetadataLabelGridData());
		label.setBackground(UIUtil.linkColor(label, "colorAppBG")); //$NON-NLS-1$
		labelTitle = new Label(panelLabels, SWT.BEGINNING);
		UIUtil.assignScaledFont(labelTitle);
		labelTitle.setText(""); //$NON-NLS-1$
		labelTitle.setLayoutData(createMetadataValueGridData());
		labelTitle.setBackground(UIUtil.linkColor(labelTitle, "colorAppBG")); //$NON-NLS-1$

		label = new Label(panelLabels, SWT.RIGHT);
		UIUtil.assignScaledFont(label);
		label.setText(Messages.AbstractUIItemPlayer_PanelMetadataLabelAlbums);
		label.setLayoutData(createMetadataLabelGridData());
		label.setBackground(UIUtil.linkColor(label, "colorAppBG")); //$NON-NLS-1$
		labelAlbum = new Label(panelLabels, SWT.BEGINNING);
		UIUtil.assignScaledFont(labelAlbum);
		labelAlbum.setText(""); //$NON-NLS-1$
		labelAlbum.setLayoutData(createMetadataValueGridData());
		labelAlbum.setBackground(UIUtil.linkColor(labelAlbum, "colorAppBG")); //$NON-NLS-1$

		label = new Label(panelLabels, SWT.RIGHT);
		UIUtil.assignScaledFont(label);
		label.setText(Messages.AbstractUIItemPlayer_PanelMetadataLabelArtists);
		label.setLayoutData(createMetadataLabelGridData());
		label.setBackground(UIUtil.linkColor(label, "colorAppBG")); //$NON-NLS-1$
		labelArtist = new Label(panelLabels, SWT.BEGINNING);
		UIUtil.assignScaledFont(labelArtist);
		labelArtist.setText(""); //$NON-NLS-1$
		labelArtist.setLayoutData(createMetadataValueGridData());
		labelArtist.setBackground(UIUtil.linkColor(labelArtist, "colorAppBG")); //$NON-NLS-1$

		label = new Label(panelLabels, SWT.RIGHT);
		UIUtil.assignScaledFont(label);
		label.setText(Messages.AbstractUIItemPlayer_PanelMetadataLabelGenres);
		label.setLayoutData(createMetadataLabelGridData());
		label.setBackground(UIUtil.linkColor(label, "colorAppBG")); //$NON-NLS-1$
		labelGenre = new Label(panelLabels, SWT.BEGINNING);
		UIUtil.assignScaledFont(labelGenre);
		labelGenre.setText(""); //$NON-NLS-1$
		labelGenre.setLayoutData(createMetadataValueGridData());
		labelGenre.setBackground(UIUtil.linkColor(labelGenre, "colorAppBG")); //$NON-NLS-1$

		label = new Label(panelLabels, SWT.RIGHT);
		UIUtil.assignScaledFont(label);
		label.setText(Messages.AbstractUIItemPlayer_PanelMetadataLabelTime);
		label.setLayoutData(createMetadataLabelGridData());
		label.setBackground(UIUtil.linkColor(label, "colorAppBG")); //$NON-NLS-1$
		// Time row: the duration label takes one column and the seek bar fills the remaining one.
		labelTimeDuration = new Label(panelLabels, SWT.BEGINNING);
		UIUtil.assignScaledFont(labelTimeDuration);
		labelTimeDuration.setText("--/--"); //$NON-NLS-1$
		gridData = createMetadataValueGridData();
		gridData.horizontalSpan = 1;
		gridData.grabExcessHorizontalSpace = false;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		labelTimeDuration.setLayoutData(gridData);
		labelTimeDuration.setBackground(UIUtil.linkColor(labelTimeDuration, "colorAppBG")); //$NON-NLS-1$
		// The bar's maximum is the track length in seconds, set by updateSeekBarState_wosync, so a
		// pixel offset can be turned into seconds in proportion to the bar's width.
		seekBar = new ProgressBar(panelLabels, SWT.HORIZONTAL);
		seekBar.setCursor(panelLabels.getDisplay().getSystemCursor(SWT.CURSOR_UPARROW));
		seekBar.addMouseMoveListener(new MouseMoveListener() {

			public void mouseMove(MouseEvent e) {
				// Example: a 200-pixel bar for a 240-second track, pointer at x=50, gives
				// 50*240/200 = 60 seconds, shown as the time for 60000 ms. Positions that work out
				// below one second show no tooltip.
				int timeInSeconds = e.x * seekBar.getMaximum() / seekBar.getSize().x;
				if (timeInSeconds < 1) {
					seekBar.setToolTipText(""); //$NON-NLS-1$
					return;
				}
				seekBar.setToolTipText(UPnPUtil.convertTimeMillisToString(timeInSeconds * 1000,
						false));
			}

		});
		seekBar.addMouseListener(new MouseAdapter() {

			public void mouseDown(MouseEvent e) {
				synchronized (LOCK) {
					if (player instanceof NoPlayer) {
						return;
					}
					// Uses the same pixel-to-seconds mapping as the tooltip, then seeks in
					// milliseconds. A click in the first second is ignored, as is any click for a
					// NoPlayer.
					int timeInSeconds = e.x * seekBar.getMaximum() / seekBar.getSize().x;
					if (timeInSeconds < 1) {
						return;
					}
					player.seek(timeInSeconds * 1000);
				}
			}
		});
		gridData = createMetadataValueGridData();
		gridData.horizontalSpan = 1;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.verticalAlignment = GridData.CENTER;
		seekBar.setLayoutData(gridData);
		label = new Label(panelLabels, SWT.RIGHT);
		UIUtil.assignScaledFont(label);
		label.setText(Messages.AbstractUIItemPlayer_PanelMetadataLabelTrack);
		label.setLayoutData(createMetadataLabelGridData());
		label.setBackground(UIUtil.linkColor(label, "colorAppBG")); //$NON-NLS-1$
		labelTrack = new Label(panelLabels, SWT.BEGINNING);
		UIUtil.assignScaledFont(labelTrack);
		labelTrack.setText("--"); //$NON-NLS-1$
		labelTrack.setLayoutData(createMetadataValueGridData());
		labelTrack.setBackground(UIUtil.linkColor(labelTrack, "colorAppBG")); //$NON-NLS-1$

		return panelMetadata;
	}

	/**
	 * Grid data for caption labels: one column, right-aligned.
	 */
	private GridData createMetadataLabelGridData() {
		GridData gridDataLabel = new GridData();
		gridDataLabel.horizontalSpan = 1;
		gridDataLabel.grabExcessHorizontalSpace = false;
		gridDataLabel.horizontalAlignment = GridData.END;
		gridDataLabel.grabExcessVerticalSpace = false;
		gridDataLabel.verticalAlignment = GridData.CENTER;
		return gridDataLabel;
	}

	/**
	 * Grid data for value labels: two columns, filling horizontally. Callers change the span for
	 * the time row.
	 */
	private GridData createMetadataValueGridData() {
		GridData gridDataValue = new GridData();
		gridDataValue.horizontalSpan = 2;
		gridDataValue.grabExcessHorizontalSpace = false;
		gridDataValue.horizontalAlignment = SWT.FILL;
		gridDataValue.grabExcessVerticalSpace = false;
		gridDataValue.verticalAlignment = GridData.CENTER;
		return gridDataValue;
	}

	/**
	 * Registers this UI as the player's listener and sets up its display. It returns without
	 * registering when createControl has not run or its panel is gone.
	 */
	public void setup() {
		// register listener and initialize the UI state
		if (panelPlayer == null || panelPlayer.isDisposed()) {
			return;
		}
		player.addUpdateListener(this);
		// For a real player, one event of each kind is fed through updateUI so the widgets show
		// the player's current state before the first real event arrives.
		if (!(player instanceof NoPlayer)) {
			updateUI(new TypeRendererEvent(EventType.UPDATE_MEDIA_INFO));
			updateUI(new TypeRendererEvent(EventType.UPDATE_MUTE));
			updateUI(new TypeRendererEvent(EventType.UPDATE_POSITION_INFO));
			updateUI(new TypeRendererEvent(EventType.UPDATE_TRANSPORT_INFO));
			updateUI(new TypeRendererEvent(EventType.UPDATE_VOLUME_CURRENT));
			updateTableSelection_wosync();
		} else {
			// A NoPlayer gets every control disabled and the seek bar hidden. This branch touches
			// the metadata labels, so createMetadataPanel must have run before setup.
			buttonEject.setEnabled(false);
			if (buttonMute != null) {
				buttonMute.setEnabled(false);
			}
			buttonNext.setEnabled(false);
			if (buttonPause != null) {
				buttonPause.setEnabled(false);
			}
			buttonPlay.setEnabled(false);
			buttonPrevious.setEnabled(false);
			buttonRandomize.setEnabled(false);
			buttonRepeat.setEnabled(false);
			buttonSavePlaylist.setEnabled(false);
			buttonStop.setEnabled(false);
			scaleVolume.setEnabled(false);
			labelAlbum.setEnabled(false);
			labelArtist.setEnabled(false);
			labelGenre.setEnabled(false);
			labelTimeDuration.setEnabled(false);
			labelTitle.setEnabled(false);
			labelTrack.setEnabled(false);
			seekBar.setVisible(false);
			tableContainerContent.setEnabled(false);
		}
	}

	/**
	 * Method updates the selection of the player table.
	 */
	protected void updateTableSelection_wosync() {
		// Refreshes from the playlist, then selects and scrolls to the current track. With no
		// current track (index -1) nothing is selected.
		viewerTableContainerContent.refresh();
		int index = player.getPlaylist().getCurrentPlayIndex();
		if (index > -1) {
			tableContainerContent.select(index);
		}
		IUPnPItem item = player.getPlaylist().getItem(index);
		if (item != null) {
			viewerTableContainerContent.reveal(item);
		}
	}

	/**
	 * Converts milliseconds to whole seconds, so 185400 ms of duration sets a maximum of 185. The
	 * seek handlers depend on this unit.
	 */
	protected void updateSeekBarState_wosync() {
		seekBar.setMinimum(0);
		seekBar.setMaximum((int) (player.getCurrentTrackDurationInMillis() / 1000));
		seekBar.setSelection((int) (player.getCurrentTrackTimeInMillis() / 1000));
	}

	/**
	 * Recomputes which buttons and menu entries are enabled from the player state, the playlist
	 * index and the table's row count. The selection listener calls it while holding LOCK.
	 */
	protected void updateButtonStates_wosync() {
		boolean isOK = player.isPlayerOK();
		// A fresh filter is built on every call, so its count of inspected commands starts at zero
		// each time. While the player reports itself busy with state-changing commands, every
		// button is disabled, as it is when the player reports an error.
		boolean isBusy = player.isProcessingCommands(new ButtonStateRelatedCommandFilter());
		if (isOK && !isBusy) {
			if (buttonMute != null) {
				buttonMute.setEnabled(player.isSetMuteActionAvailable());
			}
			// Each pair of branches changes a widget only when its state differs from the one
			// computed. Eject is usable only when the table has rows.
			if (tableContainerContent.getItemCount() > 0) {
				if (!buttonEject.isEnabled()) {
					buttonEject.setEnabled(true);
				}
			} else {
				if (buttonEject.isEnabled()) {
					buttonEject.setEnabled(false);
				}
			}

			if (player.isStopped()) {
				if (buttonStop.isEnabled()) {
					buttonStop.setEnabled(false);
				}
			} else {
				if (!buttonStop.isEnabled()) {
					buttonStop.setEnabled(true);
				}
			}

			// Previous needs a track before the current one. With index 0 it is disabled, with
			// index 1 or higher it is enabled, provided the player is stopped or playing and
			// supports the action.
			int currentPlayedIndex = player.getPlaylist().getCurrentPlayIndex();
			if ((player.isStopped() || player.isPlayingOrRecording()) && currentPlayedIndex >= 1
					&& player.isPreviousActionAvailable()) {
				if (!buttonPrevious.isEnabled()) {
					buttonPrevious.setEnabled(true);
				}
			} else {
				if (buttonPrevious.isEnabled()) {
					buttonPrevious.setEnabled(false);
				}
			}
			// Play-selected needs a selected row and a player that is not paused; play-first needs
			// at least one row.
			if (tableContainerContent.getSelectionCount() >= 1 && !player.isPaused()) {
				menuItemStartPlayingWithSelected.setEnabled(true);
			} else {
				menuItemStartPlayingWithSelected.setEnabled(false);
			}
			if (tableContainerContent.getItemCount() < 1) {
				menuItemStartPlayingWithFirst.setEnabled(false);
			} else {
				menuItemStartPlayingWithFirst.setEnabled(true);
			}
			// While playing, the seek bar shows only for seekable tracks with a known length. Play
			// stays enabled only if nothing from the playlist is current (index below 0) and rows
			// exist. When not playing, play and the send-play-command entry are always enabled.
			if (player.isPlayingOrRecording()) {
				seekBar.setVisible(player.isSeekActionAvailable()
						&& player.getCurrentTrackDurationInMillis() > 0);
				menuItemSendPlayCommand.setEnabled(false);
				if (currentPlayedIndex < 0 && tableContainerContent.getItemCount() > 0) {
					if (!buttonPlay.isEnabled()) {
						buttonPlay.setEnabled(true);
					}
				} else {
					if (buttonPlay.isEnabled()) {
						buttonPlay.setEnabled(false);
					}
				}
			} else {
				seekBar.setVisible(false);
				menuItemSendPlayCommand.setEnabled(true);
				if (!buttonPlay.isEnabled()) {
					buttonPlay.setEnabled(true);
				}
			}
			if (buttonPause != null) {
				if (player.isPaused() || player.isStopped()) {
					buttonPause.setEnabled(false);
				} else {
					buttonPause.setEnabled(true);
				}
			}

			// Next needs a current track that is not the last row. Example with 5 rows: index 3
			// enables it, index 4 or -1 disables it.
			if ((player.isStopped() || player.isPlayingOrRecording())
					&& currentPlayedIndex < tableContainerContent.getItemCount() - 1
					&& currentPlayedIndex >= 0) {
				if (!buttonNext.isEnabled()) {
					buttonNext.setEnabled(true);
				}
			} else {
				if (buttonNext.isEnabled()) {
					buttonNext.setEnabled(false);
				}
			}
			if (tableContainerContent.getItemCount() < 1) {
				if (buttonRepeat.isEnabled()) {
					buttonRepeat.setEnabled(false);
				}
				if (buttonSavePlaylist.isEnabled()) {
					buttonSavePlaylist.setEnabled(false);
				}
			} else {
				if (!buttonRepeat.isEnabled()) {
					buttonRepeat.setEnabled(true);
				}
				if (!buttonSavePlaylist.isEnabled()) {
					buttonSavePlaylist.setEnabled(true);
				}
			}
			// Shuffle needs at least two rows, and either a stopped player or no current track.
			// With one row, or during playback of a playlist track, it is off.
			if (tableContainerContent.getItemCount() >= 2
					&& (player.isStopped() || currentPlayedIndex <= -1)) {
				if (!buttonRandomize.isEnabled()) {
					buttonRandomize.setEnabled(true);
				}
			} else {
				if (buttonRandomize.isEnabled()) {
					buttonRandomize.setEnabled(false);
				}
			}
			// Keeps the repeat toggle in step with the playlist, even when the change came from
			// elsewhere.
			buttonRepeat.setSelection(player.getPlaylist().isRepeatingOn());
		} else {
			if (buttonMute != null && buttonMute.isEnabled()) {
				buttonMute.setEnabled(false);
			}
			buttonEject.setEnabled(false);
			buttonStop.setEnabled(false);
			buttonPrevious.setEnabled(false);
			buttonPlay.setEnabled(false);
			if (buttonPause != null) {
				buttonPause.setEnabled(false);
			}
			buttonNext.setEnabled(false);
			buttonRepeat.setEnabled(false);
			buttonRandomize.setEnabled(false);
			buttonSavePlaylist.setEnabled(false);
		}
	}

	/**
	 * Reads the current playlist index under LOCK.
	 */
	public int getCurrentPlayedIndex() {
		synchronized (LOCK) {
			return player.getPlaylist().getCurrentPlayIndex();
		}
	}

	/**
	 * Reports disposal only by whether the player reference has been cleared, which dispose does.
	 */
	public boolean isDisposed() {
		if (player == null) {
			return true;
		}
		return false;
	}

	public IPlayerAdapter getCommandAdapterForCurrentPlayer() {
		return commandAdapter;
	}

	/**
	 * Tears down in order: stop receiving events, collect image handles while the toolbars and
	 * menu still exist, dispose the widgets, then dispose the images. Clearing player last makes
	 * isDisposed true, so later events are dropped.
	 */
	public void dispose() {
		synchronized (LOCK) {
			player.removeUpdateListener(this);
			// Images must be collected first, because after panelPlayer is disposed its toolbars
			// and items can no longer be queried.
			List<Image> controlImages = collectControlImages();
			if (panelPlayer != null) {
				panelPlayer.dispose();
			}
			panelPlayer = null;
			// The menu's parent is the shell, so it survives panelPlayer.dispose and is released
			// here.
			if (menuButtonPlay != null) {
				menuButtonPlay.dispose();
			}
			// Images made with createImage are not released with the widgets that show them, so
			// each one is disposed here. Null entries, such as a missing hot image or mute images
			// that were never created, are skipped.
			for (Image image : controlImages) {
				if (image != null && !image.isDisposed()) {
					image.dispose();
				}
			}
			if (panelMetadata != null) {
				panelMetadata.dispose();
			}
			panelMetadata = null;
			player = null;
			IMAGE_MISSING_ALBUM_PICTURE.dispose();
			commandAdapter.dispose();
		}
	}

	/**
	 * Gathers normal and hot images of the items on both toolbars, the play menu's item images and
	 * the two mute images. The list may hold nulls; toolbars that are null or disposed are
	 * skipped.
	 */
	private List<Image> collectControlImages() {
		List<Image> images = new ArrayList<Image>();
		for (ToolBar toolBar : new ToolBar[] { toolBarPlayerButtons, toolBarAdditionalButtons }) {
			if (toolBar != null && !toolBar.isDisposed()) {
				for (ToolItem item : toolBar.getItems()) {
					images.add(item.getImage());
					images.add(item.getHotImage());
				}
			}
		}
		if (menuButtonPlay != null && !menuButtonPlay.isDisposed()) {
			for (MenuItem item : menuButtonPlay.getItems()) {
				images.add(item.getImage());
			}
		}
		images.add(imageMuteOn);
		images.add(imageMuteOff);
		return images;
	}

	/**
	 * Maps keyboard actions onto the same listeners as the buttons by firing a selection event, so
	 * a key does nothing while its button is disabled.
	 */
	protected void handleKeyboard(KeyboardAction action) {
		switch (action) {
		// Continue acts only on a paused player whose play button is enabled, sending the plain
		// play command straight to the playlist.
		case RENDERER_CONTINUE:
			if (buttonPlay.isEnabled() && player.isPaused()) {
				player.getPlaylist().handlePlayAction(PlayAction.SIMPYPLAYCOMMAND);
			}
			break;
		case RENDERER_MUTE:
			if (buttonMute != null && buttonMute.isEnabled()) {
				buttonMute.notifyListeners(SWT.Selection, new Event());
			}
			break;
		case RENDERER_NEXT:
			if (buttonNext.isEnabled()) {
				buttonNext.notifyListeners(SWT.Selection, new Event());
			}
			break;
		case RENDERER_PAUSE:
			if (buttonPause != null && buttonPause.isEnabled()) {
				buttonPause.notifyListeners(SWT.Selection, new Event());
			}
			break;
		case RENDERER_PREVIOUS:
			if (buttonPrevious.isEnabled()) {
				buttonPrevious.notifyListeners(SWT.Selection, new Event());
			}
			break;
		case RENDERER_STOP:
			if (buttonStop.isEnabled()) {
				buttonStop.notifyListeners(SWT.Selection, new Event());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Celleditor interpreting the cell click as click for deletion.
	 */
	protected class DeleteItemCellEditor extends CellEditor {

		/**
		 * Holds whatever the viewer sets, which is the selected item or an empty string from the
		 * cell modifier's getValue.
		 */
		private Object value;

		/**
		 * @param parent
		 */
		public DeleteItemCellEditor(Composite parent) {
			super(parent);
		}

		/**
		 * A plain label serves as the editor control, because the editor does its work on
		 * activation instead of taking input.
		 */
		protected Control createControl(Composite parent) {
			return new Label(parent, SWT.NONE);
		}

		/**
		 * Activating the delete cell removes the selected row's item from the playlist at once. If
		 * the playlist refuses with a MessageException, the message is shown and the table is
		 * redrawn from the playlist.
		 */
		public void activate() {
			try {
				int index = tableContainerContent.getSelectionIndex();
				player.getPlaylist().remove(index);
			} catch (MessageException ex) {
				MessageDialog.openError(panelPlayer.getShell(),
						Messages.UIItemPlayer_MessageDialogErrorText, ex.getMessage());
				viewerTableContainerContent.refresh(true);
			}
		}

		protected Object doGetValue() {
			return value;
		}

		protected void doSetFocus() {
		}

		protected void doSetValue(Object value) {
			this.value = value;
		}

	}

	/**
	 * Job adapting the column widths to the table size.
	 */
	protected class ColumnResizeUIJob extends UIJob {

		/**
		 * @param display
		 */
		ColumnResizeUIJob(Display display) {
			// The job runs on the display it is given, which is the table's display.
			super(display, "column resizer"); //$NON-NLS-1$
		}

		/**
		 * Spreads the table width across the four columns: fixed icon columns, a track-number
		 * column sized to the digit count, and the remaining space for the title. It does nothing
		 * if the widgets are gone or the title would fall below its minimum.
		 */
		public IStatus runInUIThread(IProgressMonitor monitor) {
			if (tableContainerContent.isDisposed() || panelPlayer.isDisposed()) {
				return Status.OK_STATUS;
			}
			// If the table is wider than its panel, it is first shrunk to the panel width and the
			// job stops. The size change fires a resize event, which queues another job to lay out
			// the columns.
			Point panelSize = panelPlayer.getSize();
			if (panelSize.x > 0 && panelSize.x < tableContainerContent.getSize().x) {
				tableContainerContent.setSize(panelSize.x, tableContainerContent.getSize().y);
				return Status.OK_STATUS;
			}
			// The layout below assumes exactly the four columns made in createControl; any other
			// count throws.
			TableColumn[] listColumns = tableContainerContent.getColumns();
			if (listColumns.length != 4) {
				throw new IllegalStateException("bad condition, fix me!"); //$NON-NLS-1$
			}
			for (TableColumn column : listColumns) {
				if (column.isDisposed()) {
					return Status.OK_STATUS; // already disposed
				}
			}
			// Starting reserve: twice the border width plus 5 pixels.
			int consumedCalcWidth = tableContainerContent.getBorderWidth() * 2 + 5;
			GC gc = new GC(tableContainerContent);
			int characterWidth = gc.getCharWidth('0');
			gc.dispose();
			double imagecolumnScaleFactor = Configuration.getInstance().determineCurrent()
					.getGeneralScaleFactor();
			final int noOfItems = tableContainerContent.getItemCount();
			// Digit count of the row count plus one, used as room for the track number. For
			// example, 12 rows gives floor(log10 12)+1 = 2 digits, plus 1 = 3; an empty table
			// gives 0.
			final int stellen = (noOfItems > 0 ? (int) (Math.floor(Math.log10(noOfItems)) + 1)
					+ 1 : 0);
			// Example at scale 1.0 with a 7-pixel '0' and 3 positions: 20 + 7*3 + 3 = 44 pixels.
			final int trackNoWidth = (int) (COLUMN_TRACKNO_WIDTH * imagecolumnScaleFactor
					+ characterWidth * stellen + stellen);
			final int infoWidth = (int) (COLUMN_INFO_WIDTH * imagecolumnScaleFactor);
			final int deleteWidth = (int) (COLUMN_DELETE_WIDTH * imagecolumnScaleFactor);
			consumedCalcWidth += trackNoWidth + infoWidth + deleteWidth;
			// Only the width not taken by a visible vertical bar is shared out.
			int width = tableContainerContent.getSize().x;
			if (tableContainerContent.getVerticalBar() != null
					&& tableContainerContent.getVerticalBar().isVisible()) {
				width -= tableContainerContent.getVerticalBar().getSize().x;
			}
			// Example: a 1-pixel border reserves 7, plus 44 + 20 + 20 gives 91. A 400-pixel table
			// then leaves 309 for the title, while a 230-pixel table would leave 139, below 150,
			// so the widths stay as they were.
			if (width < 1 || COLUMN_TITLE_MIN_WIDTH > (width - consumedCalcWidth)) {
				return Status.OK_STATUS; // not enough space for the title column
			}
			listColumns[0].setWidth(trackNoWidth);
			listColumns[1].setWidth(width - consumedCalcWidth);
			listColumns[2].setWidth(infoWidth);
			listColumns[3].setWidth(deleteWidth);
			return Status.OK_STATUS;
		}
	}

	/**
	 * Filter selecting player state commands, inspecting at most 100 commands.
	 */
	private class ButtonStateRelatedCommandFilter implements ICommandFilter<IPlayer, IRendererEvent> {

		/**
		 * Number of commands inspected so far.
		 */
		private int count = 0;

		/**
		 * Counts every command it is asked about and accepts only those implementing
		 * IPlayerStateCommand.
		 */
		@Override
		public boolean isAffectedCommand(ILayerCommand<IPlayer, IRendererEvent> command) {
			// only commands affecting the player state
			count++;
			return IPlayerStateCommand.class.isInstance(command);
		}

		/**
		 * Returns true until 100 commands have been inspected, then false.
		 */
		@Override
		public boolean tryMore() {
			if (count < 100)
				return true;
			else
				return false;
		}
	}

	/**
	 * Supplies the display and cover URL to the image loader and receives the result, placing it
	 * in the album label.
	 */
	protected class AlbumImageLoader implements IImageOwner {

		private final Display display;
		private final URL url;

		public AlbumImageLoader(Display display, URL url) {
			super();
			this.display = display;
			this.url = url;
		}

		@Override
		public Display getDisplay() {
			return display;
		}

		@Override
		public URL getImageURL() {
			return url;
		}

		/**
		 * On failure the placeholder stays; only the pending loader reference is cleared.
		 */
		@Override
		public void notifyLoadingFailed() {
			imageLoader = null;
		}

		/**
		 * Runs when the image has loaded. If the label or the placeholder is already disposed, the
		 * UI is gone, so the new image is released and nothing is shown.
		 */
		@Override
		public void setLoadedImage(Image image) {
			imageLoader = null;
			if (labelAlbumPicture.isDisposed() || IMAGE_MISSING_ALBUM_PICTURE.isDisposed()) {
				image.dispose();
				return;
			}
			// The label shows the fitted copy while the zoom tracker gets the full-size original,
			// and the label's data becomes the cover URL.
			Image imageLocal = adaptImageSize(image);

			coverZoomTracker.setCompleteImage(image);
			labelAlbumPicture.setImage(imageLocal);
			labelAlbumPicture.setData(url);
		}

		/**
		 * Fits the cover into the placeholder's box. Larger images are scaled down by UIUtil; an
		 * image returned unscaled but narrower than the box is centred on a new canvas of the box
		 * size.
		 */
		private Image adaptImageSize(Image image) {
			// image resize if necessary
			int maxWidth = IMAGE_MISSING_ALBUM_PICTURE.getBounds().width;
			int maxHeight = IMAGE_MISSING_ALBUM_PICTURE.getBounds().height;

			Image imageLocal = UIUtil.createScaledDownImageIfNeccessary(image, maxWidth,
					maxHeight, false);
			// Example: a 100x100 box and a 60x80 image give gaps of 40 and 20, so the image is
			// drawn at (20, 10). The padding only happens when the width is short; an image of
			// full width but lower height is used as it is.
			if (imageLocal == image && image.getBounds().width < maxWidth) {
				int hGap = maxWidth - image.getBounds().width;
				int vGap = maxHeight - image.getBounds().height;
				Image scaled = new Image(display, maxWidth, maxHeight);
				GC gc = new GC(scaled);
				gc.setAntialias(SWT.ON);
				gc.setInterpolation(SWT.HIGH);
				gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height,
						hGap / 2, vGap / 2, image.getBounds().width, image.getBounds().height);
				gc.dispose();
				imageLocal = scaled;
			}
			return imageLocal;
		}

	}
}
