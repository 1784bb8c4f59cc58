package org.solbevo.upnp.standalone.about;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.solbevo.upnp.standalone.Messages;

/**
 * Shows the name and the about text of the running product. Without a product only the plain
 * title is shown.
 */
public class AboutDialog extends MessageDialog {

	public AboutDialog(Shell parentShell) {
		this(parentShell, Platform.getProduct());
	}

	private AboutDialog(Shell parentShell, IProduct product) {
		super(parentShell, product == null ? Messages.AboutAction_TITLE : Messages.AboutAction_TITLE + " " //$NON-NLS-1$
				+ product.getName(), null, product == null ? null : product.getProperty(IProductConstants.ABOUT_TEXT),
				INFORMATION, 0, IDialogConstants.OK_LABEL);
	}
}
