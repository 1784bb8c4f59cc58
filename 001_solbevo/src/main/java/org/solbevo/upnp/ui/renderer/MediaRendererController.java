package org.solbevo.upnp.ui.renderer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.devices.UPNPRootDevice;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.solbevo.bonjour.BonjourDevice;
import org.solbevo.bonjour.BonjourDevice.AudioCodec;
import org.solbevo.bonjour.BonjourDevice.AudioInfo;
import org.solbevo.common.ICommonDevice;
import org.solbevo.upnp.Activator;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.misc.IPlayerAdapter;
import org.solbevo.upnp.misc.IProgressParticipant;
import org.solbevo.upnp.misc.ProgressStepResult;
import org.solbevo.upnp.renderer.IPlayer;
import org.solbevo.upnp.renderer.IRendererEvent;
import org.solbevo.upnp.renderer.NoPlayer;
import org.solbevo.upnp.renderer.builtin.BuiltinAudioPlayer;
import org.solbevo.upnp.renderer.builtin.BuiltinPlayerDevice;
import org.solbevo.upnp.renderer.remote.bonjour.BonjourRemotePlayer;
import org.solbevo.upnp.renderer.remote.upnp.UPnPRemotePlayer;
import org.solbevo.upnp.ui.DeviceUIAdapter;
import org.solbevo.upnp.ui.KeyboardAction;
import org.solbevo.upnp.ui.UIUtil;
import org.solbevo.upnp.ui.connector.UIMediaConnectorController;
import org.solbevo.upnp.ui.internal.UILayerCommunicationEventDeliveryJobFactory;

/**
 * controls everything regarding media rendering (including renderer button list).
 * single players (local, upnp, bonjour) will be displayed by handing over control
 * to the concrete UI counterpart of the renderer class.
 */
public class MediaRendererController {
  
  private static final Logger LOG = Logger.getLogger(MediaRendererController.class.getName());
  
  /** backlink to mediaConnector */
  private UIMediaConnectorController connector = null;

  /** up most panel, controller title and parallel layout of renderer and metadata panel  */
  private Composite titledPanel;
  /** metadata UI of renderer is plugged here, updated by playerUI */
  private Composite metadataPanel;
  /** renderer selection buttons */
  private Composite panelLeftDevices;
  /** scollpane for left side renderer selection buttons */
  private ScrolledComposite scrollPaneLeft;
  /** player panel to plug renderer UIs into  */
  private Composite panelPlayer;
  
  /** icon for renderer button, if no icon exists */
  private Image iconDefault = null;

  /** display wide keyboard shortcut filter and the display it is registered with */
  private ShortcutListener shortcutListener = null;
  private Display shortcutDisplay = null;

  /** UI part of current selected renderer also handling metadata panel */
  private RendererUI playerUI = null;
  /** job factory for player to use to execute scheduled operation within UI thread */
  UILayerCommunicationEventDeliveryJobFactory<IPlayer, IRendererEvent> jobFactory = null;

  /** Map client button UI to rendered device  */
  private final HashMap<ICommonDevice, Button> mapClientDeviceToClientButton = new HashMap<ICommonDevice, Button>();
  /** Map client device to player instance  */
  private final HashMap<ICommonDevice, IPlayer> mapClientDeviceToPlayer = new HashMap<ICommonDevice, IPlayer>();
    
  /** global preferences */
  private final IPreferenceStore preferences;

  /** lock regarding relation between renderer UI and renderer selection button state */
  final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();  
  
  /**
   * constructor takes handle to global preferences
   * @param preferences global preferences
   */
  public MediaRendererController(IPreferenceStore preferences) {
    this.preferences = preferences;
  }
  
  /**
   * backlink to controller from top level
   * @param connector main UI side controller to use as back link
   */
  public void setConnectorUI(UIMediaConnectorController connector) {
    this.connector = connector;
  }
  
  /**
   * create UI for media renderer part of the UI,<br>
   * left side is renderer selection, in middle a renderer is plugged
   * @param parentControl parent UI to plug UI created here into
   * @return control to use
   */
  public Control createControl(Composite parentControl) {
    // The factory must exist before any player is constructed, and the first player is already
    // prepared in setup().
    this.jobFactory = new UILayerCommunicationEventDeliveryJobFactory<IPlayer, IRendererEvent>(parentControl.getDisplay()); // need to do this early
    GridData gridData; 
    
    ImageDescriptor imageDescriptor = UIUtil.imageDescriptorFromPlugin(
        "org.solbevo.upnp", "/icons/defaultRenderer.png");
    if (imageDescriptor != null) {
      iconDefault = imageDescriptor.createImage(false);
    }
    
    titledPanel = new Composite(parentControl, SWT.NONE);
    final Image panelIcon = iconDefault;
    titledPanel.addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        if (panelIcon != null && !panelIcon.isDisposed()) {
          panelIcon.dispose();
        }
      }
    });
    titledPanel.setBackground(UIUtil.linkColor(titledPanel, "colorAppBG"));
    GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns = 2;
    gridLayout.makeColumnsEqualWidth = false;
    gridLayout.marginHeight = 0;
    gridLayout.marginWidth = 0;
    gridLayout.verticalSpacing = 0;
    gridLayout.horizontalSpacing = 2;
    gridLayout.marginTop = 0;
    gridLayout.marginBottom = 0;
    gridLayout.marginRight = 0;
    gridLayout.marginLeft = 0;
    titledPanel.setLayout(gridLayout);

    {
      // Label separator with label "renderer"
      Composite panelLabelHeader = new Composite(titledPanel, SWT.NONE);
      {
        gridLayout = new GridLayout();
        // Three columns hold separator, title and separator. Both separators grab the extra width,
        // which keeps the title centred.
        gridLayout.numColumns = 3;
        gridLayout.makeColumnsEqualWidth = false;
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        gridLayout.marginRight = 0;
        gridLayout.marginLeft = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 5;
        gridLayout.marginBottom = 0;
        panelLabelHeader.setLayout(gridLayout);
        panelLabelHeader.setBackground(UIUtil.linkColor(panelLabelHeader, "colorAppBG"));
        gridData = new GridData();
        // The header spans both columns of the titled panel, the device list and the player area.
        gridData.horizontalSpan = 2;
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = GridData.FILL;
        gridData.grabExcessVerticalSpace = false;
        gridData.verticalAlignment = GridData.BEGINNING;
        panelLabelHeader.setLayoutData(gridData);

        Label labelSeparator = new Label(panelLabelHeader, SWT.SEPARATOR
              | SWT.HORIZONTAL);
        labelSeparator.setBackground(UIUtil.linkColor(labelSeparator, "colorAppBG"));
        gridData = new GridData();
        gridData.horizontalSpan = 1;
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = GridData.FILL;
        gridData.grabExcessVerticalSpace = false;
        gridData.verticalAlignment = GridData.CENTER;
        // This keeps each separator line visible when space is tight.
        gridData.minimumWidth = 10;
        labelSeparator.setLayoutData(gridData);

        Label labelText = new Label(panelLabelHeader, SWT.CENTER);
        labelText.setText(Messages.UIMediaRenderer_TitlePanelText);
        labelText.setBackground(UIUtil.linkColor(labelText, "colorAppBG"));
        UIUtil.assignScaledFont(labelText);
        gridData = new GridData();
        gridData.horizontalSpan = 1;
        gridData.grabExcessHorizontalSpace = false;
        gridData.horizontalAlignment = GridData.CENTER;
        gridData.grabExcessVerticalSpace = false;
        gridData.verticalAlignment = GridData.CENTER;
        labelText.setLayoutData(gridData);

        labelSeparator = new Label(panelLabelHeader, SWT.SEPARATOR
              | SWT.HORIZONTAL);
        labelSeparator.setBackground(UIUtil.linkColor(labelSeparator, "colorAppBG"));
        gridData = new GridData();
        gridData.horizontalSpan = 1;
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = GridData.FILL;
        gridData.grabExcessVerticalSpace = false;
        gridData.verticalAlignment = GridData.CENTER;
        gridData.minimumWidth = 10;
        labelSeparator.setLayoutData(gridData);
      }
    }
    
    {
      // left side list of player selection buttons
      this.scrollPaneLeft = new ScrolledComposite(titledPanel, SWT.V_SCROLL);
      scrollPaneLeft.setBackground(UIUtil.linkColor(scrollPaneLeft, "colorAppBG"));
      scrollPaneLeft.setExpandHorizontal(true);
      scrollPaneLeft.setExpandVertical(true);
      // The minimum width is the default icon width plus the vertical scrollbar width, so the icon
      // column is not clipped when the bar is shown.
      scrollPaneLeft.setMinWidth(iconDefault.getBounds().width + scrollPaneLeft.getVerticalBar().getSize().x);
      gridData = new GridData();
      gridData.horizontalSpan = 1;
      gridData.grabExcessHorizontalSpace = false;
      gridData.horizontalAlignment = GridData.BEGINNING;
      gridData.grabExcessVerticalSpace = true;
      gridData.verticalAlignment = GridData.FILL;
      scrollPaneLeft.setLayoutData(gridData);
      this.panelLeftDevices = new Composite(scrollPaneLeft, SWT.NONE); 
      panelLeftDevices.setBackground(UIUtil.linkColor(panelLeftDevices, "colorAppBG"));
      RowLayout lpLayout = new RowLayout();
      lpLayout.wrap = false;
      lpLayout.type = SWT.VERTICAL;
      lpLayout.spacing = 5;
      lpLayout.center = true;
      panelLeftDevices.setLayout(lpLayout);
      scrollPaneLeft.setContent(panelLeftDevices);
    }

    {
      // renderer area in middle (reserved, is updated by player UI)
      panelPlayer = new Composite(titledPanel, SWT.NONE);
      panelPlayer.setBackground(UIUtil.linkColor(panelPlayer, "colorAppBG"));
      gridData = new GridData();
      gridData.horizontalSpan = 1;
      gridData.grabExcessHorizontalSpace = true;
      gridData.horizontalAlignment = GridData.FILL;
      gridData.grabExcessVerticalSpace = true;
      gridData.verticalAlignment = GridData.FILL;
      panelPlayer.setLayoutData(gridData);
      gridLayout = new GridLayout();
      gridLayout.numColumns = 1;
      gridLayout.makeColumnsEqualWidth = false;
      gridLayout.marginHeight = 0;
      gridLayout.marginWidth = 0;
      gridLayout.verticalSpacing = 0;
      gridLayout.horizontalSpacing = 0;
      gridLayout.marginTop = 0;
      gridLayout.marginBottom = 0;
      gridLayout.marginRight = 0;
      gridLayout.marginLeft = 0;
      panelPlayer.setLayout(gridLayout);
    }
    
    BuiltinPlayerDevice builtinDevice = new BuiltinPlayerDevice();
    DeviceUIAdapter builtinDeviceUI = new DeviceUIAdapter(builtinDevice);
    // The builtin player is always listed, before any network device is found.
    addDeviceToMediaRendererArea(builtinDeviceUI);
    
    // keyboard shortcuts
    Display display = parentControl.getDisplay();
    // A display filter sees every key press in the whole display before any widget does. That is
    // why ShortcutListener checks that the event comes from the same root panel.
    removeShortcutFilter();
    shortcutListener = new ShortcutListener(parentControl);
    shortcutDisplay = display;
    display.addFilter(SWT.KeyDown, shortcutListener);
    
    return titledPanel;
  }

  private void removeShortcutFilter() {
    if (shortcutListener != null && shortcutDisplay != null && !shortcutDisplay.isDisposed()) {
      shortcutDisplay.removeFilter(SWT.KeyDown, shortcutListener);
    }
    shortcutListener = null;
    shortcutDisplay = null;
  }
  
  /**
   * Characters are matched before key codes and are case-sensitive, so 'H' does not pause. Keys
   * that are not mapped give null.
   */
  private KeyboardAction determineAction(Event event) {
    switch (event.character) {
    case 'h':
      return KeyboardAction.RENDERER_PAUSE;
    case 'c':
      return KeyboardAction.RENDERER_CONTINUE;
    case '<':
      return KeyboardAction.RENDERER_PREVIOUS;
    case '>':
      return KeyboardAction.RENDERER_NEXT;
    case 'm':
      return KeyboardAction.RENDERER_MUTE;
    }
    switch (event.keyCode) {
    case SWT.ESC:
      return KeyboardAction.RENDERER_STOP;
    }
    return null;
  }
  
  /**
   * create metadata panel, filled by the renderer UI
   * @param control parent
   * @return control to plug into layout
   */
  public Control createMetadataPanel(Composite control) {
    metadataPanel = new Composite(control, SWT.NONE);
    metadataPanel.setBackground(UIUtil.linkColor(metadataPanel, "colorAppBG"));
    GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns = 2;
    gridLayout.makeColumnsEqualWidth = false;
    gridLayout.marginHeight = 0;
    gridLayout.marginWidth = 0;
    gridLayout.verticalSpacing = 0;
    gridLayout.horizontalSpacing = 2;
    gridLayout.marginTop = 0;
    gridLayout.marginBottom = 0;
    gridLayout.marginRight = 0;
    gridLayout.marginLeft = 0;
    metadataPanel.setLayout(gridLayout);
    return metadataPanel;
  }
  
  /**
   * last step in initializing renderer area top level panel,
   * does an initial prepare without player and relayouts the parent
   */
  public void setup() {
    // With null, the area shows the no-player UI until a renderer button is pressed.
    preparePlayer(null); // null -> standard no player UI
    titledPanel.getParent().layout(); 
  }
  
  /** 
   * transfer current server content selection to renderer
   */
  void takeServerContentSelection() {
    if (connector != null) {
      connector.transferSelectionToRenderer(false);  
    }
  }
  
  /**
   * callback to handle renderer selection button pressed (might as well just
   * be a radio button selection change event)
   * @param button button which was pressed
   */
  void selectRendererButton(Button button) {
    if (button == null) {
      return;
    }
    ICommonDevice device = (ICommonDevice)button.getData();
    // The pressed toggle is disabled so clicking it again cannot deselect it. Every other button
    // is deselected and re-enabled, which gives radio-like behaviour.
    button.setEnabled(false);
    for (Iterator<ICommonDevice> itServerDevices = mapClientDeviceToClientButton.keySet().iterator();
      itServerDevices.hasNext();) {
      ICommonDevice mapDevice = itServerDevices.next();
      // This compares by identity. The button's data object is the same instance that was used as
      // the map key when the button was added.
      if (mapDevice == device) {
        continue;
      }
      Button mapButton = mapClientDeviceToClientButton.get(mapDevice);
      mapButton.setSelection(false);
      mapButton.setEnabled(true);
    }
    preparePlayer(device);
    if (connector != null) {
      connector.handleButtonStates();
    }
  }
  
  /**
   * align, set size, etc. on left scroll composite
   */
  private void relayoutDeviceListPanel() {
    // -1 is SWT.DEFAULT, which asks for the preferred size. The min size makes the scrolled
    // composite show the vertical bar once the buttons are taller than the visible area.
    Point sizePanel = panelLeftDevices.computeSize(SWT.DEFAULT, SWT.DEFAULT);
    Point sizeScroll = scrollPaneLeft.computeSize(SWT.DEFAULT, SWT.DEFAULT);
    scrollPaneLeft.setMinSize(sizePanel.x, sizePanel.y);
    scrollPaneLeft.setSize(sizeScroll.x, (sizeScroll.y - 1));
    panelLeftDevices.layout();
    titledPanel.layout();
  }
  
  /**
   * Check if device is relevant for being listed as player button<br>
   * used to check bonjour device audio capabilities
   * @param device device to check
   * @return <code>true</code> if device supports PCM audio
   */
  private boolean checkBonjourSupport(BonjourDevice device) {
    AudioInfo audioInfo = device.getAudioInfo();
    // Missing audio info counts as unsupported. The device is then reported through an error
    // status and not listed.
    if (audioInfo != null && audioInfo.isCodecSupported(AudioCodec.PCM)) {
      return true;
    }
    Activator.showStatus(new Status(
        Status.ERROR, "org.solbevo.upnp", 
        "Device '" + device.getFriendlyName() + "' doesn't support audio"));
    return false;
  }
  
  /**
   * add player selection button for device
   * @param deviceUI UI counterpart of device to add
   */
  public void addDeviceToMediaRendererArea(DeviceUIAdapter deviceUI) {
    // Devices can still arrive after the UI has been torn down.
    if (panelLeftDevices.isDisposed()) {
      // panel might be disposed already
      return;
    }
    // Only UPnP media renderers, Bonjour devices with PCM audio and the builtin player get a
    // button. Unknown types are silently skipped.
    switch (deviceUI.getDeviceType()) {
    case UPnPDevice:
      if (!UPnPUtil.isMediaRenderer((UPNPDevice)deviceUI.getDevice())) {
        return;
      }
      break;
    case BonjourDevice:
      if (!checkBonjourSupport((BonjourDevice)deviceUI.getDevice())) {
        return;
      }
      break;
    case BuiltinPlayerDevice:
      break;
    case Unknown:
    default:
      return;
    }
    
    Image icon = deviceUI.getIcon();
    if (icon == null) {
      icon = iconDefault;
    }
    
    Button button = new Button(panelLeftDevices, SWT.TOGGLE | SWT.CENTER);
    // The device stored as button data is what selectRendererButton reads back and uses as the map
    // key.
    button.setData(deviceUI.getDevice());
    button.setBackground(UIUtil.linkColor(button, "colorAppBG"));
    button.setToolTipText(deviceUI.getDevice().getFriendlyName());
    button.setImage(icon);
    
    SelectionListener eventAdapter = new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        selectRendererButton((Button)e.widget);
      }
    };
    button.addSelectionListener(eventAdapter);
    // The map is keyed by device, so adding the same device again replaces the stored button
    // reference.
    mapClientDeviceToClientButton.put(deviceUI.getDevice(), button);
    
    relayoutDeviceListPanel();
  }
  
  /**
   * disable device for selection
   * @param deviceUI UI wrapper around device to disable for UI
   */
  public void disableDevice(DeviceUIAdapter deviceUI) {
    removeDeviceFromMediaRendererArea(deviceUI);
  }
  
  /**
   * enable device for selection
   * @param deviceUI UI wrapper around device to enable for UI
   */
  public void enableDevice(DeviceUIAdapter deviceUI) {
    addDeviceToMediaRendererArea(deviceUI);    
  }
  
  /**
   * provide the command adapter of the current player
   * @return ready to use handler or <code>null</code>
   */
  public IPlayerAdapter createTransferHandlerForCurrentPlayer() {
    // Readers share the read lock. preparePlayer, device removal and dispose take the write lock
    // to replace or drop playerUI.
    lock.readLock().lock();
    try {
      if (this.playerUI == null) {
        return null;
      }
      return this.playerUI.getCommandAdapterForCurrentPlayer();
    }
    finally {
      lock.readLock().unlock();
    }
  }
  
  /**
   * @return <code>true</code> if player can be used for drag'n'drop
   * (player associated and setup successful),
   * <code>false</code> if associated player can't play currently
   */
  public boolean isPlayerReady() {
    lock.readLock().lock();
    try {
      if (playerUI == null) {
        return false;
      }
      return playerUI.canPlay();
    }
    finally {
      lock.readLock().unlock();
    }
  }
  
  /**
   * Try to find suitable playable content for the current player
   * @param progressListener participant receiving the progress of the search
   */
  public void findPlayableContent(IProgressParticipant<IUPnPObject, ProgressStepResult> progressListener) {
    lock.readLock().lock();
    try {
      if (playerUI != null) {
        playerUI.findPlayableContent(progressListener);
      }
    }
    finally {
      lock.readLock().unlock();
    }
  }

  /**
   * add a player for given renderer item
   * @param device UPnP, bonjour or builtin device, <code>null</code> for no player
   */
  private void preparePlayer(ICommonDevice device) {
    lock.writeLock().lock();
    try {
      // The old UI is disposed and cleared before any new one is built. If construction throws,
      // playerUI is never left pointing at a disposed UI.
      if (playerUI != null) {
        playerUI.dispose();
        playerUI = null;
      }
      try {
        if (device instanceof UPNPRootDevice) {
          // Players are cached per device, so selecting a renderer again reuses its existing
          // player. A player is disconnected only when its device is removed or the controller is
          // disposed.
          IPlayer player = mapClientDeviceToPlayer.get(device);
          if (player == null) {
            player = new UPnPRemotePlayer((UPNPRootDevice)device, jobFactory);
            mapClientDeviceToPlayer.put(device, player);
          }
          playerUI = new RendererUI(player, preferences, this);
        }
        else if (device instanceof BonjourDevice) {
          IPlayer player = mapClientDeviceToPlayer.get(device);
          if (player == null) {
            player = new BonjourRemotePlayer((BonjourDevice)device, jobFactory);
            mapClientDeviceToPlayer.put(device, player);
          }
          playerUI = new RendererUI(player, preferences, this);
        }
        else if (device instanceof BuiltinPlayerDevice) {
          IPlayer player = mapClientDeviceToPlayer.get(device);
          if (player == null) {
            player = new BuiltinAudioPlayer(jobFactory);
            mapClientDeviceToPlayer.put(device, player);
          }
          playerUI = new RendererUI(player, preferences, this);
        }
        else {
          playerUI = new RendererUI(
              new NoPlayer(jobFactory),
              preferences, this);
        }
        // This call is inside the try, so a failure while building the player's controls also ends
        // in the no-player fallback, just as a failing player constructor does.
        createPlayerUI();
      }
      catch(Exception e) {
        // Falling back calls this method again while the write lock is still held, which works
        // because the lock is reentrant. The null check stops the recursion: a failure while
        // preparing the no-player UI shows the error dialog and leaves playerUI as it is.
        if (device != null) {
          // fall back to no player
          preparePlayer(null);
        }
        e.printStackTrace();
        // show message
        MessageDialog.openError(titledPanel.getShell(), 
            Messages.UIMediaRenderer_ConnectingErrorMessageTitle, 
            Messages.UIMediaRenderer_ConnectingErrorMessageText);
      }
    }
    finally {
      lock.writeLock().unlock();
    }
  }
  
  /**
   * remove device (might need to be removed from renderer selection buttons, too)
   * @param device device to remove
   */
  void removeDeviceFromMediaRendererArea(ICommonDevice device) {
    // This starts as true so that a null device still resets the area to the no-player UI. A
    // device without a button counts as not selected, and the current player UI is kept.
    boolean wasSelected = true;
    if (device != null) {
      Button button = mapClientDeviceToClientButton.remove(device);
      if (button != null) {
        wasSelected = button.getSelection();
        button.dispose();
      }
      else {
        wasSelected = false;
      }
      lock.writeLock().lock();
      try {
        if (wasSelected) {
          if (playerUI != null) {
            playerUI.dispose();
          }
          playerUI = null;
        }
        // The cached player is removed and disconnected whether or not it was the selected one.
        IPlayer player = mapClientDeviceToPlayer.remove(device);
        if (player != null) {
          player.disconnect();
        }
      }
      finally {
        lock.writeLock().unlock();
      }
    }
    relayoutDeviceListPanel();
    // yeah wasselected... but at this time wasSelected stands for device remove from list
    if (wasSelected) {
      // This runs after the write lock above has been released. preparePlayer takes the lock again
      // itself.
      preparePlayer(null);
    }
  }
  
  /**
   * remove device (might need to be removed from renderer selection buttons, too)
   * @param deviceUI wraps around device to remove
   */
  public void removeDeviceFromMediaRendererArea(DeviceUIAdapter deviceUI) {
    removeDeviceFromMediaRendererArea(deviceUI.getDevice());
  }
  
  /** 
   * create and plug in new player which might have a visual representation (video player) or not<br>
   * triggered from UI thread
   */
  private void createPlayerUI() {
    GridData gridData;
    Control playerControl = playerUI.createControl(panelPlayer);
    gridData = new GridData();
    gridData.horizontalSpan = 1;
    gridData.grabExcessHorizontalSpace = true;
    gridData.horizontalAlignment = GridData.FILL;
    gridData.grabExcessVerticalSpace = true;
    gridData.verticalAlignment = GridData.FILL;
    playerControl.setLayoutData(gridData);
    
    Control metadataControl = playerUI.createMetadataPanel(metadataPanel);
    gridData = new GridData();
    // A span of 2 fills both columns of the metadata panel's grid.
    gridData.horizontalSpan = 2;
    gridData.grabExcessHorizontalSpace = true;
    gridData.horizontalAlignment = GridData.FILL;
    gridData.grabExcessVerticalSpace = false;
    gridData.verticalAlignment = GridData.FILL;
    metadataControl.setLayoutData(gridData);
        
    playerUI.setup();
    // Passing true twice lays out all descendants, so the newly plugged player control gets its
    // size.
    titledPanel.layout(true, true);
    metadataPanel.layout();
  }
  
  /**
   * remove players
   * must be called from UI thread
   */
  public void dispose() {
    // This disconnects every cached player, not only the current one, and empties the cache.
    // Renderer buttons are left in place.
    removeShortcutFilter();
    lock.writeLock().lock();
    try {
      if (playerUI != null) {
        playerUI.dispose();
      }
      playerUI = null;
      Iterator<IPlayer> iterator = mapClientDeviceToPlayer.values().iterator();
      while (iterator.hasNext()) {
        IPlayer player = iterator.next();
        player.disconnect();
      }
      mapClientDeviceToPlayer.clear();
    }
    finally {
      lock.writeLock().unlock();
    }
  }
  
  //#########################################
  //# Shortcuts
  
  private class ShortcutListener implements Listener {
    
    private final Composite rootContext;
    
    public ShortcutListener(Composite context) {
      this.rootContext = findRoot(context);
    }
    
    /**
     * keyboard listener is for all UI elements, but renderer functions should be triggered in local context
     */
    public void handleEvent(Event event) {
      // With no root found at construction, every shortcut is ignored.
      if (this.rootContext == null) {
        return;
      }
      // Events from widgets under a different child of the shell, for example another view, are
      // ignored, so renderer keys act only in this panel's context.
      Composite eventRoot = findRoot(event.widget);
      if (eventRoot == null) {
        LOG.warning("Keyboard event has no root panel, ignore event");
        return;
      }
      if (this.rootContext != eventRoot) {
        return;
      }
      // Editors get keyboard events when focused
      if (event.widget instanceof Text) {
        return;
      }
      KeyboardAction action = determineAction(event);
      if (action == null) {
        return;
      }
      LOG.log(Level.FINE, "React on keyboard, trigger : " + action);
      // The read lock keeps playerUI from being swapped or disposed by preparePlayer while it
      // handles the key.
      lock.readLock().lock();
      try {
        if (playerUI == null) {
          return;
        }
        playerUI.handleKeyboard(action);
        // ... and cancel further event processing 
        event.type = SWT.NONE;
        event.character = '\0';
        event.keyCode = SWT.NONE;
        event.doit = false;
        event.widget = null;
        event.item = null;
      }
      finally {
        lock.readLock().unlock();
      }
    }
    
    /**
     * This climbs from the widget's parent to the composite directly below the shell. Example: for
     * Shell > A > B > button the climb starts at B and returns A. It returns null for a null
     * widget.
     */
    private Composite findRoot(Widget context) {
      if (context == null) {
        return null;
      }
      Composite rootPanel = ((Control)context).getParent();
      while (rootPanel != null && rootPanel.getParent() != null && !(rootPanel.getParent() instanceof Shell)) {
        rootPanel = rootPanel.getParent();
      }
      return rootPanel;
    }
    
  }
  
}
