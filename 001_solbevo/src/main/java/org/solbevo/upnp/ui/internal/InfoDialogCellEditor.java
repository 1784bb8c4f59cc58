/*
 * A cell editor with no control of its own: activating it opens an info dialog for the cell value
 * when that value is an IUPnPObject, and otherwise does nothing.
 */
package org.solbevo.upnp.ui.internal;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.solbevo.upnp.classes.IUPnPObject;

public class InfoDialogCellEditor extends CellEditor {

	private final Composite parent;
	private Object value;

	public InfoDialogCellEditor(Composite parent) {
		super(parent);
		this.parent = parent;
	}

	@Override
	protected Control createControl(Composite parent) {
		// No widget is created, so nothing is edited in place; the value only feeds the dialog.
		return null;
	}

	@Override
	public void activate() {
		if (!(value instanceof IUPnPObject))
			return;
		UIUPnPObjectInfoDialog info = new UIUPnPObjectInfoDialog(parent.getShell(), (IUPnPObject) value);
		info.open();
	}

	@Override
	protected Object doGetValue() {
		return value;
	}

	@Override
	protected void doSetFocus() {
		// nop
	}

	@Override
	protected void doSetValue(Object value) {
		this.value = value;

	}

	@Override
	protected boolean dependsOnExternalFocusListener() {
		return false;
	}

}
