package org.solbevo.upnp.ui.server;

import java.util.Comparator;

import org.eclipse.jface.viewers.ViewerComparator;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.classes.IUPnPProperty;
import org.solbevo.upnp.misc.ViewContentColumn;

/**
 * Compares UPnP objects by the property of the sort column
 */
class ServerContentComparator implements Comparator<IUPnPObject> {
	private final ViewContentColumn sortColumnConfiguration;
	private final boolean ascending;
	/**
	 * Not used by compare(); it is only handed out through getViewerComparator.
	 */
	private final ViewerComparator viewerComparator;

	/**
	 * Constructor
	 * 
	 * @param mode
	 * @param ascending
	 */
	public ServerContentComparator(final ViewContentColumn mode, final boolean ascending) {
		super();
		sortColumnConfiguration = mode;
		this.ascending = ascending;
		viewerComparator = new ViewerComparator();
	}

	// Comparator<IUPnPObject>
	@Override
	public int compare(final IUPnPObject o1, final IUPnPObject o2) {
		final String propertyName = sortColumnConfiguration.getPropertyName();
		final IUPnPProperty<Object> property1 = o1.getProperty(propertyName);
		final IUPnPProperty<Object> property2 = o2.getProperty(propertyName);

		if (property1 == null && property2 == null) {
			return 0;
		}
		if (ascending) {
			if (property1 == null) {
				return -1;
			}
			return property1.compareTo(property2);
		}
		// not ascending => sort descending
		if (property2 == null) {
			return -1;
		}
		return property2.compareTo(property1);
	}

	/**
	 * returns true if the elements are sorted in ascending order
	 */
	public boolean isAscendingOrder() {
		return ascending;
	}

	/**
	 * returns the column which is used for the sort
	 * 
	 * @return the sort column
	 */
	public ViewContentColumn getSortColumn() {
		return sortColumnConfiguration;
	}

	ViewerComparator getViewerComparator() {
		return viewerComparator;
	}

}
