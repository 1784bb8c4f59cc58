/*
 * Builds and maintains the media server content table: one column per visible content column, plus
 * a trailing fixed-width info column that is the only editable one. When the user drags a column
 * width, it is stored in preferences per container and column, and that column is no longer
 * auto-sized. adaptContentTableColumnsSize stretches the last visible column to fill the table
 * through a UI job, and resizeInProgress keeps that programmatic resize from being saved. Clicking
 * a header saves and applies the sort order. Load and wait-state counters keep a wait cursor shown
 * while loads are pending and warn when a second load starts before the first finishes.
 */
package org.solbevo.upnp.ui.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.solbevo.highdpi.Configuration;
import org.solbevo.upnp.Activator;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.misc.ViewContentColumn;
import org.solbevo.upnp.ui.UIJob;
import org.solbevo.upnp.ui.UIUtil;
import org.solbevo.upnp.ui.connector.UIMediaConnectorController;
import org.solbevo.upnp.ui.internal.InfoDialogCellEditor;

public class MediaServerController extends AbstractMediaServerController {

    /**
     * Applies a computed width on the UI thread. The flag set around setWidth tells
     * ColumnResizeListener that the change is automatic.
     */
    private class ColumnResizeUIJob extends UIJob {

        private final int width;

        private final TableColumn column;

        ColumnResizeUIJob(final TableColumn column, final int width) {
            super(column.getDisplay(), "column resizer");
            this.column = column;
            this.width = width;
        }

        @Override
        public IStatus runInUIThread(final IProgressMonitor monitor) {
            // The column may be disposed between scheduling and running, for example when the
            // columns are rebuilt.
            if (!this.column.isDisposed()) {
                MediaServerController.this.resizeInProgress = true;
                this.column.setWidth(this.width);
                MediaServerController.this.resizeInProgress = false;
            }
            return Status.OK_STATUS;
        }

    }

    /**
     * Saves user-driven width changes under the preference key given at creation.
     */
    private class ColumnResizeListener extends ControlAdapter {

        private final String key;

        private ColumnResizeListener(final String key) {
            super();
            this.key = key;
        }

        @Override
        public void controlResized(final ControlEvent e) {
            if (MediaServerController.this.resizeInProgress) {
                // return in order to ignore all resizing which is done by the
                // auto column sizer
                return;
            }
            final IPreferenceStore store = Activator.getPreferenceStore();
            store.setValue(this.key, ((TableColumn) e.widget).getWidth());
            // Marking the column FALSE removes it from automatic stretching in
            // adaptContentTableColumnsSize.
            MediaServerController.this.mapColumnAutoResize.put((TableColumn) e.widget, Boolean.FALSE);
        }
    }

    /**
     * Sorts the table by the given column and stores that choice for the container.
     */
    private class ColumnSelectionAdapter extends SelectionAdapter {

        private final IUPnPContainer container;

        private final ViewContentColumn sortMode;

        ColumnSelectionAdapter(final IUPnPContainer container, final ViewContentColumn sortMode) {
            this.container = container;
            this.sortMode = sortMode;
        }

        @Override
        public void widgetSelected(final SelectionEvent e) {
            if (this.container == null) {
                return;
            }
            final TableColumn column = (TableColumn) e.widget;
            if (column == null) {
                return;
            }
            final Table table = column.getParent();
            boolean ascending = true;
            if (table.getSortColumn() == column) {
                // Clicking the current sort column toggles its direction: SWT.UP becomes
                // descending, anything else becomes ascending. Clicking a different column always
                // starts ascending.
                ascending = !(table.getSortDirection() == SWT.UP);
            }
            saveContentSorterSettings(this.container, this.sortMode, ascending);
            setContentSorter(this.sortMode, ascending);
        }
    }

    private static final String COLUMN_ID_INFO = "info"; //$NON-NLS-1$

    private static final int COLUMN_SIZE_INFO = 20;

    /**
     * Columns mapped to FALSE are never auto-resized, and a missing entry counts as TRUE.
     */
    private final HashMap<TableColumn, Boolean> mapColumnAutoResize = new HashMap<>();

    /**
     * Filled only for columns that received a size key, so lookups for any other sort column
     * return null.
     */
    private final HashMap<ViewContentColumn, TableColumn> mapViewColumn2TableColumn = new HashMap<>();

    private boolean resizeInProgress = false;

    /**
     * Number of showWaitState calls not yet matched by showNormalState.
     */
    private long waitStateCounter = 0;

    /**
     * Number of loads started but not yet finished; a value of 2 means requests overlap.
     */
    private long loadingStartCounter = 0;

    public MediaServerController(final IPreferenceStore preferences, final UIMediaConnectorController connector) {
        super(preferences, connector);
    }

    @Override
    protected int determineExpectedContentTableWidth() {
        // Sums the current column widths, then subtracts twice the border and a 5 pixel margin.
        // For example, columns of 100, 150 and 20 with border 1 give 270 - 2 - 5 = 263.
        int width = 0;
        for (final TableColumn column : getTableContainerContent().getColumns()) {
            width += column.getWidth();
        }
        // For border
        width -= (2 * getTableContainerContent().getBorderWidth());
        width -= 5; // for margin
        return width;
    }

    @Override
    protected boolean isContentTableColumnModifiable(final Object element, final String property) {
        // Only the trailing info column accepts cell editing.
        if (property.equals(COLUMN_ID_INFO)) {
            return true;
        }
        return false;
    }

    @Override
    protected void createContentTableColumns(final IUPnPContainer container) {
        final List<ViewContentColumn> visibleColumns = getViewerTableLabelProvider().getVisibleColumns();
        this.mapColumnAutoResize.clear();
        this.mapViewColumn2TableColumn.clear();
        final IPreferenceStore store = Activator.getPreferenceStore();
        final Table tableContainerContent = getTableContainerContent();
        try {
            final TableColumn[] listColumns = tableContainerContent.getColumns();
            // Columns are disposed from last to first. Any failure stops the rebuild, and no new
            // columns are created.
            for (int i = listColumns.length; i > 0; i--) {
                listColumns[i - 1].dispose();
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
            return;
        }
        final TableViewer viewerTableContainerContent = getViewerTableContainerContent();
        final boolean headerIsVisisble = true;
        tableContainerContent.setHeaderVisible(headerIsVisisble);
        final ArrayList<String> listIds = new ArrayList<>();
        final ArrayList<CellEditor> listCellEditors = new ArrayList<>();
        int columnIndex = -1;
        for (columnIndex = 0; columnIndex < visibleColumns.size(); columnIndex++) {
            final ViewContentColumn columnConfiguration = visibleColumns.get(columnIndex);
            final TableColumn column = new TableColumn(tableContainerContent, SWT.NONE, columnIndex);
            final String columnId = columnConfiguration.getColumnIdentifier();
            column.setText(columnConfiguration.getColumnName());
            column.setMoveable(false);
            column.setAlignment(SWT.LEFT);
            int columnSize = columnConfiguration.getColumnSize();
            // A configured size below 1 falls back to 100 pixels.
            if (columnSize < 1) {
                columnSize = 100; // default block size
            }
            column.setWidth(columnSize);
            // try to resize the column from the last size
            final String keyResizeColumn = buildUniqueSizeColumnKey(container, columnId);
            if ((keyResizeColumn != null) && headerIsVisisble) {
                // adjust the data of the last resize operation
                columnSize = store.getInt(keyResizeColumn);
                if (columnSize > 0) {
                    // this column was resized at least one time
                    column.setWidth(columnSize);
                    this.mapColumnAutoResize.put(column, Boolean.FALSE);
                }
                // add a listener to the resizing of the column in order to save its new width
                column.addControlListener(new ColumnResizeListener(keyResizeColumn));
                this.mapViewColumn2TableColumn.put(columnConfiguration, column);
                // add a selection listener which will sort the shown elements
                column.addSelectionListener(new ColumnSelectionAdapter(container, columnConfiguration));
            }
            // Every visible column gets the dummy editor so the editor list stays aligned with the
            // ids; only the info column gets a real editor.
            listIds.add(columnId);
            listCellEditors.add(UIUtil.DUMMY_CELLEDITOR);
        }

        // add final info column
        final TableColumn column = new TableColumn(tableContainerContent, SWT.NONE, columnIndex);
        column.setAlignment(SWT.CENTER);
        column.setMoveable(false);
        // The 20 pixel base is scaled for the display: a scale factor of 1.5 gives 30 pixels.
        column.setWidth((int) (COLUMN_SIZE_INFO * Configuration.getInstance().determineCurrent().getGeneralScaleFactor()));
        this.mapColumnAutoResize.put(column, Boolean.FALSE); // prevent resizing of this column
        listIds.add(COLUMN_ID_INFO);
        listCellEditors.add(new InfoDialogCellEditor(tableContainerContent));

        // set column ids and cellEditors
        viewerTableContainerContent.setColumnProperties(listIds.toArray(new String[listIds.size()]));
        viewerTableContainerContent.setCellEditors(listCellEditors.toArray(new CellEditor[listCellEditors.size()]));
        // Sizes are adapted only once the new columns exist.
        adaptContentTableColumnsSize();
    }

    @Override
    protected TableColumn getContentTableColumnForSortMode(final ViewContentColumn sortColumn) {
        return this.mapViewColumn2TableColumn.get(sortColumn);
    }

    @Override
    protected void adaptContentTableColumnsSize() {
        TableColumn columnToResize = null;
        int columnToResizeMinWidth = -1;
        final Table tableContainerContent = getTableContainerContent();
        final List<ViewContentColumn> visibleColumns = getViewerTableLabelProvider().getVisibleColumns();
        if (visibleColumns.isEmpty()) {
            // currently empty
            return;
        }
        final TableColumn[] listColumns = tableContainerContent.getColumns();
        int calcWidth = tableContainerContent.getBorderWidth() * 2;
        calcWidth += 5; // for margin

        // Walks the columns from last to first. calcWidth starts at twice the border plus a 5
        // pixel margin and adds the width of every column except the one chosen for stretching.
        for (int i = listColumns.length; i > 0; i--) {
            Boolean state = this.mapColumnAutoResize.get(listColumns[i - 1]);
            if (state == null) {
                state = Boolean.TRUE;
            }
            // Only the column at index length - 2, the last visible column before the info column,
            // can be stretched, and only if it is not marked FALSE. With three visible columns
            // plus info, i == 3 selects listColumns[2], and its minimum is
            // visibleColumns.get(2).getColumnSize().
            if ((state == Boolean.TRUE) && (columnToResize == null) && (i == (listColumns.length - 1))) {
                columnToResize = listColumns[i - 1];
                columnToResizeMinWidth = visibleColumns.get(i - 1).getColumnSize();
            } else {
                calcWidth += listColumns[i - 1].getWidth();
            }
        }

        if ((columnToResize == null) || columnToResize.isDisposed()) {
            return;
        }
        // The available width is the table width minus the vertical scrollbar, if one exists.
        int width = tableContainerContent.getSize().x;
        if (tableContainerContent.getVerticalBar() != null) {
            width -= tableContainerContent.getVerticalBar().getSize().x;
        }
        if (width < 1) {
            return;
        }
        // Stretching is skipped when the remaining space is below the column's configured size.
        // For example, width 500, calcWidth 380 and a configured size of 150 leave 120, so nothing
        // changes.
        if (columnToResizeMinWidth > (width - calcWidth)) {
            return;
        }
        final UIJob job = new ColumnResizeUIJob(columnToResize, width - calcWidth);
        // The resize runs later as a UI job scheduled without delay, not inside this call.
        job.schedule(0);
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    @Override
    public void loadingStarted(final IUPnPContainer context) {
        // loadingFinished mirrors this by decrementing the counter and calling showNormalState.
        this.loadingStartCounter++;
        // The warning fires only when the counter reaches exactly 2, so a third overlapping load
        // does not repeat it.
        if (this.loadingStartCounter == 2) {
            Activator.showStatus(new Status(IStatus.WARNING, "org.solbevo.upnp",
                    Messages.UIMediaServer_WarningMesssageMultipleRequest));
        }
        showWaitState();
    }

    @Override
    public void loadingFinished(final IUPnPContainer container) {
        this.loadingStartCounter--;
        showNormalState();
    }

    public void showWaitState() {
        this.waitStateCounter++;
        // Only the first of nested calls changes the cursor; later calls just count.
        if (this.waitStateCounter > 1) {
            return;
        }
        final Table table = getTableContainerContent();
        if ((table == null) || table.isDisposed()) {
            return;
        }
        // asyncExec runs the cursor change on the display thread. The disposal check is repeated
        // because the table may be disposed before the runnable runs.
        table.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                if (table.isDisposed()) {
                    return;
                }
                table.setCursor(table.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
            }
        });
    }

    public void showNormalState() {
        this.waitStateCounter--;
        // The cursor is reset only when the count drops back to 0, after the last matching call.
        if (this.waitStateCounter > 0) {
            return;
        }
        final Table table = getTableContainerContent();
        if ((table == null) || table.isDisposed()) {
            return;
        }
        table.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                if (table.isDisposed()) {
                    return;
                }
                // A null cursor restores the table's default cursor.
                table.setCursor(null);
            }
        });
    }

}
