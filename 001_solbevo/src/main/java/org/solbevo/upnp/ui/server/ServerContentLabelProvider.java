package org.solbevo.upnp.ui.server;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.classes.IUPnPProperty;
import org.solbevo.upnp.misc.ViewContentColumn;
import org.solbevo.upnp.properties.IntegerUPnPProperty;
import org.solbevo.upnp.properties.StringUPnPProperty;
import org.solbevo.upnp.ui.AbstractUPnPContentLabelProvider;

/**
 * Table label provider for IUPnPObject content
 */
class ServerContentLabelProvider extends AbstractUPnPContentLabelProvider {

	/**
	 * Table columns 0..size-1 map to these entries, and column index size is the fixed info icon
	 * column. For example, 3 visible columns give 4 table columns, and column 3 shows only the
	 * icon.
	 */
	private final List<ViewContentColumn> listVisibleColumns = new LinkedList<ViewContentColumn>();

	/**
	 * Constructor
	 */
	public ServerContentLabelProvider() {
		super();
	}

	/**
	 * returns the real columns (as configured in the preview options) which
	 * are visible for the user
	 * 
	 * @return list of visible columns
	 */
	public List<ViewContentColumn> getVisibleColumns() {
		return listVisibleColumns;
	}

	/**
	 * sets a new column setup (list of table entries)
	 * 
	 * @param newColumns
	 *            the new setup
	 */
	public void setVisibleColumns(final Collection<ViewContentColumn> newColumns) {
		// Cleared before the null check, so null leaves only the info column.
		listVisibleColumns.clear();
		if (newColumns == null) {
			return;
		}
		listVisibleColumns.addAll(newColumns);
	}

	@Override
	protected Image getColumnImage(final Object element, final int column, final int row, final int noOfRows) {
		// Column 0 also shows the item image. With no visible columns, column 0 is the info column
		// instead.
		if (column == 0 && listVisibleColumns.size() > 0) {
			return getUPnPItemImage(element);
		}
		if (column == listVisibleColumns.size()) {
			// the only fixed column, always visible
			// used for packet(s) info icon
			return getInfoIconImage();
		}
		return null;
	}

	@Override
	protected String getColumnText(final Object element, final int column, final int row, final int size) {
		if (column == listVisibleColumns.size()) { // icon column
			return null;
		}

		// For element being null is a valid condition, as there must be a valid
		// Object1 <-> 2 column number match for UPnP table and tree rendering
		if (element == null) {
			return null;
		}

		if (!(element instanceof IUPnPObject)) { // string message
			return element.toString();
		}

		// auto-adapted column (can be caused by change from the number of
		// columns between content load and post-processed attributes)
		if (column >= listVisibleColumns.size()) {
			return null;
		}

		final IUPnPObject entity = (IUPnPObject) element;
		final ViewContentColumn columnConfiguration = listVisibleColumns.get(column);
		if (columnConfiguration == null) { // should never happen, fallback to
											// title as default
			return entity.getTitle();
		}
		final String propertyName = columnConfiguration.getPropertyName();

		final IUPnPProperty property = entity.getProperty(propertyName);
		if (property == null) {
			// => just leave this column blank
			return null;
		}

		// Which kind of property do we have?
		return asStringValue(property);
	}

	@SuppressWarnings("unchecked")
	private String asStringValue(final IUPnPProperty property) {
		// All branches format getValues() with arrayToString. The casts only select the typed
		// value arrays.
		if (IntegerUPnPProperty.class.isInstance(property)) {
			return UPnPUtil.arrayToString(((IntegerUPnPProperty) property).getValues());
		}
		if (StringUPnPProperty.class.isInstance(property)) {
			return UPnPUtil.arrayToString(((StringUPnPProperty) property).getValues());
		}

		return UPnPUtil.arrayToString(property.getValues());
	}

}
