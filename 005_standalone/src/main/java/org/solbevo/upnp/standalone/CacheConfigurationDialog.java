/*
 * Modal dialog that turns the local cache on or off and can also clear it. createDialogArea builds
 * a three-column grid and seeds the activation checkbox from the cache manager. It then calls
 * handleActivationCheckbox so the reset controls match, and the activation listener keeps them in
 * step as the user toggles. okPressed writes the new flag to the preference store, lets the dialog
 * close, and only afterwards clears the cache when both boxes were ticked.
 */
package org.solbevo.upnp.standalone;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.solbevo.upnp.cache.ICacheManager;
import org.solbevo.upnp.ui.UIUtil;

/**
 * The config dialog for the local cache.
 * 
 */
public class CacheConfigurationDialog extends Dialog {

    /**
     * The three widget fields stay null until createDialogArea runs, and handleActivationCheckbox
     * and okPressed must only be called after that.
     */
    private Button checkboxActivation = null;
    private Button checkboxReset = null;
    private Label labelReset = null;

    /**
     * Konstruktor.
     * 
     * @param parentShell parent
     */
    public CacheConfigurationDialog(Shell parentShell) {
        super(parentShell);
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
     */
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.CacheConfigurationDialog_Title);
        // The background comes from UIUtil.linkColor under the "colorAppBG" key, the same key
        // ColorProfileDialog offers for editing.
        newShell.setBackground(UIUtil
                .linkColor(newShell, "colorAppBG")); //$NON-NLS-1$
    }

    /**
     * The shell is resized to the preferred size of its contents, which exists only once
     * super.create() has built the dialog area and the button bar.
     */
    public void create() {
        super.create();

        // adjust pref size
        Point size = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        getShell().setSize(size);
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
     */
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
                false);
        // Cancel is the default button (last argument true), so pressing Enter closes the dialog
        // without touching the preference or the cache.
        createButton(parent, IDialogConstants.CANCEL_ID,
                IDialogConstants.CANCEL_LABEL, true);
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(Composite parent) {
        // The base dialog area uses a GridLayout. Three columns let the activation checkbox span a
        // whole row while the second row holds the filler, the reset box and the reset question.
        Composite composite = (Composite) super.createDialogArea(parent);
        ((GridLayout) composite.getLayout()).numColumns = 3;

        // Add a checkbox to activate the local cache
        checkboxActivation = new Button(composite, SWT.CHECK);
        checkboxActivation
                .setText(Messages.CacheConfigurationDialog_ActivateCaching);
        GridData gridData = new GridData();
        gridData.horizontalSpan = 3;
        gridData.horizontalAlignment = GridData.FILL;
        gridData.verticalAlignment = GridData.BEGINNING;
        gridData.grabExcessVerticalSpace = false;
        gridData.grabExcessHorizontalSpace = false;
        checkboxActivation.setLayoutData(gridData);
        checkboxActivation.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                handleActivationCheckbox();
            }
        });

        // Add fix size filler
        Label labelFill = new Label(composite, SWT.LEFT);
        // A single-space label fills the first column of the second row, so the reset checkbox
        // appears indented under the activation checkbox.
        labelFill.setText(" "); //$NON-NLS-1$
        labelFill.setSize(50, 10);
        gridData = new GridData();
        gridData.minimumWidth = 50;
        gridData.horizontalSpan = 1;
        gridData.horizontalAlignment = GridData.BEGINNING;
        gridData.verticalAlignment = GridData.BEGINNING;
        gridData.grabExcessVerticalSpace = false;
        gridData.grabExcessHorizontalSpace = false;
        labelFill.setLayoutData(gridData);

        // Add the reset Checkbox
        checkboxReset = new Button(composite, SWT.CHECK);
        // The reset checkbox has no text of its own; its question is shown by the wrapping label
        // in the third column.
        checkboxReset.setText(""); //$NON-NLS-1$
        gridData = new GridData();
        gridData.horizontalSpan = 1;
        gridData.horizontalAlignment = GridData.END;
        gridData.verticalAlignment = GridData.BEGINNING;
        gridData.grabExcessVerticalSpace = false;
        gridData.grabExcessHorizontalSpace = false;
        checkboxReset.setLayoutData(gridData);
        labelReset = new Label(composite, SWT.LEFT | SWT.WRAP);
        labelReset.setText(Messages.CacheConfigurationDialog_ResetQuestion);
        gridData = new GridData();
        gridData.horizontalSpan = 1;
        gridData.horizontalAlignment = GridData.FILL;
        gridData.verticalAlignment = GridData.BEGINNING;
        gridData.grabExcessVerticalSpace = false;
        gridData.grabExcessHorizontalSpace = false;
        labelReset.setLayoutData(gridData);

        // Set the default value
        ICacheManager manager = org.solbevo.upnp.Activator.getCacheManager();
        // The initial state is read from the cache manager, not from the "localcache.enabled"
        // preference that okPressed writes. Because setSelection sends no selection event, the
        // reset controls are synced by the explicit call below.
        checkboxActivation.setSelection(manager.isCacheEnabled());
        handleActivationCheckbox();

        return composite;
    }

    /**
     * Enable/disable depending on the activation checkbox.
     */
    void handleActivationCheckbox() {
        // The reset controls are usable only while activation is ticked, which matches okPressed
        // ignoring the reset flag when caching is off.
        checkboxReset.setEnabled(checkboxActivation.getSelection());
        labelReset.setEnabled(checkboxActivation.getSelection());
    }

    /**
     * saves all changes and closes the dialog.
     */
    protected void okPressed() {
        // Get the new value for the enablement
        boolean cacheEnabled = checkboxActivation.getSelection();
        IPreferenceStore store = org.solbevo.upnp.Activator.getPreferenceStore();
        store.setValue("localcache.enabled", cacheEnabled); //$NON-NLS-1$
        // Get the flag for the reset
        boolean resetCache = checkboxReset.getSelection();

        super.okPressed();

        // If cache is enabled and the reset flag has been set, reset the cache
        if (cacheEnabled && resetCache) {
            ICacheManager manager = org.solbevo.upnp.Activator.getCacheManager();
            manager.clearCache();
        }
    }
}
