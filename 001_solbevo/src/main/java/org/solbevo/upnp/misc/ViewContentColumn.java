package org.solbevo.upnp.misc;

/**
 * Column definition for a viewer.
 *
 * @param <T> the content type of the viewer
 */
public class ViewContentColumn<T> {

	/** unique identifier to identify, use the same on all at all "clones" */
	private final String columnIdentifier;
	
	
	/**
	 * Mapping of SWT element (Table, Label etc) property to the
	 * {@link IUPnPObject} property, used to propagate changes of the
	 * underlying model to the UI
	 */
	private final String propertyName;

	/**
	 * The default column size of a viewer
	 */
	private final int columnSize;
	
	/**
	 * Subtitles used by the viewer
	 */
	private final String columnName;
	
	/**
	 * Shows the column on default
	 */
	private final boolean visibleAsDefault;

	/**
	 * Column constructor.
	 * 
	 * @param columnIdentifier column identifier
	 * @param columnName column name
	 * @param propertyName property id
	 * @param columnSize column size
	 * @param visibleAsDefault column shown on default
	 * @throws IllegalArgumentException if the property name is missing
	 */
	public ViewContentColumn(String columnIdentifier, String columnName, final String propertyName, int columnSize, boolean visibleAsDefault)
			throws IllegalArgumentException {
		// All values are fixed at construction.
		this.columnIdentifier = columnIdentifier;
		this.columnName = columnName;
		this.propertyName = propertyName;
		this.columnSize = columnSize;
		// Only the property name is required. The identifier and column name may be null. The
		// throw leaves no instance behind, even though fields were assigned first.
		if (propertyName == null) {
			throw new IllegalArgumentException("property name required");
		}
		this.visibleAsDefault = visibleAsDefault;
	}
	
	public String getColumnIdentifier() {
		return columnIdentifier;
	}
	public String getColumnName() {
		return columnName;
	}

	public String getPropertyName() {
		return propertyName;
	}
	public int getColumnSize() {
		return columnSize;
	}
	
	public boolean isColumnVisibleAsDefault() {
		return visibleAsDefault;
	}
}
