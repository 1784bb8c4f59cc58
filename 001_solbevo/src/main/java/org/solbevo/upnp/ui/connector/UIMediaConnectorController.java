/*
 * Builds the SWT panel that connects the content selected on a media server with the current
 * renderer: an add-to-playlist button, a set-playlist button, an optional button that opens an
 * external player, and a duplicate-filter checkbox backed by a preference. Work that may block
 * runs as commands on a LayerCommunicationThread started in the constructor, and their events come
 * back through notifyLayerEvent. The selection list is the shared state.
 * notifyServerContentSelected replaces it, and handleButtonStates disables the buttons and queues
 * a UIMediaConnectorButtonStateCommand, whose ButtonStateEvent enables them again. Transfers and
 * button checks need the controllers from setCurrentControllers, and dispose stops the thread.
 */
package org.solbevo.upnp.ui.connector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.classes.IUPnPItem;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.elp.ExternalLocalPlayerAccess;
import org.solbevo.upnp.elp.IExternalLocalPlayerAdapter;
import org.solbevo.upnp.misc.ILayerEventListener;
import org.solbevo.upnp.misc.IPlayerAdapter;
import org.solbevo.upnp.misc.LayerCommunicationThread;
import org.solbevo.upnp.ui.UIUtil;
import org.solbevo.upnp.ui.internal.UILayerCommunicationEventDeliveryJobFactory;
import org.solbevo.upnp.ui.renderer.MediaRendererController;
import org.solbevo.upnp.ui.server.MediaServerController;

/**
 * Registers itself as a listener of its own command thread, so it both queues commands and
 * receives the events they return.
 */
public class UIMediaConnectorController implements ILayerEventListener<UIMediaConnectorController, IConnectorEvent> {

    /**
     * Pairs the first available external player with the single selected item it should open.
     */
    private static class Playable {
        private final IExternalLocalPlayerAdapter   player;
        private final IUPnPItem                     item;

        public Playable(IExternalLocalPlayerAdapter player, IUPnPItem item) {
            super();
            this.player = player;
            this.item = item;
        }
    }

    /**
     * Preference key for the duplicate-filter checkbox; createControl sets its default to true.
     */
    private static final String                                                             PREFERENCE_FILTER       = "connector.filter";

    /**
     * Current server selection. Code synchronizes on this list while replacing it and while
     * queuing the commands that read it. The button state command iterates it in its constructor
     * while the lock is still held.
     */
    private final ArrayList<IUPnPObject>                                                    listSelection           = new ArrayList<IUPnPObject>();
    /**
     * Both controllers stay null until setCurrentControllers is called. A null renderer makes
     * transfers return early and keeps the transfer buttons disabled.
     */
    private MediaRendererController                                                         renderer                = null;
    private MediaServerController                                                           server                  = null;
    private Group                                                                           rootPanel               = null;
    private Button                                                                          buttonAddToPlayList;
    private Button                                                                          buttonSetPlayList;
    /**
     * Stays null when external local player support is disabled, so every use checks for null
     * first.
     */
    private Button                                                                          buttonOpenExternalPlayer = null;
    private Button                                                                          checkboxFilterDuplicateTracks;
    private final IPreferenceStore                                                          preferences;
    private final LayerCommunicationThread<UIMediaConnectorController, IConnectorEvent>     commandThread;

    /**
     * Placeholder shown on the external player button while no player applies; the controller owns
     * it and releases it in dispose.
     */
    private final Image                                                                     imageEmpty;

    /**
     * The thread starts at once with this controller as command context and as the first event
     * listener, so commands can be queued before createControl runs.
     */
    public UIMediaConnectorController(IPreferenceStore preferences, Display display) {
        this.preferences = preferences;

        UILayerCommunicationEventDeliveryJobFactory<UIMediaConnectorController, IConnectorEvent> jobFactory = new UILayerCommunicationEventDeliveryJobFactory<UIMediaConnectorController, IConnectorEvent>(display);
        // The job factory is bound to the display and is passed to the thread as the way to
        // deliver events.
        this.commandThread = new LayerCommunicationThread<UIMediaConnectorController, IConnectorEvent>(this, "UI server<->player connector", jobFactory);
        this.commandThread.addListener(this);
        this.commandThread.start();

        this.imageEmpty = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", "/icons/_empty.png").createImage(false);
    }

    /**
     * Additional listeners receive the same events as this controller.
     */
    public void addLayerEventListener(ILayerEventListener<UIMediaConnectorController, IConnectorEvent> listener) {
        this.commandThread.addListener(listener);
    }

    /**
     * Creates a group with a wrapping row of buttons and a settings row below it, then calls
     * handleButtonStates so that the first button state is computed once the widgets exist.
     */
    public Control createControl(Composite control) {
        this.rootPanel = new Group(control, SWT.NONE);
        this.rootPanel.setText(Messages.UIMediaConnectorController_GroupText);
        UIUtil.assignScaledFont(rootPanel);
        this.rootPanel.setBackground(UIUtil.linkColor(this.rootPanel, "colorAppBG"));

        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        gridLayout.makeColumnsEqualWidth = true;
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        gridLayout.verticalSpacing = 2;
        gridLayout.horizontalSpacing = 0;
        gridLayout.marginTop = 5;
        gridLayout.marginBottom = 5;
        gridLayout.marginLeft = 10;
        gridLayout.marginRight = 10;
        this.rootPanel.setLayout(gridLayout);

        Composite buttonPanel = new Composite(this.rootPanel, SWT.NONE);
        buttonPanel.setBackground(UIUtil.linkColor(buttonPanel, "colorAppBG"));
        RowLayout rowLayout = new RowLayout();
        rowLayout.wrap = true;
        rowLayout.pack = true;
        rowLayout.justify = false;
        rowLayout.type = SWT.HORIZONTAL;
        rowLayout.marginLeft = 0;
        rowLayout.marginTop = 0;
        rowLayout.marginRight = 0;
        rowLayout.marginBottom = 0;
        rowLayout.spacing = 10;
        buttonPanel.setLayout(rowLayout);
        GridData gridData = new GridData();
        gridData.horizontalSpan = 1;
        gridData.grabExcessHorizontalSpace = true;
        gridData.grabExcessVerticalSpace = false;
        gridData.horizontalAlignment = SWT.FILL;
        gridData.verticalAlignment = SWT.BEGINNING;
        buttonPanel.setLayoutData(gridData);

        this.buttonAddToPlayList = new Button(buttonPanel, SWT.PUSH | SWT.FLAT);
        UIUtil.assignScaledFont(this.buttonAddToPlayList);
        this.buttonAddToPlayList.setBackground(UIUtil.linkColor(this.buttonAddToPlayList, "colorAppBG"));
        // Each button's image is disposed by the button's dispose listener, so it lives exactly as
        // long as the widget. imageEmpty is not handled this way because the controller owns it.
        final Image imageAdd = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", "/icons/add.png").createImage(false);
        this.buttonAddToPlayList.setImage(imageAdd);
        this.buttonAddToPlayList.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                imageAdd.dispose();
            }
        });
        this.buttonAddToPlayList.setText(Messages.UIMediaConnector_ButtonAddToPlaylistText);
        this.buttonAddToPlayList.setToolTipText(Messages.UIMediaConnector_ButtonAddToPlaylistText);
        this.buttonAddToPlayList.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // false appends the selection, while the set-playlist button passes true to clear
                // the playlist first and start playing.
                transferSelectionToRenderer(false);
            }
        });

        this.buttonSetPlayList = new Button(buttonPanel, SWT.PUSH | SWT.FLAT);
        UIUtil.assignScaledFont(this.buttonSetPlayList);
        this.buttonSetPlayList.setBackground(UIUtil.linkColor(this.buttonSetPlayList, "colorAppBG"));
        final Image imageSet = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", "/icons/set.png").createImage(false);
        this.buttonSetPlayList.setImage(imageSet);
        this.buttonSetPlayList.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                imageSet.dispose();
            }
        });
        this.buttonSetPlayList.setText(Messages.UIMediaConnector_ButtonSetPlaylistText);
        this.buttonSetPlayList.setToolTipText(Messages.UIMediaConnector_ButtonSetPlaylistText);
        this.buttonSetPlayList.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                transferSelectionToRenderer(true);
            }
        });

        // The button is created only when external players are enabled, and it stays hidden until
        // a ButtonStateEvent finds a player.
        if (ExternalLocalPlayerAccess.isELPEnabled()) {
            this.buttonOpenExternalPlayer = new Button(buttonPanel, SWT.PUSH | SWT.FLAT);
            UIUtil.assignScaledFont(this.buttonOpenExternalPlayer);
            this.buttonOpenExternalPlayer.setBackground(UIUtil.linkColor(this.buttonOpenExternalPlayer, "colorAppBG"));
            this.buttonOpenExternalPlayer.setImage(imageEmpty);
            this.buttonOpenExternalPlayer.setText("");
            this.buttonOpenExternalPlayer.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    Playable externalPlayer = null;
                    // The lookup holds the selection lock because notifyServerContentSelected may
                    // replace the list at the same time.
                    synchronized (listSelection) {
                        externalPlayer = determineExternalPlayer(listSelection);
                    }

                    // The button is hidden after a click and reappears only when the next button
                    // state evaluation finds a player.
                    UIMediaConnectorController.this.buttonOpenExternalPlayer.setVisible(false);
                    openExternalPlayer(externalPlayer);
                }
            });
            this.buttonOpenExternalPlayer.setVisible(false);
        }

        Composite settingsPanel = new Composite(this.rootPanel, SWT.NONE);
        settingsPanel.setBackground(UIUtil.linkColor(settingsPanel, "colorAppBG"));
        gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        gridLayout.makeColumnsEqualWidth = true;
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 0;
        gridLayout.marginTop = 10;
        gridLayout.marginBottom = 0;
        gridLayout.marginLeft = 0;
        gridLayout.marginRight = 0;
        settingsPanel.setLayout(gridLayout);
        gridData = new GridData();
        gridData.horizontalSpan = 1;
        gridData.grabExcessHorizontalSpace = true;
        gridData.grabExcessVerticalSpace = false;
        gridData.horizontalAlignment = SWT.FILL;
        gridData.verticalAlignment = SWT.BEGINNING;
        settingsPanel.setLayoutData(gridData);

        this.checkboxFilterDuplicateTracks = new Button(settingsPanel, SWT.CHECK);
        UIUtil.assignScaledFont(checkboxFilterDuplicateTracks);
        this.checkboxFilterDuplicateTracks.setText(Messages.UIMediaConnector_CheckboxFilterDuplicatesText);
        this.checkboxFilterDuplicateTracks.setToolTipText(Messages.UIMediaConnector_CheckboxFilterDuplicatesTooltip);
        this.checkboxFilterDuplicateTracks.setBackground(UIUtil.linkColor(this.checkboxFilterDuplicateTracks, "colorAppBG"));
        // This selection is replaced by the stored preference further down; with the default of
        // true, a first run shows the box checked.
        this.checkboxFilterDuplicateTracks.setSelection(true);
        gridData = new GridData();
        gridData.horizontalSpan = 1;
        gridData.grabExcessHorizontalSpace = false;
        gridData.grabExcessVerticalSpace = false;
        gridData.horizontalAlignment = SWT.BEGINNING;
        gridData.verticalAlignment = SWT.BEGINNING;
        this.checkboxFilterDuplicateTracks.setLayoutData(gridData);
        this.preferences.setDefault(PREFERENCE_FILTER, true);
        this.checkboxFilterDuplicateTracks.setSelection(this.preferences.getBoolean(PREFERENCE_FILTER));
        this.checkboxFilterDuplicateTracks.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Every toggle is written to the preference store at once, so the choice persists
                // without any extra save step.
                preferences.setValue(PREFERENCE_FILTER, UIMediaConnectorController.this.checkboxFilterDuplicateTracks.getSelection());
            }
        });

        // Before this point rootPanel is null, and handleButtonStates would return without doing
        // anything.
        handleButtonStates();
        return this.rootPanel;
    }

    /**
     * Returns without any feedback when there is no renderer, the player is not ready, no transfer
     * handler is available, or the panel is disposed. Otherwise it disables both transfer buttons,
     * which only a ButtonStateEvent handled in notifyLayerEvent enables again.
     */
    public void transferSelectionToRenderer(boolean clearPlaylistBeforeAndStartPlayingImmediately) {
        if (this.renderer == null) {
            return;
        }

        if (this.renderer.isPlayerReady() == false) {
            return;
        }

        IPlayerAdapter handler = this.renderer.createTransferHandlerForCurrentPlayer();
        if (handler == null) {
            return;
        }

        Display display = getDisplay();
        if (display == null) {
            return;
        }

        synchronized (this.listSelection) {
            this.buttonAddToPlayList.setEnabled(false);
            this.buttonSetPlayList.setEnabled(false);

            // The transfer works on a copy, so selection changes made after the click do not
            // affect the queued command.
            ArrayList<IUPnPObject> listCopy = new ArrayList<IUPnPObject>(this.listSelection);
            // The duplicate filter flag is read now, on the calling thread, rather than when the
            // command runs.
            TransferToRendererCommand command = new TransferToRendererCommand(handler, listCopy, display, hasToFilterDuplicates(), this.server, clearPlaylistBeforeAndStartPlayingImmediately);

            //handle transfer in separate thread
            commandThread.addCommand(command);
        }
    }

    /**
     * Only stores the controllers and does not re-evaluate the buttons.
     */
    public void setCurrentControllers(MediaServerController server, MediaRendererController renderer) {
        this.server = server;
        this.renderer = renderer;
    }

    /**
     * Only ButtonStateEvent is handled. Both transfer buttons follow its transfer flag, and an
     * event that arrives after the panel is disposed is ignored.
     */
    public void notifyLayerEvent(UIMediaConnectorController connection, IConnectorEvent event) {
        if (event instanceof ButtonStateEvent) {
            if (this.buttonAddToPlayList.isDisposed()) {
                return;
            }
            this.buttonAddToPlayList.setEnabled(((ButtonStateEvent) event).isTransferToRendererEnabled());
            this.buttonSetPlayList.setEnabled(((ButtonStateEvent) event).isTransferToRendererEnabled());

            if (this.buttonOpenExternalPlayer != null) {
                // The external player button is visible only when the current selection yields a
                // player. The parent layout is redone because the button's label and image change
                // size.
                Playable externalPlayer = determineExternalPlayer(this.listSelection);

                this.buttonOpenExternalPlayer.setVisible(externalPlayer != null);
                if (externalPlayer != null) {
                    // A player whose getName returns Foo produces the label "Open with Foo...".
                    this.buttonOpenExternalPlayer.setText("Open with " + externalPlayer.player.getName() + "..."); //$NON-NLS-1$ //$NON-NLS-2$
                    this.buttonOpenExternalPlayer.setImage(externalPlayer.player.getIcon());
                } else {
                    this.buttonOpenExternalPlayer.setText(""); //$NON-NLS-1$
                    this.buttonOpenExternalPlayer.setImage(this.imageEmpty);
                }
                this.rootPanel.getParent().layout(true, true);
            }
        }

    }

    /**
     * sync
     */
    public void handleButtonStates() {
        // Does nothing before createControl. The buttons are disabled at once so the user cannot
        // act on an outdated state while the command runs. The command is queued under the lock so
        // that its constructor sees a consistent selection.
        if (this.rootPanel == null) {
            return;
        }

        synchronized (this.listSelection) {
            if (this.buttonAddToPlayList.isDisposed() == false) {
                this.buttonAddToPlayList.setEnabled(false);
                this.buttonSetPlayList.setEnabled(false);
                if (this.buttonOpenExternalPlayer != null) {
                    this.buttonOpenExternalPlayer.setVisible(false);
                    this.rootPanel.layout();
                }    
            }

            commandThread.addCommand(new UIMediaConnectorButtonStateCommand(this.renderer, this.listSelection));
        }
    }

    private void openExternalPlayer(Playable playable) {
        if (playable == null) {
            return;
        }

        commandThread.addCommand(new OpenExternalPlayerCommand(playable.player, playable.item));
    }

    /**
     * Returns a player only for exactly one selected IUPnPItem that has at least one available
     * player, taking the first one returned. For example, two selected items or one container give
     * null.
     */
    private static Playable determineExternalPlayer(List<IUPnPObject> listSelection) {
        //only if selection is existent and only one item is selected
        if (!(listSelection != null && listSelection.size() == 1)) {
            return null;
        }

        IUPnPObject selectedObject = listSelection.get(0);

        //selected element is not an item, abort
        if (!(selectedObject instanceof IUPnPItem)) {
            return null;
        }

        Collection<IExternalLocalPlayerAdapter> players = ExternalLocalPlayerAccess.determineAvailablePlayers(selectedObject);
        if (players.isEmpty()) {
            return null;
        }

        return new Playable(players.iterator().next(), (IUPnPItem) selectedObject);
    }

    /**
     * sync
     */
    public void notifyServerContentSelected(IUPnPObject[] arrSelection) {
        // Replaces the whole selection. A null array leaves it empty, which disables the transfer
        // buttons through the button state command.
        synchronized (this.listSelection) {
            this.listSelection.clear();
            if (arrSelection != null) {
                for (int i = 0; i < arrSelection.length; ++i) {
                    this.listSelection.add(arrSelection[i]);
                }
            }
        }

        handleButtonStates();
    }

    private Display getDisplay() {
        if (this.rootPanel.isDisposed()) {
            return null;
        }
        return this.rootPanel.getDisplay();
    }

    /**
     * Falls back to true, the same as the preference default, when the checkbox has not been
     * created or is already disposed.
     */
    boolean hasToFilterDuplicates() {
        if (this.checkboxFilterDuplicateTracks == null || this.checkboxFilterDuplicateTracks.isDisposed()) {
            return true;
        } else {
            return this.checkboxFilterDuplicateTracks.getSelection();
        }
    }

    /**
     * Stops the command thread and disposes the placeholder image, which no widget disposes. The
     * button images are released by their own dispose listeners.
     */
    public void dispose() {
        commandThread.shutdown();
        if (!this.imageEmpty.isDisposed()) {
            this.imageEmpty.dispose();
        }
    }
}
