package org.solbevo.upnp.ui.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sbbi.upnp.devices.UPNPRootDevice;
import net.sbbi.upnp.services.ServiceTypeName;
import net.sbbi.upnp.services.UPNPService;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.solbevo.highdpi.Configuration;
import org.solbevo.upnp.Activator;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.classes.IChildLoadingListener;
import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.classes.IUPnPItem;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.classes.impl.ILazyLoadingContainer;
import org.solbevo.upnp.http.server.Server;
import org.solbevo.upnp.misc.ILayerEventListener;
import org.solbevo.upnp.misc.Identifier;
import org.solbevo.upnp.misc.IterableList;
import org.solbevo.upnp.misc.ViewContentColumn;
import org.solbevo.upnp.ui.AbstractUPnPContentLabelProvider;
import org.solbevo.upnp.ui.DeviceUIAdapter;
import org.solbevo.upnp.ui.ExportDialog;
import org.solbevo.upnp.ui.UIUtil;
import org.solbevo.upnp.ui.connector.ButtonStateEvent;
import org.solbevo.upnp.ui.connector.IConnectorEvent;
import org.solbevo.upnp.ui.connector.UIMediaConnectorController;
import org.solbevo.upnp.ui.internal.CustomProfileConfigurationWindow;

/**
 * This class is the base class for displaying the server side UI.
 * Wiring of UI events (i.e. mouse clicks) and communication with the UPnP server is handled here.
 * In addition extendable parts for the concrete server classes are provided.
 * </p>
 */
public abstract class AbstractMediaServerController implements IChildLoadingListener, ILayerEventListener<AbstractUIServerConnectionMediator,IServerEvent>
{
	/** Log output for error/warning messages */
	protected static final Logger LOG = Logger.getLogger(AbstractMediaServerController.class.getName( ));

	private static final String PREFERENCE_PREFIX_ISCOLUMNVISIBLE = "columnVisible.";
	private static final String PREFERENCE_PREFIX_COLUMNSIZE      = "columnSize.";
	private static final String PREFERENCE_PREFIX_SORTCOLUMN      = "sortColumn.";
	protected static final String PREFERENCE_PREFIX_SORTORDER     = "sortOrder.";
	private static final String PREFERENCE_PREFIX_STARTFOLDER     = "startFolder";
	private static final String PREFERENCE_PREFIX_PATTERN         = "pattern";

	
	/**
	 * Remembers, per container id, the last bottom row reached while scrolling, so returning to a
	 * folder can reveal about the same place. Unknown containers give -1.
	 */
	private class VerticalBarTracker extends SelectionAdapter
	{
		private final HashMap<String, Integer> mapVerticalValues = new HashMap<>( );
		private IUPnPContainer lastContainer = null;
		
		VerticalBarTracker( )
		{
			// just for visibility
		}
		
		@Override
		public void widgetSelected(SelectionEvent e)
		{
			if (lastContainer == null)
				return;
			ScrollBar bar = (ScrollBar)e.widget;
			int range = bar.getMaximum( ) - bar.getMinimum( );
			// One row is subtracted so that a partly visible row is not counted. When less than
			// one full row fits, nothing is recorded.
			int visibleNumberOfItems = tableContainerContent.getBounds( ).height / tableContainerContent.getItemHeight( ) - 1;
			if (visibleNumberOfItems < 1)
				return;
			// Converts the scroll bar position into the row index at the bottom of the viewport
			// and stores it under the last shown container's id. For example, with 200 items, a
			// selection of 50 in a range of 100, and a 400 px table with 20 px rows (19 full rows
			// after subtracting one), the stored index is 200*50/100 + 19 = 119.
			int itemIndex = tableContainerContent.getItemCount( ) * bar.getSelection( ) / range + visibleNumberOfItems;
			// Indices below 1 are not stored, so getLastItemIndex keeps returning -1 and no reveal
			// is attempted for that container.
			if (itemIndex < 1)
				return;
			mapVerticalValues.put( lastContainer.getId( ).getValue( ), itemIndex );
		}
		
		/**
		 * The caller must read getLastItemIndex for the new container before calling this.
		 * Entering a root clears the whole cache, and stepping back up to a parent drops the
		 * child's entry.
		 */
		public void notifyContainerChange(IUPnPContainer newContent)
		{
			if ( (newContent == null) || (newContent.getId( ) == null) )
				return;
			if (newContent.getPhysicalParentContainer( ) == null) {
				// we have switched to any new location -> reset cached vertical selection values
				mapVerticalValues.clear( );
				lastContainer = null;
			}
			// This only applies when stepping from a child back up to its direct parent. Going
			// deeper keeps the parent's entry, so the way back can restore its position, while
			// re-entering the child starts at the top again.
			if ( (lastContainer != null) && (lastContainer.getPhysicalParentContainer( ) != null) ) {
				// if we have been switched into this container -> reset it's cached values
				if (lastContainer.getPhysicalParentContainer( ).getId( ).equals(newContent.getId( )))
					mapVerticalValues.remove( lastContainer.getId( ).getValue( ) );
			}
			lastContainer = newContent;
		}

		public int getLastItemIndex(IUPnPContainer container)
		{
			if (container == null)
				return ( -1);
			if (container.getId( ) == null)
				return ( -1);
			Integer value = mapVerticalValues.get(container.getId( ).getValue( ));
			if (value == null)
				return ( -1);
			return ( value.intValue( ) );
		}
	}
	/**
	 * This class is used for tracking sort mode changes in the tree view. 
	 * </p>
	 */
	private class SortModeSelectionListener extends SelectionAdapter
	{
 		private final ViewContentColumn sortColumn;
 		private final MenuItem menuItemOwner;
 		private final IUPnPContainer container;
 		
 		/**
 		 * Create a new instance
 		 * @param mode the sort mode or <code>null</code> if the sort mode should show "no sort"
 		 * @param menuItemOwner the menu item of the menu printing this
 		 */
 		public SortModeSelectionListener(ViewContentColumn mode, MenuItem menuItemOwner, IUPnPContainer container)
 		{
 			sortColumn = mode;
 			this.menuItemOwner = menuItemOwner;
 			this.container = container;
 		}
 		
		@Override
		public void widgetSelected(SelectionEvent e)
		{
			// remove all selection marks before
			MenuItem[] arrOldItems = menuButtonSortMode.getItems( );
			for (MenuItem item : arrOldItems) {
				item.setImage(null);
			}
			menuItemOwner.setImage(imageSelectedMode);
			// Choosing a sort mode from the menu always stores ascending order.
			saveContentSorterSettings(container, sortColumn, true);
			// Choosing "no sorting" reloads the container instead of only dropping the comparator,
			// so the unsorted order is rebuilt from scratch.
			if (sortColumn == null)
				showContainerContentInTable(container);
			else
				setContentSorter(sortColumn, true);
		}
	}

	private class ViewModeSelectionListener extends SelectionAdapter
	{
		private final String key;
		private final IUPnPContainer container;
		
		public ViewModeSelectionListener(String key, IUPnPContainer container)
		{
			this.key = key;
			this.container = container;
		}
		
		@Override
		public void widgetSelected(SelectionEvent e)
		{
			boolean showAsVisible = ((MenuItem)e.widget).getSelection( );
			IPreferenceStore store = Activator.getPreferenceStore( );
			// The value is stored as the text "true" or "false", which getBoolean reads back in
			// prepareViewConfigurationContainer.
			store.setValue(key, showAsVisible ? "true" : "false" );
			// redraw
			prepareViewConfigurationContainer(container);
			// The menu and the columns are rebuilt first. Then labels are refreshed so the new
			// visible column set takes effect.
			viewerTableContainerContent.refresh(true, true);
		}
	}
	
	private final ServerSearchSelectionListener serverSearchHandler = new ServerSearchSelectionListener(this);
	private final HashMap<UPNPRootDevice, Button> mapServerDeviceToServerButton = new HashMap<>( );
	private final UIMediaConnectorController connector;
	private final VerticalBarTracker verticalBarTracker = new VerticalBarTracker( );
	private final HashMap<ViewContentColumn, MenuItem> mapSortModeMenuItem = new HashMap<>( );
	private final IPreferenceStore preferences;
	private boolean alreadyAutoSelected = false;
	private Image iconDefault = null;
	private Image imageSelectedMode = null;
	private Image iconPathFolder = null;
	private final List<Image> listOwnedImages = new ArrayList<>( );
	private Composite titledPanel;
	private Composite panelLeftDevices;
	private ScrolledComposite scrollPaneLeft;
	private Table tableContainerContent;
	private TableViewer viewerTableContainerContent;
	private ServerContentLabelProvider labelProvider;
	private ToolItem buttonSearch;
	private ToolItem buttonViewMode;
	private Menu    menuButtonViewMode;
	private ToolItem buttonSortMode;
	private ToolItem buttonSetAsHome;
	private Menu    menuButtonSortMode;
	private ToolItem buttonProfileSettings;
	private ToolItem buttonExport;
	private ToolBar toolBarButtons;
	private Composite panelTablePath;
	private Text fieldSearch;
	private ServerHomeSettingSelectionListener homeSettingSelectionListener = null;
	/** We need to make this available to the extending classes as this is the parent of the content table */
	Composite panelTableNavigation;
	

	/**
	 * Create a new instance
	 * @param preferences
	 * @param connector
	 */
	public AbstractMediaServerController(IPreferenceStore preferences, UIMediaConnectorController connector)
	{
		this.preferences = preferences;
		this.connector = connector;
		// Connector events are routed to the notifyLayerEvent overload that takes a
		// UIMediaConnectorController.
		connector.addLayerEventListener(new ILayerEventListener<UIMediaConnectorController, IConnectorEvent>( ) {
			@Override
			public void notifyLayerEvent(UIMediaConnectorController connection, IConnectorEvent event)
			{
				AbstractMediaServerController.this.notifyLayerEvent(connection, event);
			}
		});
	}
	
	/**
	 * This method creates the whole server selection part. Content is not loaded automatically in contrast
	 * to the renderer control.
	 * @param parent
	 * @return the UI elements parent
	 */
	public final Control createControl(Composite parent)
	{
		imageSelectedMode = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", "/icons/mode_selected.png").createImage(true); //$NON-NLS-1$

		// create a default media server icon
		ImageDescriptor imageDescriptor = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", "/icons/defaultServer.png"); //$NON-NLS-1$
		if (imageDescriptor != null)
			iconDefault = imageDescriptor.createImage(false);
		imageDescriptor = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", "/icons/arrow_folder.png"); //$NON-NLS-1$
		if (imageDescriptor != null)
			iconPathFolder = imageDescriptor.createImage(false);

		GridLayout gridLayout;
		GridData gridData;

		// create the section container
		titledPanel = new Composite(parent,SWT.NONE);
		titledPanel.setBackground(UIUtil.linkColor(titledPanel,"colorAppBG"));
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.makeColumnsEqualWidth = false;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginRight = 3;
		gridLayout.marginLeft = 2;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 2;
		gridLayout.marginBottom = 2;
		titledPanel.setLayout(gridLayout);
		
		// create the header panel
		Composite panelLabelHeader = new Composite(titledPanel,SWT.NONE);
		gridLayout = new GridLayout();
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
		panelLabelHeader.setBackground(UIUtil.linkColor(panelLabelHeader,"colorAppBG"));
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = false;
		gridData.verticalAlignment = GridData.BEGINNING;
		panelLabelHeader.setLayoutData(gridData);
		
		// create horizontal line
		Label labelSeparator1 = new Label(panelLabelHeader,SWT.SEPARATOR | SWT.HORIZONTAL);
		labelSeparator1.setBackground(UIUtil.linkColor(labelSeparator1,"colorAppBG"));
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = false;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.minimumWidth = 10;
		labelSeparator1.setLayoutData(gridData);
		
		// create label
		Label labelText = new Label(panelLabelHeader,SWT.CENTER);
		labelText.setText(Messages.AbstractUIMediaServer_ServerPanelTitle);
		UIUtil.assignScaledFont(labelText);
		labelText.setBackground(UIUtil.linkColor(labelText,"colorAppBG"));
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.grabExcessHorizontalSpace = false;
		gridData.horizontalAlignment = GridData.CENTER;
		gridData.grabExcessVerticalSpace = false;
		gridData.verticalAlignment = GridData.CENTER;
		labelText.setLayoutData(gridData);
		
		// create horizontal line
		Label labelSeparator2 = new Label(panelLabelHeader,SWT.SEPARATOR | SWT.HORIZONTAL);
		labelSeparator2.setBackground(UIUtil.linkColor(labelSeparator2,"colorAppBG"));
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = false;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.minimumWidth = 10;
		labelSeparator2.setLayoutData(gridData);
		
		// create scroll panel for devices
		scrollPaneLeft = new ScrolledComposite(titledPanel,SWT.V_SCROLL);
		scrollPaneLeft.setBackground(UIUtil.linkColor(scrollPaneLeft,"colorAppBG"));
		scrollPaneLeft.setExpandHorizontal(true);
		scrollPaneLeft.setExpandVertical(true);
		// The device column is at least as wide as the default server icon plus the vertical
		// scroll bar.
		scrollPaneLeft.setMinWidth(iconDefault.getBounds( ).width + scrollPaneLeft.getVerticalBar( ).getSize( ).x);
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.grabExcessHorizontalSpace = false;
		gridData.horizontalAlignment = GridData.BEGINNING;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		scrollPaneLeft.setLayoutData(gridData);
		
		// create inner panel for devices
		panelLeftDevices = new Composite(scrollPaneLeft,SWT.NONE);
		panelLeftDevices.setBackground(UIUtil.linkColor(panelLeftDevices,"colorAppBG"));
		RowLayout lpLayout = new RowLayout( );
		lpLayout.wrap = false;
		lpLayout.type = SWT.VERTICAL;
		lpLayout.spacing = 5;
		lpLayout.center = true;
		panelLeftDevices.setLayout(lpLayout);
		scrollPaneLeft.setContent(panelLeftDevices);

		// create content navigation panel
		panelTableNavigation = new Composite(titledPanel,SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.makeColumnsEqualWidth = false;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.verticalSpacing = 2;
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginBottom = 0;
		panelTableNavigation.setLayout(gridLayout);
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = true;
		gridData.grabExcessHorizontalSpace = true;
		panelTableNavigation.setLayoutData(gridData);
		panelTableNavigation.setBackground(UIUtil.linkColor(panelTableNavigation,"colorAppBG"));
		
		// create top directory panel
		panelTablePath = new Composite(panelTableNavigation,SWT.NONE) {
			/**
			 * Here we trim the width to the expected content size.
			 * This is necessary as the given content takes bigger than the ScrolledComposite expects, so we would get scrollbars.
			 */
			@Override
			public Point computeSize(int hintW, int hintH, boolean changed)
			{
				Point sizeCalced = super.computeSize(hintW, hintH, changed);
				// The path bar is never wider than the sum of the content table's columns. A wider
				// path wraps instead of widening the panel.
				int widthMax = determineExpectedContentTableWidth( );
				if (sizeCalced.x > widthMax)
					sizeCalced.x = widthMax;
				return ( sizeCalced );
			}
		};
		RowLayout rowLayout = new RowLayout( );
		rowLayout.wrap = true;
		rowLayout.type = SWT.HORIZONTAL;
		rowLayout.marginTop=2;
		rowLayout.marginBottom=2;
		rowLayout.marginLeft=0;
		rowLayout.marginRight=0;
		rowLayout.marginHeight=0;
		rowLayout.marginWidth=0;
		rowLayout.center = true;
		panelTablePath.setLayout(rowLayout);
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.BEGINNING;
		gridData.grabExcessVerticalSpace = false;
		gridData.grabExcessHorizontalSpace = false;
		panelTablePath.setLayoutData(gridData);
		panelTablePath.setBackground(UIUtil.linkColor(panelTablePath,"colorAppBG"));

		// create table
		tableContainerContent = new Table(panelTableNavigation,SWT.BORDER | SWT.FULL_SELECTION | SWT.VIRTUAL | SWT.MULTI);
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = true;
		gridData.grabExcessHorizontalSpace = true;
		tableContainerContent.setLayoutData(gridData);
		tableContainerContent.setHeaderVisible(false);
		tableContainerContent.setLinesVisible(false);
		
		/** Track key events for getting selection of all elements */
		tableContainerContent.addKeyListener(new KeyAdapter( ) {
			@Override
			public void keyPressed(KeyEvent e)
			{
				// Only plain Ctrl+A is handled, since the mask must equal CTRL exactly.
				// Programmatic selectAll fires no selection event, so the selection is forwarded
				// by hand.
				if ((e.stateMask == SWT.CTRL) && (e.keyCode == 'a')) {
					tableContainerContent.selectAll( );
					handleSelection(viewerTableContainerContent.getSelection( ));
				}
			}
		});

		// be prepared for the icons
		tableContainerContent.addListener(SWT.MeasureItem, new Listener( ) {
			@Override
			public void handleEvent(Event event)
			{
				int clientWidth = tableContainerContent.getClientArea( ).width;
				// set width for lines
				event.width = (int)( (clientWidth * Configuration.getInstance( ).determineCurrent( ).getGeneralScaleFactor( )) );
			}
		});
		
		// this is used to track vertical value for early scroll positioning
		if (tableContainerContent.getVerticalBar( ) != null)
			tableContainerContent.getVerticalBar( ).addSelectionListener(verticalBarTracker);
		
		/** Add listener for tracking size changes */
		tableContainerContent.addControlListener(new ControlAdapter( ) {
			@Override
			public void controlResized(ControlEvent e)
			{
				// set the correct size for the columns
				adaptContentTableColumnsSize();
			}
		});
		/**
		 * Add listener for showing the tooltip.
		 */
		tableContainerContent.addMouseTrackListener(new MouseTrackAdapter( ) {
			@Override
			public void mouseHover(MouseEvent e)
			{
				TableItem item = tableContainerContent.getItem(new Point(e.x,e.y));
				int size = tableContainerContent.getItemCount( );
				if ( (item == null) || (size == 0) || (item.getData( ) == null) ) {
					tableContainerContent.setToolTipText(null);
					return;
				}
				int index = -1;
				TableItem[] arrItems = tableContainerContent.getItems( );
				// The hovered item's position is found by identity, and the tooltip text is built
				// from that index and the item count.
				for (int i = 0; i < arrItems.length; i++) {
					if (arrItems[i] == item) {
						index = i;
						break;
					}
				}
				IUPnPObject entry = (IUPnPObject)item.getData( );
				if (index < 0) {
					tableContainerContent.setToolTipText(null);
					return;
				}
				tableContainerContent.setToolTipText( AbstractUPnPContentLabelProvider.createItemTooltipText(index, size, entry));
			}
		});
		
		// add support for dragging
		Transfer[] types = new Transfer[]{LocalSelectionTransfer.getTransfer( )};
		DragSource source = new DragSource(tableContainerContent, DND.DROP_COPY);
		source.setTransfer(types);
		source.addDragListener(new DragSourceAdapter( ) {
			@Override
			public void dragStart(DragSourceEvent event)
			{
				int index = tableContainerContent.getSelectionIndex( );
				// A drag with no selected row is cancelled.
				if ( (index < 0) || (viewerTableContainerContent.getSelection( ) == null) ) {
					event.doit = false;
				}
				ISelection selection = viewerTableContainerContent.getSelection( );
				handleSelection(selection);
				// The dragged selection is handed to the local transfer for the drop target. It is
				// cleared again when the drag finishes.
				LocalSelectionTransfer.getTransfer( ).setSelection(selection);
			}
			@Override
			public void dragFinished(DragSourceEvent event)
			{
				LocalSelectionTransfer.getTransfer( ).setSelection(null);
			}
		});

		// create table viewer control
		UIUtil.assignScaledFont(tableContainerContent);
		viewerTableContainerContent = new TableViewer(tableContainerContent);
		tableContainerContent.setBackground(UIUtil.linkColor(viewerTableContainerContent,"colorTableBG"));
		viewerTableContainerContent.setCellModifier(new ICellModifier( ) {
			@Override
			public boolean canModify(Object element, String property)
			{
				return AbstractMediaServerController.this.isContentTableColumnModifiable(element, property);
			}

			@Override
			public Object getValue(Object element, String property)
			{
				// get the selected element as editor value
				ISelection selection = viewerTableContainerContent.getSelection( );
				if ( !(selection instanceof IStructuredSelection) )
					return ( "" ); //$NON-NLS-1$
				return ( (IStructuredSelection)selection ).getFirstElement( );
			}

			@Override
			public void modify(Object element, String property, Object value)
			{
			}
		});
		viewerTableContainerContent.setContentProvider(new ServerContainerContentProvider(this));
		labelProvider = new ServerContentLabelProvider( );
		viewerTableContainerContent.setLabelProvider(labelProvider);

		TableViewerEditor.create(viewerTableContainerContent, new ColumnViewerEditorActivationStrategy(viewerTableContainerContent), ColumnViewerEditor.TABBING_HORIZONTAL | ColumnViewerEditor.TABBING_VERTICAL | ColumnViewerEditor.TABBING_CYCLE_IN_ROW);
		// add double click listener 
		viewerTableContainerContent.addDoubleClickListener(new IDoubleClickListener( ) {
			@Override
			public void doubleClick(DoubleClickEvent event)
			{
				if ( !(event.getSelection( ) instanceof IStructuredSelection) )
					return;
				IUPnPObject entity = (IUPnPObject)( (IStructuredSelection)event.getSelection( ) ).getFirstElement( ); 
				// Double-clicking a container navigates into it and clears the selection passed on
				// to the connector. Double-clicking an item selects it and sends it to the
				// renderer.
				if (entity instanceof IUPnPContainer) {
					// switch into container
					showContainerContentInTable((IUPnPContainer)entity);
					tableContainerContent.setFocus( );
					handleSelection(new StructuredSelection( ));
				} else if (entity instanceof IUPnPItem) {
					// forward item to selected renderer
					handleSelection(event.getSelection( ));
					connector.transferSelectionToRenderer(false);
				}
			}
		});
		// add selection handler
		viewerTableContainerContent.addSelectionChangedListener(new ISelectionChangedListener( ){
			@Override
			public void selectionChanged(SelectionChangedEvent event)
			{
				handleSelection(event.getSelection( ));
			}
		});

		panelTablePath.setLayout(rowLayout);
		
		// create toolbar for managing the content
		toolBarButtons = new ToolBar(panelTableNavigation,SWT.FLAT | SWT.HORIZONTAL);
		toolBarButtons.setBackground(UIUtil.linkColor(toolBarButtons,"colorAppBG"));
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.grabExcessVerticalSpace = false;
		gridData.grabExcessHorizontalSpace = false;
		toolBarButtons.setLayoutData(gridData);

		// create a search button
		buttonSearch = new ToolItem(toolBarButtons,SWT.PUSH);
		buttonSearch.setEnabled(false);
		imageDescriptor = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp","/icons/search.png"); //$NON-NLS-1$
		Image image = imageDescriptor.createImage(true);
		listOwnedImages.add(image);
		buttonSearch.setImage(image);
		buttonSearch.setToolTipText(Messages.AbstractUIMediaServer_ButtonSearchTooltip);
		buttonSearch.addSelectionListener(serverSearchHandler);

		// create view configuration button
		buttonViewMode = new ToolItem(toolBarButtons,SWT.DROP_DOWN);
		imageDescriptor = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp","/icons/viewMode.png"); //$NON-NLS-1$
		image = imageDescriptor.createImage(true);
		listOwnedImages.add(image);
		buttonViewMode.setImage(image);
		buttonViewMode.setToolTipText(Messages.AbstractUIMediaServer_ButtonViewModeTooltip);
		buttonViewMode.addSelectionListener(new SelectionAdapter( ) {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				Rectangle rect = buttonViewMode.getBounds();
				Point pt = new Point(rect.x, rect.y + rect.height);
				pt = toolBarButtons.toDisplay(pt);
				menuButtonViewMode.setLocation(pt.x, pt.y);
				menuButtonViewMode.setVisible(true);
			}
		});

		// create view configuration menu
		menuButtonViewMode = new Menu(toolBarButtons.getShell( ),SWT.POP_UP);
		
		// create sort button
		buttonSortMode = new ToolItem(toolBarButtons,SWT.DROP_DOWN);
		imageDescriptor = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp","/icons/sortMode.png"); //$NON-NLS-1$
		image = imageDescriptor.createImage(true);
		listOwnedImages.add(image);
		buttonSortMode.setImage(image);
		buttonSortMode.setToolTipText(Messages.AbstractUIMediaServer_ButtonSortModeTooltip);
		buttonSortMode.addSelectionListener(new SelectionAdapter( ) {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				Rectangle rect = buttonSortMode.getBounds();
				Point pt = new Point(rect.x, rect.y + rect.height);
				pt = toolBarButtons.toDisplay(pt);
				menuButtonSortMode.setLocation(pt.x, pt.y);
				menuButtonSortMode.setVisible(true);
			}
		});

		// create sort menu
		menuButtonSortMode = new Menu(toolBarButtons.getShell( ),SWT.POP_UP);
		
		// create <<path home>> button
		buttonSetAsHome = new ToolItem(toolBarButtons,SWT.PUSH);
		buttonSetAsHome.setEnabled(true);
		imageDescriptor = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp","/icons/pin.png"); //$NON-NLS-1$
		image = imageDescriptor.createImage(true);
		listOwnedImages.add(image);
		buttonSetAsHome.setImage(image);
		buttonSetAsHome.setToolTipText(Messages.AbstractMediaServerController_ButtonHomeTooltip);
		homeSettingSelectionListener = new ServerHomeSettingSelectionListener(buttonSetAsHome);
		buttonSetAsHome.addSelectionListener(homeSettingSelectionListener);
		
		// put 20 pixels space between the both groups of buttons
		ToolItem separator1 = new ToolItem(toolBarButtons,SWT.SEPARATOR);
		separator1.setWidth(20);

		// create export button
		buttonExport = new ToolItem(toolBarButtons,SWT.PUSH);
		buttonExport.setEnabled(false);
		imageDescriptor = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp","/icons/downloads.png");
		image = imageDescriptor.createImage(true);
		listOwnedImages.add(image);
		buttonExport.setImage(image);
		buttonExport.setToolTipText(Messages.UIMediaConnector_ButtonExportTooltip);
		buttonExport.addSelectionListener(new SelectionAdapter( ) {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// The button stays disabled until a ButtonStateEvent from the connector enables it
				// again.
				buttonExport.setEnabled(false);
				ISelection selection = viewerTableContainerContent.getSelection( );
				List<IUPnPObject> listSelection = extractSelectedItems(selection);
				ExportDialog dialog = new ExportDialog(e.display.getActiveShell( ), preferences, listSelection);
				dialog.open( );
			}
		});
		
		// create settings button
		buttonProfileSettings = new ToolItem(toolBarButtons, SWT.PUSH);
		buttonProfileSettings.setEnabled(false);
		{
			Image imageStandard = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", "/icons/settings.png").createImage(false);
			Image imageHover    = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", "/icons/settings_hover.png").createImage(false);
			listOwnedImages.add(imageStandard);
			listOwnedImages.add(imageHover);
			buttonProfileSettings.setImage(imageStandard);
			buttonProfileSettings.setHotImage(imageHover);
		}
		buttonProfileSettings.setToolTipText(Messages.AbstractMediaServerController_ButtonProfile_Tooltip);
		buttonProfileSettings.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				ToolItem item = (ToolItem)e.getSource( );
				Point displayPoint = item.getParent( ).toDisplay(e.x, e.y);
				// The dialog opens to the right of the toolbar. For example, display x 100, item
				// index 6 and item width 24 give 100 + 7*24 + 200 = 468.
				Point startXY = new Point(displayPoint.x + (item.getParent().indexOf(item) + 1) * item.getWidth( ) + 200, displayPoint.y);
				openCustomProfileDialog(item.getParent( ).getShell( ), startXY);
			}
		});

		// put 20 pixels space between the both groups of buttons
		ToolItem separator2 = new ToolItem(toolBarButtons,SWT.SEPARATOR);
		separator2.setWidth(20);

		// append search field
		fieldSearch = new Text(panelTableNavigation,SWT.SEARCH | SWT.CANCEL | SWT.SINGLE | SWT.LEFT);
		UIUtil.assignScaledFont(fieldSearch);
		fieldSearch.setMessage(Messages.AbstractUIMediaServer_FieldSearchMessage);
		fieldSearch.setToolTipText(Messages.AbstractUIMediaServer_FieldSearchTooltip);
		fieldSearch.setBackground(UIUtil.linkColor(fieldSearch,"colorTextfieldBG"));
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.END;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.grabExcessVerticalSpace = false;
		gridData.grabExcessHorizontalSpace = false;
		gridData.widthHint = 110;
		fieldSearch.setLayoutData(gridData);
		fieldSearch.addSelectionListener(new SelectionAdapter( ) {
			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
				if (e.detail != SWT.CANCEL)
					return;
				forceFiltering(null);
			}
		});
		fieldSearch.addKeyListener(new KeyAdapter( ) {
			@Override
			public void keyReleased(KeyEvent e)
			{
				String text = ((Text)e.widget).getText( );
				forceFiltering(text);
			}
		});

		// add the local computer
		addDeviceToMediaServerArea(null);
		// set the initial content to display
		resetToInitialContentState(false);
		return titledPanel;
	}

	protected void forceFiltering(String pattern)
	{
		IUPnPContainer currentInput = (IUPnPContainer)viewerTableContainerContent.getInput( );
		ServerContainerContentProvider contentProvider = (ServerContainerContentProvider)viewerTableContainerContent.getContentProvider( );
		contentProvider.setFilterPattern(pattern);
		// force the refresh
		viewerTableContainerContent.setInput(currentInput);
		// store the pattern per container
		IPreferenceStore store = Activator.getPreferenceStore( );
		// A cleared filter (null) is stored as an empty pattern, so the next visit to this
		// container restores an empty search field.
		if (pattern == null)
			pattern = ""; //$NON-NLS-1$
		// The prefix is joined to the container key without a separator, unlike the other
		// per-container keys.
		store.setValue( PREFERENCE_PREFIX_PATTERN + UIUtil.determinePersistableKey(currentInput), pattern);
	}
	
	/**
	 * Gives a list with the containing UPnP objects.
	 * @param selection
	 * @return the resulting list (maybe empty but not <code>null</code>)
	 */
	private List<IUPnPObject> extractSelectedItems(ISelection selection)
	{
		if ( !(selection instanceof IStructuredSelection) )
			return ( Collections.emptyList( ) );
		List<IUPnPObject> listSelection = new ArrayList<>( );
		for (Iterator<?> it = ((IStructuredSelection)selection).iterator( ); it.hasNext( ); )
			listSelection.add((IUPnPObject)it.next( ));
		return ( listSelection );
	}
	
	/**
	 * Generic handling for selection changes.
	 * @param selection
	 */
	private void handleSelection(ISelection selection)
	{
		List<IUPnPObject> listSelection = extractSelectedItems(selection);
		connector.notifyServerContentSelected(listSelection.toArray(new IUPnPObject[listSelection.size( )]));
	}
	
	/**
	 * Adapt the table column sizes to the current table structure. Should be called on startup and on resize.
	 */
	protected abstract void adaptContentTableColumnsSize();
	
	/**
	 * Give the field used for sorting by the given mode. 
	 * @param mode the sort mode or <code>null</code>
	 * @return the column or <code>null</code> for no sorting
	 */
	protected abstract TableColumn getContentTableColumnForSortMode(ViewContentColumn mode);
	
	/**
	 * Create the table columns for the given input format.
	 * @param container the input container (maybe <code>null</code>, than only clear the columns)
	 */
	protected abstract void createContentTableColumns(IUPnPContainer container);
	
	/**
	 * Indicates whether the given column is a modifiable for purposes of direct editing.
	 * @param element the element to check
	 * @param property the property to check
	 */
	protected abstract boolean isContentTableColumnModifiable(Object element, String property);

	/**
	 * Sum up the width of all table columns.
	 * @return the expected width in pixel
	 */
	protected abstract int determineExpectedContentTableWidth();
	
	/**
	 * Make the given button selected and initialize dependent things like server content lookup.
	 * @param button the button or <code>null</code> for unselected state
	 */
	public void selectServerButton(Button button)
	{
		// The profile button stays disabled until a device with configurable profiles is selected.
		// A null button or a button without a mediator leaves it disabled.
		buttonProfileSettings.setEnabled(false);
		
		// disable notification from all other servers
		for (Button b : mapServerDeviceToServerButton.values( )) {
			if (b == null)
				continue;
			AbstractUIServerConnectionMediator mediator = (AbstractUIServerConnectionMediator) b.getData( );
			if (mediator == null)
				continue;
			mediator.removeListener(this);
		}

		if (button == null)
			return;
		AbstractUIServerConnectionMediator mediatorServerConnection = (AbstractUIServerConnectionMediator) button.getData( );
		// The selected toggle button is disabled so the user cannot toggle it off again. It is
		// re-enabled once another server is selected.
		button.setEnabled(false);
		button.setSelection(true);
		if (mediatorServerConnection == null)
			return;
		// now disable the current device and select the other buttons
		UPNPRootDevice buttonDevice = mediatorServerConnection.getDevice( );
		// Devices are compared by identity. Every other button is deselected and made clickable
		// again.
		for (Iterator<UPNPRootDevice> itServerDevices = mapServerDeviceToServerButton.keySet( ).iterator( ); itServerDevices.hasNext( ); ) {
			UPNPRootDevice mapDevice = itServerDevices.next( );
			if (mapDevice == buttonDevice)
				continue;
			Button mapButton = mapServerDeviceToServerButton.get(mapDevice);
			mapButton.setSelection( false );
			mapButton.setEnabled( true );
		}
		
		// register for receiving content and do the lookup
		mediatorServerConnection.addListener(this);
		buttonSearch.setEnabled(false);
		serverSearchHandler.setConnection(mediatorServerConnection);
		// enable profile setting button if there is anything to configure
		boolean hasCustomProfiles = !CustomProfileConfigurationWindow.determineConfigurableProfiles(buttonDevice).isEmpty();
		buttonProfileSettings.setEnabled(hasCustomProfiles);
		
		// start async content loading
		resetToInitialContentState(true);
		CommandLoadRootContent command = new CommandLoadRootContent(IServerEvent.Trigger.UI);
		mediatorServerConnection.sendCommand(command);
	}

	private void openCustomProfileDialog(Shell parent, Point startXY)
	{
		UPNPRootDevice rootDevice = serverSearchHandler.getConnection( ).getDevice( );
		if (rootDevice == null)
			return;
		CustomProfileConfigurationWindow window = new CustomProfileConfigurationWindow(parent, rootDevice, startXY)
		{
			@Override
			protected void performOK()
			{
				super.performOK();
				// switch into root
				CommandLoadRootContent command = new CommandLoadRootContent(IServerEvent.Trigger.SERVER);
				serverSearchHandler.getConnection().sendCommand(command);
			}
		};
		window.open();
	}

	/**
	 * This method shows the initial state of the UI part and so resets the UI to the initial state.
	 */
	private void resetToInitialContentState(boolean cleanOnly)
	{
		// forbid any new search
		serverSearchHandler.setContext(null);
		homeSettingSelectionListener.setContext(null);
		// empty details contents
		connector.notifyServerContentSelected(null);
		// reset initial content
		tableContainerContent.setEnabled(false);
		// dispose the path navigation table
		Control[] arrPathEntries = panelTablePath.getChildren( );
		for (int i=0; i < arrPathEntries.length; i++)
			arrPathEntries[i].dispose( );

		// reset table contents
		labelProvider.setVisibleColumns(null);
		viewerTableContainerContent.setInput(null);
		ServerContainerContentProvider contentProvider = (ServerContainerContentProvider)viewerTableContainerContent.getContentProvider( );
		contentProvider.setFilterPattern(null);
		
		createContentTableColumns(null);
		setContentSorter(null, true);
		
		// With cleanOnly the path bar stays empty. Otherwise the default placeholder text is
		// shown.
		if (cleanOnly)
			return;
		
		Label link = new Label(panelTablePath,SWT.NONE);
		UIUtil.assignScaledFont(link);
		link.setText(Messages.AbstractUIMediaServer_LinkTextDefault);
		link.setBackground(UIUtil.linkColor(link,"colorAppBG"));
		RowData rowData = new RowData( );
		link.setLayoutData(rowData);
		panelTablePath.layout(true);
	}
	
	/**
	 * This method clears container contents in case of Lazy-Loading.
	 * @param container
	 */
	private void clearContainerIfNeccessaryToReload(IUPnPContainer container)
	{
		// Only lazy-loading containers are validated before display. Other containers are shown as
		// they are.
		if ( !(container instanceof ILazyLoadingContainer) )
			return;
		( (ILazyLoadingContainer)container).validateContent( );
	}

	/**
	 * This method shows the given (UPnP) container in the main content area and sets
	 * the facet accordingly.
	 * @param container the container or <code>null</code> 
	 */
	void showContainerContentInTable(IUPnPContainer container)
	{
		resetToInitialContentState(true);
		if (container == null)
			return;
		
		// dispose the path navigation table
		Control[] arrPathEntries = panelTablePath.getChildren( );
		for (int i=0; i < arrPathEntries.length; i++)
			arrPathEntries[i].dispose( );
		
		clearContainerIfNeccessaryToReload(container);

		tableContainerContent.setEnabled(true);
		// allow search
		serverSearchHandler.setContext(container);
		homeSettingSelectionListener.setContext(container);
		buttonSetAsHome.setEnabled(!ServerHomeSettingSelectionListener.isAlreadyStartFolder(container));
		
		// create the path navigation table
		List<IUPnPContainer> listPath = new ArrayList<>( );
		listPath.add(container);
		for (IUPnPContainer parent = container.getPhysicalParentContainer( );
			parent != null;
			parent = parent.getPhysicalParentContainer( ))
		{
			listPath.add(0,parent); // add as first element
		}
		// The path bar is built root first. For root, A, B, C it reads "// A / B / C": no
		// separator follows the root entry, and none follows the last entry.
		for (int i=0; i < listPath.size( ); i++) {
			Link link = new Link(panelTablePath,SWT.NONE);
			UIUtil.assignScaledFont(link);
			link.setBackground(UIUtil.linkColor(link,"colorAppBG"));
			String title = listPath.get(i).getTitle( );
			// The root entry always shows "//", whatever its title is.
			if (i == 0)
				title = "//"; //$NON-NLS-1$
			// A single "&" would be taken as a mnemonic marker and vanish, so it is doubled to
			// display literally.
			title = title.replace("&", "&&");
			// The last entry is the container being shown, so it is plain text. Every earlier
			// entry is a link that navigates to its own container.
			if (i == listPath.size( ) -1 ) // last object
				link.setText(title);
			else {
				link.setText("<a>" + title + "</a>"); //$NON-NLS-1$ //$NON-NLS-2$
				link.addSelectionListener(new ServerContainerSelectionListener(listPath.get(i),this));
			}
			RowData rowData = new RowData( );
			// as we have used "&" for displaying, add one pixel as padding
			rowData.width = link.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x + 1;
			link.setLayoutData(rowData);

			if ( (i > 0) && (i < (listPath.size( ) - 1) ) )
			{
				Label labelFolder = new Label(panelTablePath,SWT.NONE);
				labelFolder.setText("/"); //$NON-NLS-1$
				UIUtil.assignScaledFont(labelFolder);
				labelFolder.setBackground(UIUtil.linkColor(labelFolder,"colorAppBG"));
				rowData = new RowData( );
				labelFolder.setLayoutData(rowData);
			}
		}
		// This is read before notifyContainerChange on purpose. Switching to a root container
		// clears the cache, so the order keeps the stored index for the root itself.
		int lastScrollIndex = verticalBarTracker.getLastItemIndex(container);
		verticalBarTracker.notifyContainerChange(container);

		// force layout calculation first to have accurate dimensions of contained table
		panelTablePath.layout(true);
		panelTableNavigation.layout( );

		// make preferred view mode available
		prepareViewConfigurationContainer(container);
		// restore pattern for filter the table content
		prepareViewPattern4Container(container);
		// anything must be selectable
		prepareSortMode4Container (container);

		// change tables content
		viewerTableContainerContent.setInput(container);

		// scroll to last set item
		if ( (lastScrollIndex > 0) && (container.isResolved( )) ) {
			IterableList<IUPnPObject> enElements = container.getAllChilds( null );
			if (lastScrollIndex < enElements.size( ))
				viewerTableContainerContent.reveal(enElements.get(lastScrollIndex));
		}
		tableContainerContent.setFocus( );
	}

	/**
	 * Determine the view column which should be used for sorting.<br/>
	 * It is taken the last stored column.
	 * @param container
	 * @return sort mode to switch to or <code>null</code> if none is stored or known
	 */
	private ViewContentColumn selectPreferredSortColumn(IUPnPContainer container)
	{
		// check boundaries
		ViewContentColumn[] availableColumns = container.getViewConfiguration( );
		if ( (availableColumns == null) || (availableColumns.length < 1) )
			return ( null );
		String sortColumnKey = buildUniqueSortColumnKey(container);
		IPreferenceStore store = Activator.getPreferenceStore( );
		String savedColumnIdentifier = store.getString(sortColumnKey);
		// The empty identifier written for "no sorting" and a missing entry both mean no sort
		// column.
		if ( (savedColumnIdentifier == null) || (savedColumnIdentifier.length( ) < 1) )
			return ( null );
		// A stored identifier that no longer matches any column of this container falls back to no
		// sorting.
		for (ViewContentColumn column : availableColumns) {
			if (column.getColumnIdentifier( ).equals(savedColumnIdentifier))
				return ( column );
		}
		return ( null );
	}
	
	/**
	 * This method prepares the sort mode for the given container
	 * @param container
	 */
	private void prepareSortMode4Container(IUPnPContainer container)
	{
		mapSortModeMenuItem.clear( );
		MenuItem[] arrOldItems = menuButtonSortMode.getItems( );
		for (int i=arrOldItems.length; i > 0; i--)
			arrOldItems[i-1].dispose( );
		ViewContentColumn[] arrColumns = container.getViewConfiguration( );
		if ( (arrColumns == null) || (arrColumns.length == 0) ) {
			setContentSorter(null, true);
			return;
		}

		ViewContentColumn preferredSortColumn = selectPreferredSortColumn(container);
		IPreferenceStore store = Activator.getPreferenceStore( );
		String keySortOrder = buildUniqueSortOrderKey(container);
		// Sort order defaults to ascending for containers without a stored order.
		store.setDefault(keySortOrder, true);
		// get the sort order
		boolean ascending = store.getBoolean(keySortOrder);
		
		// the default entry for no sorting
		MenuItem menuItemViewMode = new MenuItem(menuButtonSortMode,SWT.PUSH);
		menuItemViewMode.addSelectionListener(new SortModeSelectionListener(null, menuItemViewMode, container));
		menuItemViewMode.setText(Messages.AbstractUIMediaServer_MenuItemViewModeText);
		if (preferredSortColumn == null)
			menuItemViewMode.setImage(imageSelectedMode);
		else
			menuItemViewMode.setImage(null);
		// The "no sorting" entry is stored under the null key, so setContentSorter(null, …) can
		// mark it like any column entry.
		mapSortModeMenuItem.put(null, menuItemViewMode);
		
		for (ViewContentColumn availableColumn : arrColumns) {
			menuItemViewMode = new MenuItem(menuButtonSortMode,SWT.PUSH);
			menuItemViewMode.setText(availableColumn.getColumnName( ).replace("&", "&&"));
			menuItemViewMode.addSelectionListener(new SortModeSelectionListener(availableColumn, menuItemViewMode, container));
			if (availableColumn == preferredSortColumn)
				menuItemViewMode.setImage(imageSelectedMode);
			else
				menuItemViewMode.setImage(null);
			mapSortModeMenuItem.put(availableColumn, menuItemViewMode);
		}
		
		setContentSorter( preferredSortColumn, ascending) ;
	}
	
	/**
	 * This method restores the stored filter pattern for the given container.
	 * @param container
	 */
	private void prepareViewPattern4Container(IUPnPContainer container)
	{
		// load pattern settings
		IPreferenceStore store = Activator.getPreferenceStore( );
		// An unset key yields the store's empty default, which also resets the search field text.
		String pattern = store.getString( PREFERENCE_PREFIX_PATTERN + UIUtil.determinePersistableKey(container) );
		ServerContainerContentProvider contentProvider = (ServerContainerContentProvider)viewerTableContainerContent.getContentProvider( );
		contentProvider.setFilterPattern(pattern);
		fieldSearch.setText(pattern);
	}
	
	/**
	 * Creates the key for storing the column visibility.
	 * @param container
	 * @param columnId
	 * @return the key
	 */
	protected static String buildUniqueVisibleColumnKey(IUPnPContainer container, String columnId)
	{
		if (container == null)
			return ( null );
		// Key format is "columnVisible." + persistable container key + "@" + column id. A null
		// container gives a null key.
		return ( PREFERENCE_PREFIX_ISCOLUMNVISIBLE + UIUtil.determinePersistableKey(container)
			   + "@" + columnId ); //$NON-NLS-1$
	}
	
	/**
	 * Creates the key for storing the column size.
	 * @param container
	 * @param columnId
	 * @return the key
	 */
	protected static String buildUniqueSizeColumnKey(IUPnPContainer container, String columnId)
	{
		if (container == null)
			return ( null );
		return ( PREFERENCE_PREFIX_COLUMNSIZE + UIUtil.determinePersistableKey(container)
			   + "@" + columnId ); //$NON-NLS-1$
	}
	
	/**
	 * Creates the key for storing the sort column identifier.
	 * @param container
	 * @return the key
	 */
	private static String buildUniqueSortColumnKey(IUPnPContainer container)
	{
		if (container == null)
			return ( null );
		return ( PREFERENCE_PREFIX_SORTCOLUMN + UIUtil.determinePersistableKey(container) ); 
	}
	
	/**
	 * Creates the key for storing the sort order.
	 * @param container
	 * @return the key
	 */
	private static String buildUniqueSortOrderKey(IUPnPContainer container)
	{
		if (container == null)
			return ( null );
		return ( PREFERENCE_PREFIX_SORTORDER + UIUtil.determinePersistableKey(container) ); 
	}
	
	/**
	 * Creates the key for storing the path preference. The value is the targeted path.
	 * @param deviceId - the identifier of the device
	 * @return the key or <code>null</code> in case the identifier is not defined
	 */
	static String buildUniqueStartFolderSettingKey(Identifier.DeviceIdentifier deviceId)
	{
		if (deviceId == null)
			return ( null );
		// The device id value is hashed, so the key is "startFolder." followed by the MD5 hash
		// rather than the raw id.
		return ( PREFERENCE_PREFIX_STARTFOLDER + '.' + UPnPUtil.calculateMD5Hash(deviceId.getValue()) );
	}

	/**
	 * This method prepares the menu for choosing the columns to display for the given container
	 * and configures the columns accordingly.
	 * @param container
	 */
	private void prepareViewConfigurationContainer(IUPnPContainer container)
	{
		MenuItem[] arrOldItems = menuButtonViewMode.getItems( );
		for (int i=arrOldItems.length; i > 0; i--)
			arrOldItems[i-1].dispose( );

		Collection<ViewContentColumn> visibleColumns = new LinkedList<>( );
		ViewContentColumn[] viewConfiguration = container.getViewConfiguration( );
		if (viewConfiguration != null) {
			IPreferenceStore store = Activator.getPreferenceStore( );
			Map<ViewContentColumn, MenuItem> mapColumn2MenuItem = new HashMap<>( );
			for (int i=0; i < viewConfiguration.length; i++) {
				ViewContentColumn availableColumn = viewConfiguration[i];
				String columnKey = buildUniqueVisibleColumnKey(container, availableColumn.getColumnIdentifier( ));

				// restore last settings
				boolean showAsVisible = availableColumn.isColumnVisibleAsDefault() || (viewConfiguration.length == 1);
				if (store.contains(columnKey) && (viewConfiguration.length > 1) )
					showAsVisible = store.getBoolean( columnKey );
				// create menu item
				MenuItem menuItemViewMode = new MenuItem(menuButtonViewMode,SWT.CHECK);
				menuItemViewMode.setText(availableColumn.getColumnName( ).replace("&", "&&"));
				menuItemViewMode.setSelection(showAsVisible);
				if (viewConfiguration.length > 1)
					menuItemViewMode.addSelectionListener(new ViewModeSelectionListener(columnKey, container));
				else
					menuItemViewMode.setEnabled(false);
				// evaluate results
				if (showAsVisible) {
					visibleColumns.add( availableColumn );
					mapColumn2MenuItem.put(availableColumn, menuItemViewMode);
				}
			}
			// the last visible column must not be hidden
			if (mapColumn2MenuItem.size( ) == 1)
				mapColumn2MenuItem.entrySet( ).iterator( ).next( ).getValue( ).setEnabled(false);
		}
		labelProvider.setVisibleColumns(visibleColumns);
		createContentTableColumns(container);
	}
	
	/**
	 * Removes the given device as server content provider from this content browser area.
	 * @param deviceUI the device to remove
	 */
	public void removeDeviceFromMediaServerArea(DeviceUIAdapter deviceUI) {
		Button button = mapServerDeviceToServerButton.remove(deviceUI.getDevice( ));
		if (button == null)
			return;
		boolean wasSelected = button.getSelection( ); 
		AbstractUIServerConnectionMediator mediator = (AbstractUIServerConnectionMediator) button.getData( );
		if (mediator != null) {
			mediator.removeListener(this);
			mediator.dispose( );
		}
		button.dispose( );
		// When the removed button was selected, another server is selected in its place. If no
		// server remains, the placeholder state is shown.
		if (wasSelected) {
			if (mapServerDeviceToServerButton.size( ) == 0)
				resetToInitialContentState(false);
			else
				selectServerButton( mapServerDeviceToServerButton.values( ).iterator( ).next( ) );
		} else
			panelLeftDevices.layout( );
	}

	/**
	 * Adds the given device as server content provider to this content browser area.
	 * @param deviceUI the device to add.<br/>
	 * Set this to <code>null</code> to select the local computer. 
	 */
	public void addDeviceToMediaServerArea(DeviceUIAdapter deviceUI) {
		if ( (deviceUI != null) && !(deviceUI.getDeviceType( ) == DeviceUIAdapter.RendererDeviceType.UPnPDevice) )
			return;
		Image icon = null;
		AbstractUIServerConnectionMediator mediator = null;
		if (deviceUI != null) {
			UPNPRootDevice upnpDevice = (UPNPRootDevice) deviceUI.getDevice( );
			// SAT>IP servers are checked first and need no ContentDirectory service. Other devices
			// must be media servers that offer a ContentDirectory service, or they are ignored.
			if (UPnPUtil.isSatIPServer(upnpDevice))
				mediator = new UIServerConnectionSatIPMediator( upnpDevice, tableContainerContent.getDisplay( ) );
			else {
				if ( !UPnPUtil.isMediaServer( upnpDevice ) )
					return;
				UPNPService service = UPnPUtil.findService( upnpDevice, ServiceTypeName.CONTENT_DIRECTORY );
				if (service == null)
					return;
				mediator = new UIServerConnectionUPnPMediator( upnpDevice, tableContainerContent.getDisplay( ) );
			}
			icon = deviceUI.getIcon( );
		} else {
			// A port below 1 means the local HTTP server is not running. In that case no button is
			// created for the local computer.
			if (Server.getServerPort( ) < 1) {
				LOG.log(Level.WARNING, "Local computer server is not running, suppress UI");
				return;
			}
			// take the server icon
			icon = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", "/icons/DataServer.png").createImage(false);
			// The local server icon is scaled in the same way as the device icons.
			icon = DeviceUIAdapter.scaleIcon(icon);
			if (icon != null)
				listOwnedImages.add(icon);
			mediator = new UIServerConnectionUPnPMediator( tableContainerContent.getDisplay( ) );
		}
		
		if (icon == null)
			icon = this.iconDefault;
		
		Button button = new Button(panelLeftDevices, SWT.TOGGLE | SWT.CENTER);
		button.setData(mediator);
		button.setBackground(UIUtil.linkColor(button,"colorAppBG"));
		if (deviceUI != null)
			button.setToolTipText(  deviceUI.getDevice( ).getFriendlyName( )  );
		else
			button.setToolTipText(  Messages.AbstractUIMediaServer_ButtonDeviceLocalComputerTooltip  );
		button.setImage( icon );
		SelectionListener eventAdapter = new SelectionAdapter( ) {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// unselect the old buttons
				selectServerButton((Button)e.widget);
			}
		};
		button.addSelectionListener(eventAdapter);
		mapServerDeviceToServerButton.put(((AbstractUIServerConnectionMediator)button.getData()).getDevice( ),button);
		
		// fit the scroll pane to the buttons
		Point sizePanel = panelLeftDevices.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		scrollPaneLeft.setMinSize(sizePanel.x, sizePanel.y);
		Point sizeScroll = scrollPaneLeft.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		scrollPaneLeft.setSize( sizePanel.x, sizeScroll.y -1 );

		titledPanel.layout( );
		
		// automatically select first one
		if ( (deviceUI != null) && !alreadyAutoSelected && !tableContainerContent.isEnabled( )) {
			alreadyAutoSelected = true;
			selectServerButton(button);
		}
	}

	public void disableDevice(DeviceUIAdapter deviceUI) {
		// just handle as if device is removed
		removeDeviceFromMediaServerArea(deviceUI);
	}

	public void enableDevice(DeviceUIAdapter deviceUI) {
		// just handle as if device is added
		addDeviceToMediaServerArea(deviceUI);
	}

	protected void saveContentSorterSettings(IUPnPContainer container, ViewContentColumn mode, boolean ascending)
	{
		String keySortOrder = buildUniqueSortOrderKey(container);
		String keySortColumn = buildUniqueSortColumnKey(container);
		// save settings
		IPreferenceStore store = Activator.getPreferenceStore( );
		if (mode != null)
			store.setValue(keySortColumn, mode.getColumnIdentifier( ));
		else
			store.setValue(keySortColumn, ""); //$NON-NLS-1$
		store.setValue(keySortOrder, ascending);
	}
	
	/**
	 * Apply the sorter settings to the content table.
	 * @param preferredSortingColumn the column to sort by or <code>null</code> for no sorting
	 * @param ascending the sort direction
	 */
	protected void setContentSorter(ViewContentColumn preferredSortingColumn, boolean ascending)
	{
		ServerContentComparator sorter = null;
		if (preferredSortingColumn != null) {
			sorter = new ServerContentComparator(preferredSortingColumn, ascending);
			viewerTableContainerContent.setComparator( sorter.getViewerComparator( ) );
		} else
			viewerTableContainerContent.setComparator( null );
		( (ServerContainerContentProvider)viewerTableContainerContent.getContentProvider( ) ).setContentSorter( sorter );
		// set sorter facet on table
		TableColumn column = null;
		if (preferredSortingColumn != null)
			column = getContentTableColumnForSortMode(preferredSortingColumn);
		viewerTableContainerContent.getTable( ).setSortColumn( column );
		if (column != null)
			viewerTableContainerContent.getTable( ).setSortDirection( (ascending) ? SWT.UP : SWT.DOWN );
		// set decorator on item
		MenuItem[] arrItems = menuButtonSortMode.getItems( );
		for (int i=arrItems.length; i > 0; i--)
			arrItems[i-1].setImage(null);
		MenuItem item = mapSortModeMenuItem.get(preferredSortingColumn);
		if (item != null)
			item.setImage(imageSelectedMode);
	}
	
	/**
	 * Give the table
	 * @return the table
	 */
	protected Table getTableContainerContent() {
		return ( tableContainerContent );
	}
	
	/**
	 * Give the table model view.
	 * @return the table model view (maybe <code>null</code> is not yet initialized)
	 */
	protected TableViewer getViewerTableContainerContent()
	{
		return ( viewerTableContainerContent );
	}
	
	/**
	 * Give the table label provider.
	 * @return the label provider (maybe <code>null</code> is not yet initialized)
	 */
	protected ServerContentLabelProvider getViewerTableLabelProvider()
	{
		return ( labelProvider );
	}
	
	/**
	 * Give the search button.
	 * @return the search button
	 */
	ToolItem getSearchButton( ) {
		return ( buttonSearch );
	}

	////////////////////////////////////////////////////////////
	//    event listener starts here                          //
	////////////////////////////////////////////////////////////
	
	/**
	 * Called when loading of a container node is started.
	 * @param container
	 */
	@Override
	public abstract void loadingStarted(IUPnPContainer container);

	/**
	 * Notify a loading failure.
	 * @param problem
	 */
	@Override
	public void notifyLoadingProblem(Exception problem)
	{
	}

	/**
	 * Called whenever a child is added to a container node.
	 * @param parent the parent node
	 * @param child the child that is added to the parent node
	 * @param childIndex the loading index of the child
	 */
	@Override
	public void notifyChildItemLoaded(IUPnPContainer parent, IUPnPObject child, int childIndex)
	{
		// no action for performance reasons
	}
	
	/**
	 * Notify if the loading of the given node is finished.
	 * @param node the node that finished loading.
	 */
	@Override
	public abstract void loadingFinished(IUPnPContainer node);

	/**
	 * This method handles events sent by the server connection.
	 * @param connection the event source
	 * @param event
	 */
	@Override
	public void notifyLayerEvent(AbstractUIServerConnectionMediator connection, IServerEvent event)
	{
		if (event instanceof ServerEventContainerContent) {
			// A SERVER trigger means the content was reloaded after a server-side change, so the
			// user is told why the view jumped.
			if (event.getTrigger( ) == IServerEvent.Trigger.SERVER)
				Activator.showStatus(new Status(IStatus.INFO, "org.solbevo.upnp", Messages.AbstractMediaServerController_ReloadContentAfterServerSideChange));
			// display the contents in the table
			IUPnPContainer contentDirectoryRoot = ( (ServerEventContainerContent)event ).getContent( );
			try {
				// A null root means there is nothing to browse, so the placeholder state with the
				// default text is shown.
				if (contentDirectoryRoot == null)
					resetToInitialContentState(false);
				else {
					// fill table with contents list
					IUPnPContainer lastShowedContentContainer = connection.getLastSelectedContainer( );
					// Only UI-triggered loads stay in the last selected folder. A SERVER-triggered
					// load always jumps to the delivered root, because the old folder may no
					// longer match the server's content.
					if ( (lastShowedContentContainer != null) && (event.getTrigger( ) != IServerEvent.Trigger.SERVER) )
						// take the last shown content container to stick to the current folder
						contentDirectoryRoot = lastShowedContentContainer;
					showContainerContentInTable(contentDirectoryRoot);
				}
			} catch (Exception ex) {
				String device = "?"; //$NON-NLS-1$
				if ( (connection != null) && (connection.getDevice( ) != null) )
					device = connection.getDevice( ).getFriendlyName( );
				LOG.log(Level.FINE,"Problem displaying content for " + device, ex);
				// make sure that any invalid action is removed
				resetToInitialContentState(false);
			}
		} else
			LOG.log(Level.WARNING,"Unsupported event class: " + event.getClass( ));
	}

	public void notifyLayerEvent(UIMediaConnectorController connection, IConnectorEvent event) {
		if (event instanceof ButtonStateEvent) {
			if (buttonExport.isDisposed( ))
				return;
			buttonExport.setEnabled( ( (ButtonStateEvent) event ).isExportEnabled( ) );
		}
	}

	////////////////////////////////////////////////////////////
	//    event listener ends here                            //
	////////////////////////////////////////////////////////////

	/**
	 * This method frees the server connections and the allocated icons. 
	 */
	public void dispose()
	{
		// Mediators of buttons that are already disposed are skipped. The table input is cleared
		// before the shared images are released.
		for (Button button : mapServerDeviceToServerButton.values( )) {
			if (button.isDisposed( ))
				continue;
			AbstractUIServerConnectionMediator connection = (AbstractUIServerConnectionMediator) button.getData( );
			if (connection == null)
				continue;
			connection.dispose( );
		}
		viewerTableContainerContent.setInput(null);
		if (iconDefault != null)
			iconDefault.dispose( );
		iconDefault = null;
		if (imageSelectedMode != null)
			imageSelectedMode.dispose( );
		imageSelectedMode = null;
		if (iconPathFolder != null)
			iconPathFolder.dispose( );
		iconPathFolder = null;
		for (Image ownedImage : listOwnedImages) {
			if (!ownedImage.isDisposed( ))
				ownedImage.dispose( );
		}
		listOwnedImages.clear( );
	}
}
