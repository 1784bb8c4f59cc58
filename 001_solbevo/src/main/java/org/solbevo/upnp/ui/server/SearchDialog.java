/*
 * Builds a dialog in which the user assembles a list of criterion, operator and value expressions,
 * joined by AND or OR, for searching below one UPnP container. The constructor uses the content
 * source and the container to decide whether matching runs on the server or on the client, and
 * that decision fixes which criteria are offered. The three input fields cascade: picking a
 * criterion refills the operators, picking an operator reconfigures the value field, and every
 * value change re-enables or disables the add buttons. Added expressions live in one list that the
 * table viewer, its label provider and the delete job all share. getSearchExpression wraps that
 * list in a matcher for the caller.
 */
package org.solbevo.upnp.ui.server;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.misc.IContentSourceAccessor;
import org.solbevo.upnp.search.DefinedValue;
import org.solbevo.upnp.search.LogicalOperator;
import org.solbevo.upnp.search.Operator;
import org.solbevo.upnp.search.SearchCriterion;
import org.solbevo.upnp.search.SearchExpression;
import org.solbevo.upnp.search.SearchMatcher;
import org.solbevo.upnp.search.YearSearchCriterion;
import org.solbevo.upnp.ui.UIJob;
import org.solbevo.upnp.ui.UIUtil;

/**
 * Index positions tie the parts together. listCriteria matches the criteria combo items, a
 * criterion's getOperators() matches the operator combo items, an operator's allowed values match
 * the value combo items, and listExpressions matches the table rows. Each handler resolves a
 * selection by indexing into the matching array.
 */
public class SearchDialog extends Dialog
{

	/** Criterion: dc:title */
	private static final SearchCriterion CRITERION_TITLE = new SearchCriterion( "dc:title", "Title", new Operator[] { Operator.CONTAINS,
			Operator.CONTAINSNOT, Operator.EQUALS, Operator.NOTEQUALS } );

	/** Criterion: upnp:artist */
	private static final SearchCriterion CRITERION_ARTIST = new SearchCriterion( "upnp:artist", "Artist", new Operator[] { Operator.CONTAINS,
			Operator.CONTAINSNOT, Operator.EQUALS, Operator.NOTEQUALS, Operator.EXIST, Operator.NOTEXIST } );

	/** Criterion: dc:creator */
	private static final SearchCriterion CRITERION_CREATOR = new SearchCriterion( "dc:creator", "Creator", new Operator[] { Operator.CONTAINS,
			Operator.CONTAINSNOT, Operator.EQUALS, Operator.NOTEQUALS, Operator.EXIST, Operator.NOTEXIST } );

	/** List of all defined search criteria */
	public static final SearchCriterion[] CRITERIA = new SearchCriterion[] {
			CRITERION_TITLE,
			CRITERION_CREATOR,
			new SearchCriterion( "dc:publisher", "Publisher",
					new Operator[] { Operator.CONTAINS, Operator.CONTAINSNOT, Operator.EQUALS, Operator.NOTEQUALS, Operator.EXIST, Operator.NOTEXIST } ),
			CRITERION_ARTIST,
			new SearchCriterion( "upnp:genre", "Genre",
					new Operator[] { Operator.CONTAINS, Operator.CONTAINSNOT, Operator.EQUALS, Operator.NOTEQUALS, Operator.EXIST, Operator.NOTEXIST } ),
			new SearchCriterion( "upnp:album", "Album",
					new Operator[] { Operator.CONTAINS, Operator.CONTAINSNOT, Operator.EQUALS, Operator.NOTEQUALS, Operator.EXIST, Operator.NOTEXIST } ),
			new SearchCriterion( "upnp:class", "Type", new Operator[] { Operator.DERIVEDFROM_UPNP_CLASS, Operator.EQUALS_UPNP_CLASS,
					Operator.NOTEQUALS_UPNP_CLASS } ), new YearSearchCriterion() };

	/** List of all actually supported search criteria */
	private final List<SearchCriterion> listCriteria = new ArrayList();

	/** Combo box with supported search criteria */
	private Combo comboCriteria;

	/** Combo box with supported operators of currently selected search criterion */
	private Combo comboOperators;

	/** Combo or edit field for entering/choosing search value(s) */
	private CCombo comboValue;

	/** List of all currently selected search expressions */
	private final List<SearchExpression> listExpressions = new ArrayList();

	/** Table for displaying current selected, logically linked search expressions */
	private Table tableExpressions;

	/** Table viewer displaying the currently selected search expressions */
	private TableViewer viewerTableExpressions;

	/** Button for adding a logically linked (AND) search expression */
	private Button buttonADD;

	/** Button for adding a logically linked (OR) search expression */
	private Button buttonOR;

	/** <code>true</code> if searching will be performed on the client, <code>false</code> if searching will be performed on the server */
	private final boolean isClientBasedSearch;

	/** Path of the container this search is based on */
	private final String path;

	SearchDialog( final Shell parentShell, final IContentSourceAccessor command, final IUPnPContainer container )
	{
		super( parentShell );

		// Extract path of container
		IUPnPContainer pElement = null;
		StringBuilder buffer = new StringBuilder();
		// Walks from the given container up through its physical parents. Each non-root title is
		// prepended with a leading slash and the root adds a single slash, so a root container on
		// its own yields "/".
		for ( pElement = container; pElement != null; pElement = pElement.getPhysicalParentContainer() )
		{
			if ( pElement.getPhysicalParentContainer() != null )
			{
				buffer.insert( 0, "/" + pElement.getTitle() ); //$NON-NLS-1$
			}
			else
			{
				buffer.insert( 0, "/" ); //$NON-NLS-1$
			}
		}
		this.path = buffer.toString();

		// Initialize search criteria
		boolean forceClientSearch = !command.isSearchingSupported();
		// The root container's own searchable flag is not consulted. Client matching is forced
		// when the source cannot search at all, or when a non-root container reports that it is
		// not searchable.
		if ( container.getPhysicalParentContainer() != null )
		{
			forceClientSearch |= !container.isSearchable();
		}
		if ( forceClientSearch )
		{
			this.isClientBasedSearch = true;

			// Client-side matching offers only title, artist and creator, in that order.
			this.listCriteria.add( SearchDialog.CRITERION_TITLE );
			this.listCriteria.add( SearchDialog.CRITERION_ARTIST );
			this.listCriteria.add( SearchDialog.CRITERION_CREATOR );
		}
		else if ( command.isSearchingSupported() )
		{
			this.isClientBasedSearch = false;

			// Server-side search offers the entries of CRITERIA whose property name the source
			// reports as supported, in CRITERIA's order. If none is supported the list stays empty
			// and the criteria combo has no items.
			for ( int i = 0; i < SearchDialog.CRITERIA.length; i++ )
			{
				if ( command.isSupportedSearchCriterion( SearchDialog.CRITERIA[i].getPropertyName() ) )
				{
					this.listCriteria.add( SearchDialog.CRITERIA[i] );
				}
			}
		}
		else
		{
			this.isClientBasedSearch = true;

			this.listCriteria.add( SearchDialog.CRITERION_TITLE );
			this.listCriteria.add( SearchDialog.CRITERION_ARTIST );
			this.listCriteria.add( SearchDialog.CRITERION_CREATOR );
		}
	}

	@Override
	protected void configureShell( final Shell newShell )
	{
		super.configureShell( newShell );
		newShell.setText( Messages.SearchDialog_DialogTitle );
	}

	/**
	 * Lets the user resize the dialog; the expression table grabs the extra vertical space.
	 */
	@Override
	protected boolean isResizable()
	{
		return true;
	}

	@Override
	public void create()
	{
		// Sizing must follow super.create(), which builds the shell and its contents; the fixed
		// 425 by 325 size replaces the computed initial size.
		super.create();

		// Make dialog that large that all elements of the dialog are visible by default
		getShell().setSize( 425, 325 );
	}

	@Override
	protected Control createDialogArea( final Composite parent )
	{
		// The dialog area uses a GridLayout. Three columns put the criterion, operator and value
		// fields on one row, and full-width rows use a horizontalSpan of 3.
		Composite compositeRootPanel = (Composite) super.createDialogArea( parent );

		GridLayout layout = (GridLayout) compositeRootPanel.getLayout();
		layout.numColumns = 3;

		if ( this.isClientBasedSearch )
		{
			// Shows a red, wrapping warning across the whole row that matching will run on the
			// client.
			Label labelWarning = new Label( compositeRootPanel, SWT.LEFT | SWT.WRAP );
			labelWarning.setForeground( labelWarning.getDisplay().getSystemColor( SWT.COLOR_RED ) );
			labelWarning.setText( Messages.SearchDialog_ClientBasedSearchWarning );
			GridData gridDataLabel = new GridData();
			gridDataLabel.horizontalSpan = 3;
			gridDataLabel.grabExcessHorizontalSpace = true;
			gridDataLabel.horizontalAlignment = SWT.FILL;
			gridDataLabel.grabExcessVerticalSpace = false;
			gridDataLabel.verticalAlignment = SWT.BEGINNING;
			labelWarning.setLayoutData( gridDataLabel );
		}

		Label labelPath = new Label( compositeRootPanel, SWT.LEFT | SWT.WRAP );
		labelPath.setText( this.path );
		GridData gridDataLabel = new GridData();
		gridDataLabel.horizontalSpan = 3;
		gridDataLabel.grabExcessHorizontalSpace = true;
		gridDataLabel.horizontalAlignment = SWT.FILL;
		gridDataLabel.grabExcessVerticalSpace = false;
		gridDataLabel.verticalAlignment = SWT.BEGINNING;
		labelPath.setLayoutData( gridDataLabel );

		// Criterion labels are added in listCriteria order, so the combo's selection index can
		// index that list directly.
		this.comboCriteria = new Combo( compositeRootPanel, SWT.DROP_DOWN | SWT.READ_ONLY );
		this.comboCriteria.setLayoutData( SearchDialog.createGridData() );
		for ( int i = 0; i < this.listCriteria.size(); i++ )
		{
			comboCriteria.add( this.listCriteria.get( i ).getLabel() );
		}
		comboCriteria.addSelectionListener( new SelectionAdapter()
		{

			@Override
			public void widgetSelected( final SelectionEvent e )
			{
				handleCriteriaSelection();
			}
		} );
		// Sets the drop-down height: lists shorter than 15 show every item and longer ones show
		// 10. For example, 7 criteria show 7 rows and 20 criteria show 10.
		if ( this.listCriteria.size() < 15 )
		{
			this.comboCriteria.setVisibleItemCount( this.listCriteria.size() );
		}
		else
		{
			this.comboCriteria.setVisibleItemCount( 10 );
		}

		this.comboOperators = new Combo( compositeRootPanel, SWT.DROP_DOWN | SWT.READ_ONLY );
		this.comboOperators.setLayoutData( SearchDialog.createGridData() );
		this.comboOperators.addSelectionListener( new SelectionAdapter()
		{

			@Override
			public void widgetSelected( final SelectionEvent e )
			{
				handleOperatorSelection();
			}
		} );

		// CCombo is used because setEditable lets the field switch between free text and a
		// read-only choice list at runtime.
		this.comboValue = new CCombo( compositeRootPanel, SWT.BORDER | SWT.FLAT );
		GridData data = SearchDialog.createGridData();
		data.horizontalAlignment = SWT.FILL;
		data.grabExcessHorizontalSpace = true;
		this.comboValue.setLayoutData( data );
		// Each typed or programmatic text change re-evaluates whether the AND and OR buttons may
		// be enabled.
		this.comboValue.addModifyListener( new ModifyListener()
		{

			public void modifyText( final ModifyEvent e )
			{
				handleValue();
			}
		} );

		Composite panelButtons = new Composite( compositeRootPanel, SWT.NONE );
		layout = new GridLayout();
		layout.makeColumnsEqualWidth = false;
		layout.numColumns = 3;
		panelButtons.setLayout( layout );
		data = SearchDialog.createGridData();
		data.horizontalSpan = 3;
		data.horizontalAlignment = SWT.FILL;
		data.grabExcessHorizontalSpace = true;
		panelButtons.setLayoutData( data );
		// An empty label grabs the spare width, which pushes the two buttons to the right edge.
		Label labelDummy = new Label( panelButtons, SWT.NONE );
		data = SearchDialog.createGridData();
		data.horizontalAlignment = SWT.FILL;
		data.grabExcessHorizontalSpace = true;
		labelDummy.setLayoutData( data );
		// The button labelled AND adds with LogicalOperator.AND. It stays hidden until the list
		// holds at least one expression, since the first expression has nothing to join to.
		buttonADD = new Button( panelButtons, SWT.PUSH | SWT.CENTER );
		buttonADD.setText( "AND" ); //$NON-NLS-1$
		data = SearchDialog.createGridData();
		data.horizontalAlignment = SWT.END;
		buttonADD.setLayoutData( data );
		buttonADD.addSelectionListener( new SelectionAdapter()
		{

			@Override
			public void widgetSelected( final SelectionEvent e )
			{
				addSearchExpression( LogicalOperator.AND );
			}
		} );
		buttonADD.setVisible( false );

		// This button always adds with LogicalOperator.OR. It is labelled ADD while the list is
		// empty and OR afterwards, so the first expression in the list always carries OR, and the
		// label provider does not display that operator.
		buttonOR = new Button( panelButtons, SWT.PUSH | SWT.CENTER );
		buttonOR.setText( "ADD" ); //$NON-NLS-1$
		data = SearchDialog.createGridData();
		data.horizontalAlignment = SWT.END;
		buttonOR.setLayoutData( data );
		buttonOR.addSelectionListener( new SelectionAdapter()
		{

			@Override
			public void widgetSelected( final SelectionEvent e )
			{
				addSearchExpression( LogicalOperator.OR );
			}
		} );

		// Single selection matters because the delete job removes exactly the one row reported by
		// getSelectionIndex.
		tableExpressions = new Table( compositeRootPanel, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION );
		data = SearchDialog.createGridData();
		data.horizontalSpan = 3;
		data.horizontalAlignment = SWT.FILL;
		data.verticalAlignment = SWT.FILL;
		data.grabExcessVerticalSpace = true;
		data.grabExcessHorizontalSpace = false;
		tableExpressions.setLayoutData( data );
		tableExpressions.setHeaderVisible( false );
		tableExpressions.setLinesVisible( false );
		// Column 0 starts at 200 pixels and is resized by the listener below; column 1 keeps a
		// fixed width for the delete icon.
		TableColumn column = new TableColumn( tableExpressions, SWT.NONE, 0 );
		column.setText( Messages.SearchDialog_TableColumnExpressionText );
		column.setAlignment( SWT.LEFT );
		column.setWidth( 200 );
		column.setResizable( false );
		column = new TableColumn( tableExpressions, SWT.NONE, 1 );
		column.setText( Messages.SearchDialog_TableColumnRemoveText );
		column.setAlignment( SWT.CENTER );
		column.setWidth( SearchDialog.COLUMN_WIDTH_2 );
		column.setResizable( false );
		// Keeps column 0 filling the remaining width. A table 300 pixels wide with a border of 1
		// and a visible 17 pixel scroll bar gives column 0 a width of 300 - 25 - 2 - 17 = 256.
		tableExpressions.addControlListener( new ControlAdapter()
		{
			@Override
			public void controlResized( final ControlEvent e )
			{
				int width = SearchDialog.this.tableExpressions.getSize().x;
				width -= SearchDialog.COLUMN_WIDTH_2;
				width -= SearchDialog.this.tableExpressions.getBorderWidth() * 2;
				// Subtract width of vertical scroll bar (if any)
				if ( SearchDialog.this.tableExpressions.getVerticalBar() != null )
				{
					if ( SearchDialog.this.tableExpressions.getVerticalBar().isVisible() )
					{
						width -= SearchDialog.this.tableExpressions.getVerticalBar().getSize().x;
					}
				}
				SearchDialog.this.tableExpressions.getColumn( 0 ).setWidth( width );
			}
		} );

		viewerTableExpressions = new TableViewer( tableExpressions );
		// Elements come out in list order, so table row indices equal indices in listExpressions.
		viewerTableExpressions.setContentProvider( new IStructuredContentProvider()
		{

			public Object[] getElements( final Object inputElement )
			{
				// The cast requires the viewer input to be an ArrayList; setInput below passes
				// listExpressions.
				ArrayList<SearchExpression> listInput = (ArrayList) inputElement;
				return listInput.toArray( new SearchExpression[listInput.size()] );
			}

			public void dispose()
			{
				// Not used yet
			}

			public void inputChanged( final Viewer viewer, final Object oldInput, final Object newInput )
			{
				// Not used yet
			}
		} );
		viewerTableExpressions.setLabelProvider( new ExpressionLabelProvider() );
		// Only the delete column reports itself as modifiable, which lets the viewer activate its
		// cell editor there. modify does nothing because deletion happens when that editor is
		// activated.
		viewerTableExpressions.setCellModifier( new ICellModifier()
		{

			public boolean canModify( final Object element, final String property )
			{
				if ( property.equals( SearchDialog.COLUMN_ID_2 ) )
					return true;
				return false;
			}

			public Object getValue( final Object element, final String property )
			{
				// Returns the selected expression rather than using the element argument; a
				// selection that is not structured yields an empty string.
				ISelection selection = viewerTableExpressions.getSelection();
				if ( !( selection instanceof IStructuredSelection ) )
					return ""; //$NON-NLS-1$
				return ( (IStructuredSelection) selection ).getFirstElement();
			}

			public void modify( final Object element, final String property, final Object value )
			{
				// Not used
			}
		} );
		// Property names map by position to the editors array. Index 0 stays null, so the
		// expression column is never edited; index 1 gets the delete editor.
		viewerTableExpressions.setColumnProperties( new String[] { SearchDialog.COLUMN_ID_1, SearchDialog.COLUMN_ID_2 } );
		CellEditor[] editors = new CellEditor[2];
		editors[1] = new DeleteItemCellEditor( tableExpressions );
		viewerTableExpressions.setCellEditors( editors );

		// Wires editor activation into the viewer, including keyboard activation and tab movement
		// between cells and rows.
		ColumnViewerEditorActivationStrategy editorActivationStrategy = new ColumnViewerEditorActivationStrategy( viewerTableExpressions );
		TableViewerEditor.create( viewerTableExpressions, editorActivationStrategy,
				ColumnViewerEditor.TABBING_MOVE_TO_ROW_NEIGHBOR | ColumnViewerEditor.TABBING_CYCLE_IN_ROW | ColumnViewerEditor.KEYBOARD_ACTIVATION );

		// Passes the live list, so later additions and removals only need refresh() to appear.
		viewerTableExpressions.setInput( this.listExpressions );

		// Select first entry by default
		if ( this.comboCriteria.getItemCount() > 0 )
		{
			// Selecting programmatically fires no selection event, so the handler is called
			// directly. It cascades into the operator and value handlers to set the initial field
			// and button state.
			this.comboCriteria.select( 0 );
			handleCriteriaSelection();
		}

		return compositeRootPanel;
	}

	/**
	 * Called when a search criterion is selected
	 */
	private void handleCriteriaSelection()
	{
		// A criterion must be selected (index 0 or more) because the index goes straight into
		// listCriteria.
		int criteriaSelectionIndex = this.comboCriteria.getSelectionIndex();
		SearchCriterion criterion = this.listCriteria.get( criteriaSelectionIndex );
		Operator[] arrOps = criterion.getOperators();
		// Replaces all operator items. They are added in getOperators() order, so the combo index
		// later indexes that array directly.
		this.comboOperators.setItems( new String[0] );
		for ( int i = 0; i < arrOps.length; i++ )
		{
			this.comboOperators.add( arrOps[i].toString() );
		}
		if ( this.comboOperators.getItemCount() > 0 )
		{
			this.comboOperators.select( 0 );
			// select() fires no event, so the operator handler is called directly to refresh the
			// value field.
			handleOperatorSelection();
		}
		if ( arrOps.length < 15 )
		{
			this.comboOperators.setVisibleItemCount( arrOps.length );
		}
		else
		{
			this.comboOperators.setVisibleItemCount( 10 );
		}
	}

	/**
	 * Called when a search operator is selected
	 */
	private void handleOperatorSelection()
	{
		int criteriaSelectionIndex = this.comboCriteria.getSelectionIndex();
		int operatorSelectionIndex = this.comboOperators.getSelectionIndex();
		SearchCriterion criterion = this.listCriteria.get( criteriaSelectionIndex );
		Operator[] arrOps = criterion.getOperators();
		Operator operator = arrOps[operatorSelectionIndex];
		// Operators that take no value get an emptied, disabled value field.
		if ( operator.canHaveValue() )
		{
			this.comboValue.setEnabled( true );
		}
		else
		{
			this.comboValue.setText( "" ); //$NON-NLS-1$
			this.comboValue.setEnabled( false );
		}
		// Old choices are cleared before the new operator's allowed values, if any, are listed.
		this.comboValue.setItems( new String[0] );
		DefinedValue[] arrValues = operator.getAllowedValues();
		// With predefined values, the field becomes a read-only choice list with the first value
		// selected. Otherwise it is free text with no drop-down rows.
		if ( arrValues != null && arrValues.length > 0 )
		{
			if ( arrValues.length < 15 )
			{
				this.comboValue.setVisibleItemCount( arrValues.length );
			}
			else
			{
				this.comboValue.setVisibleItemCount( 10 );
			}
			for ( int i = 0; i < arrValues.length; i++ )
			{
				this.comboValue.add( arrValues[i].getLabel() );
			}
			this.comboValue.setEditable( false );
			this.comboValue.select( 0 );
		}
		else
		{
			this.comboValue.setEditable( true );
			this.comboValue.setVisibleItemCount( 0 );
		}
		// Called last so that the button state reflects the reconfigured field.
		handleValue();
	}

	/**
	 * Called when the input of the value field has changed 
	 */
	private void handleValue()
	{
		// Nothing can be added while no criterion is selected.
		if ( this.comboCriteria.getSelectionIndex() < 0 )
		{
			buttonADD.setEnabled( false );
			buttonOR.setEnabled( false );
			return;
		}
		// Adding is allowed when the field has text, or when it is empty and the selected
		// operator's canHaveValue() is false.
		String text = this.comboValue.getText();
		if ( text != null && text.length() != 0 )
		{
			buttonADD.setEnabled( true );
			buttonOR.setEnabled( true );
		}
		else
		{
			int criteriaSelectionIndex = this.comboCriteria.getSelectionIndex();
			int operatorSelectionIndex = this.comboOperators.getSelectionIndex();
			SearchCriterion criterion = this.listCriteria.get( criteriaSelectionIndex );
			Operator[] arrOps = criterion.getOperators();
			Operator operator = arrOps[operatorSelectionIndex];
			if ( operator.canHaveValue() )
			{
				buttonADD.setEnabled( false );
				buttonOR.setEnabled( false );
			}
			else
			{
				buttonADD.setEnabled( true );
				buttonOR.setEnabled( true );
			}
		}
	}

	/**
	 * Creates a <code>GridData</code> object for the combo box elements
	 * 
	 * @return <code>GridData</code> object
	 */
	private static GridData createGridData()
	{
		GridData gridDataLabel = new GridData();
		gridDataLabel.horizontalSpan = 1;
		gridDataLabel.grabExcessHorizontalSpace = false;
		gridDataLabel.horizontalAlignment = GridData.CENTER;
		gridDataLabel.grabExcessVerticalSpace = false;
		gridDataLabel.verticalAlignment = GridData.CENTER;
		return gridDataLabel;
	}

	/**
	 * Adds a new, logically linked, search expression based on the current search inputs
	 * 
	 * @param logicalOperator the logical operator to use
	 */
	private void addSearchExpression( final LogicalOperator logicalOperator )
	{
		int criteriaSelectionIndex = this.comboCriteria.getSelectionIndex();
		int operatorSelectionIndex = this.comboOperators.getSelectionIndex();
		SearchCriterion criterion = this.listCriteria.get( criteriaSelectionIndex );
		// The displayed text is kept as the label, and value defaults to it for free-text entries.
		String label = this.comboValue.getText();
		String value = label;
		Operator operator = criterion.getOperators()[operatorSelectionIndex];
		// For operators with predefined values, the combo's selection index picks the DefinedValue
		// at the same position, because the items were added in allowed-values order. Its stored
		// value then replaces the displayed label.
		if ( operator.getAllowedValues() != null && operator.getAllowedValues().length > 0 )
		{
			int indexValue = this.comboValue.getSelectionIndex();
			if ( indexValue > -1 )
			{
				DefinedValue predefined = operator.getAllowedValues()[indexValue];
				value = predefined.getValue();
			}
		}

		// Records the operator by its index in the criterion's operator array, not as the Operator
		// object.
		SearchExpression area = new SearchExpression<Object>( logicalOperator, criterion, operatorSelectionIndex, label, value );
		listExpressions.add( area );
		viewerTableExpressions.refresh();

		// The list is never empty after an add, so this switches the buttons to their AND and OR
		// state.
		if ( !listExpressions.isEmpty() )
		{
			buttonOR.setText( "OR" ); //$NON-NLS-1$
			buttonADD.setVisible( true );
		}
	}

	/**
	 * Returns <code>true</code> if searching will be performed on the client.
	 * 
	 * @return <code>true</code> if searching will be performed on the client, <code>false</code> if searching will be performed on the server
	 */
	public boolean isClientBasedSearch()
	{
		return this.isClientBasedSearch;
	}

	/**
	 * Returns a search matcher with the current search expressions
	 * 
	 * @return search matcher
	 */
	SearchMatcher getSearchExpression()
	{
		// Returns null when no expression was added; otherwise builds a matcher from the dialog's
		// expression list.
		if ( this.listExpressions.isEmpty() )
			return null;
		return new SearchMatcher( this.listExpressions );
	}

	/**
	 * A <code>CellEditor</code> that simply triggers deletion of an entry of the list of
	 * currently defined search criteria.
	 */
	private class DeleteItemCellEditor extends CellEditor
	{
		/** Dummy object as return value */
		private Object value;

		/**
		 * Constructor
		 * 
		 * @param parent parent
		 */
		public DeleteItemCellEditor( final Composite parent )
		{
			super( parent );
		}

		@Override
		protected Control createControl( final Composite parent )
		{
			// A plain label serves as the control; the editor exists only for the side effect in
			// activate.
			return new Label( parent, SWT.NONE );
		}

		@Override
		public void activate()
		{
			// Deletion runs in a scheduled UI job rather than here, and that job reads the table
			// selection when it runs.
			DeleteTableRowJob job = new DeleteTableRowJob();
			job.schedule();
		}

		@Override
		protected Object doGetValue()
		{
			// Holds whatever the viewer last set through doSetValue; nothing here uses it to
			// change an expression.
			return value;
		}

		@Override
		protected void doSetFocus()
		{
			// Not implemented yet
		}

		@Override
		protected void doSetValue( final Object value )
		{
			this.value = value;
		}
	}

	/**
	 * A <code>BaseLabelProvider</code> for the table displaying the expressions in
	 * a human readable form
	 */
	private class ExpressionLabelProvider extends BaseLabelProvider implements ITableLabelProvider
	{
		/** Delete icon */
		Image iconDelete = UIUtil.imageDescriptorFromPlugin( "org.solbevo.upnp", "/icons/cross.png" ).createImage( false );

		/** OR icon */
		Image iconOr = UIUtil.imageDescriptorFromPlugin( "org.solbevo.upnp", "/icons/OR.png" ).createImage( false );

		/** AND icon */
		Image iconAnd = UIUtil.imageDescriptorFromPlugin( "org.solbevo.upnp", "/icons/AND.png" ).createImage( false );

		@Override
		public void dispose()
		{
			// The three images are created when the provider is constructed and are released here,
			// since SWT images hold native resources.
			disposeImage( this.iconDelete );
			disposeImage( this.iconOr );
			disposeImage( this.iconAnd );
			super.dispose();
		}

		private void disposeImage( final Image image )
		{
			if ( image != null && !image.isDisposed() )
				image.dispose();
		}

		/**
		 * Column 1 always shows the delete cross. Column 0 shows the icon of the expression's
		 * logical operator, except on the first row, where the joining operator has no preceding
		 * expression.
		 */
		public Image getColumnImage( final Object element, final int columnIndex )
		{
			// Display delete icon in second column
			if ( columnIndex == 1 )
				return this.iconDelete;

			SearchExpression expression = (SearchExpression) element;

			// Do not display logical operator icon before the first search expression
			int index = SearchDialog.this.listExpressions.indexOf( expression );
			if ( index == 0 )
				return null;
			// Display logical operator icon
			if ( expression.getLogicalOperator().equals( LogicalOperator.AND ) )
				return this.iconAnd;
			else if ( expression.getLogicalOperator().equals( LogicalOperator.OR ) )
				return this.iconOr;
			return null;
		}

		public String getColumnText( final Object element, final int columnIndex )
		{
			// Do not display any string representation of the remove item
			if ( columnIndex == 1 )
				return ""; //$NON-NLS-1$

			// Build human readable string representation for expressions
			SearchExpression expression = (SearchExpression) element;
			// Column 0 text comes from the expression itself; column 1 has no text so only the
			// cross shows.
			return expression.buildHumanReadableExpression();
		}
	}

	/**
	 * A <code>Job</code> that triggers deletion of an entry of the list of currently
	 * defined search expressions.
	 */
	private class DeleteTableRowJob extends UIJob
	{
		/**
		 * Constructor
		 */
		public DeleteTableRowJob()
		{
			// Make sure that the job is executed in the UI thread
			super( SearchDialog.this.tableExpressions.getDisplay(), "Delete row in table" ); //$NON-NLS-1$
		}

		@SuppressWarnings("unchecked")
		@Override
		public IStatus runInUIThread( final IProgressMonitor monitor )
		{
			// Reads the table selection when the job runs, and no selection removes nothing. The
			// row index equals the list index because the viewer shows listExpressions in order
			// without sorting.
			int index = SearchDialog.this.tableExpressions.getSelectionIndex();
			if ( index < 0 )
				return Status.OK_STATUS;

			SearchDialog.this.listExpressions.remove( index );
			SearchDialog.this.viewerTableExpressions.refresh();

			// Removing the last expression restores the initial state: the AND button is hidden
			// and the other button is labelled ADD again.
			if ( SearchDialog.this.listExpressions.isEmpty() )
			{
				SearchDialog.this.buttonADD.setVisible( false );
				SearchDialog.this.buttonOR.setText( "ADD" ); //$NON-NLS-1$
			}

			return Status.OK_STATUS;
		}
	}

	/** ID of first column (expression) */
	private static final String COLUMN_ID_1 = "expression"; //$NON-NLS-1$

	/** ID of second column (delete) */
	private static final String COLUMN_ID_2 = "delete"; //$NON-NLS-1$

	/** Width of second column */
	private static final int COLUMN_WIDTH_2 = 25;
}
