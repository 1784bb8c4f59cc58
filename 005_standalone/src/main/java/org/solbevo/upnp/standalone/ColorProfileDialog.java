/*
 * Modal dialog for choosing the default, night or custom color profile and editing the colors of
 * the custom one, with every change previewed at once through UIUtil.useColorProfile.
 * createDialogArea remembers the active profile, fills a combo with the three names, and adds one
 * swatch-and-button row per editable color key. It then feeds the combo listener one synthetic
 * event so the enabled state and the preview match the starting selection. The color and delete
 * listeners all write into the shared profileCustom. OK stores the chosen profile id and saves the
 * active profile, while Cancel or closing the window reapplies the remembered one.
 */
package org.solbevo.upnp.standalone;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.solbevo.upnp.misc.DisposableRegistry;
import org.solbevo.upnp.ui.ColorProfile;
import org.solbevo.upnp.ui.UIUtil;

/**
 * The config dialog for the color profile.
 * 
 */
public class ColorProfileDialog extends Dialog {

    /**
     * The combo is resolved by comparing item text with these three labels, both in the combo
     * listener and in okPressed, so the labels must differ from one another.
     */
    private static final String PROFILE_DEFAULT = Messages.ColorProfileDialog_ProfileNameDefault;
    private static final String PROFILE_NIGHT = Messages.ColorProfileDialog_ProfileNameNight;
    private static final String PROFILE_CUSTOM = Messages.ColorProfileDialog_ProfileNameCustom;

    /**
     * This is the profile active when the dialog area was built. cancelPressed and
     * handleShellCloseEvent reapply it to undo any preview.
     */
    private ColorProfile currentProfile = null;
    /**
     * This single instance is edited by every SelectColorAdapter and DeleteColorAdapter, so custom
     * edits survive switching to another profile and back within one dialog session.
     */
    private TemporaryColorProfile profileCustom = null;
    private Combo comboProfile = null;
    /**
     * This icon appears on the delete buttons. It is created in the constructor and disposed by
     * close() once the dialog has really closed.
     */
    private final Image imageDelete;

    /**
     * Listener, to switch the color profile.
     */
    private class ProfileComboSelectionAdapter extends SelectionAdapter {

        /**
         * These are the color buttons that are enabled only while the custom entry is selected.
         */
        private final ArrayList<Control> listWidgets = new ArrayList<Control>();
        private final ArrayList<Composite> listComposites = new ArrayList<Composite>();

        /**
         * @see SelectionAdapter#widgetSelected(SelectionEvent)
         */
        public void widgetSelected(SelectionEvent e) {
            Combo combo = (Combo) e.widget;

            // An index of -1 means no item is selected, and both the preview and the button states
            // are left as they are.
            int index = combo.getSelectionIndex();
            if (index < 0) {
                return;
            }

            // Default and night each get a fresh TemporaryColorProfile for the preview and disable
            // the edit buttons. Any other label, in practice the custom entry, enables the buttons
            // and previews the shared profileCustom.
            if (combo.getItem(index).equals(PROFILE_DEFAULT)) {
                for (Control widget : listWidgets) {
                    widget.setEnabled(false);
                }
                UIUtil
                        .useColorProfile(new TemporaryColorProfile(combo
                                .getDisplay(), ColorProfile.COLOR_PROFILE_DEFAULT));
            } else if (combo.getItem(index).equals(PROFILE_NIGHT)) {
                for (Control widget : listWidgets) {
                    widget.setEnabled(false);
                }
                UIUtil.useColorProfile(new TemporaryColorProfile(combo
                        .getDisplay(), ColorProfile.COLOR_PROFILE_NIGHT));
            } else {
                for (Control widget : listWidgets) {
                    widget.setEnabled(true);
                }
                UIUtil.useColorProfile(profileCustom);
            }
        }

        /**
         * A swatch is recorded only when one is passed; the delete button is registered with null.
         */
        private void addControlledWidget(Control widget, Composite demo) {
            listWidgets.add(widget);
            if (demo != null) {
                listComposites.add(demo);
            }
        }
    }

    /**
     * Color profile which can be modified for demo and customization.
     */
    protected static class TemporaryColorProfile extends ColorProfile {

        /**
         * @see ColorProfile#ColorProfile(Display, int)
         */
        protected TemporaryColorProfile(Display display, int id) {
            super(display, id);
        }

        /**
         * The override adds no behaviour. Redeclaring the protected method in this package makes
         * it callable from the dialog's listeners, which call setColor on profileCustom.
         */
        protected void setColor(String prefKey, Color color) {
            super.setColor(prefKey, color);
        }
    }

    /**
     * Listener, to modify the custom color profile.
     */
    private class SelectColorAdapter extends SelectionAdapter {

        private final String pref;

        /**
         * Konstruktor.
         * 
         * @param prefKey key of the color to modify
         */
        SelectColorAdapter(String prefKey) {
            this.pref = prefKey;
        }

        /**
         * @see SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
         */
        public void widgetSelected(SelectionEvent e) {
            // Select a RGB value from the ColorDialog
            RGB rgb = selectColor();
            // A null result means the color chooser was cancelled, so the custom profile is left
            // unchanged.
            if (rgb == null) {
                // Abort if no value was selected
                return;
            }

            // Create a color and do a demo
            Color color = new Color(e.display, rgb);
            // The Color is registered with DisposableRegistry and not disposed here, because
            // profileCustom keeps referring to it after this handler returns.
            DisposableRegistry.registerColor(color);
            // The color is stored under the key this listener was built for, and the custom
            // profile is then reapplied to show the change.
            profileCustom.setColor(pref, color);

            // Do a demo by setting the custom color profile
            UIUtil.useColorProfile(profileCustom);
        }
    }

    /**
     * Listener, to clear the current color pref.
     */
    private class DeleteColorAdapter extends SelectionAdapter {

        private final String pref;

        /**
         * Konstruktor.
         * 
         * @param prefKey key of the color to clear
         */
        DeleteColorAdapter(String prefKey) {
            this.pref = prefKey;
        }

        /**
         * @see SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
         */
        public void widgetSelected(SelectionEvent e) {
            // Clear this color
            profileCustom.setColor(pref, null);

            // Do a demo by setting the custom color profile
            UIUtil.useColorProfile(profileCustom);
        }
    }

    /**
     * Konstruktor.
     * 
     * @param parentShell parent
     */
    public ColorProfileDialog(Shell parentShell) {
        super(parentShell);
        // The custom profile is built from the parent display before any widgets exist, so it is
        // ready when the listeners first edit it. The image created below must be disposed, which
        // close() does.
        profileCustom = new TemporaryColorProfile(parentShell.getDisplay(),
                ColorProfile.COLOR_PROFILE_CUSTOM);
        imageDelete = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", //$NON-NLS-1$
                "/icons/cross_small.png") //$NON-NLS-1$
                .createImage();
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
     */
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.ColorProfileDialog_Title);
        newShell.setBackground(UIUtil
                .linkColor(newShell, "colorAppBG")); //$NON-NLS-1$
    }

    /**
     * The shell is shrunk or grown to the preferred size of its built contents, which exists only
     * after super.create().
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
        // Cancel is the default button, so pressing Enter undoes the preview through
        // cancelPressed.
        createButton(parent, IDialogConstants.CANCEL_ID,
                IDialogConstants.CANCEL_LABEL, true);
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(Composite parent) {
        // Remember the current profile to restore it on cancel
        currentProfile = UIUtil.getColorProfile(parent.getDisplay());

        // The three columns hold the swatch, the color button, and either the delete button or the
        // second half of a button spanning two columns.
        Composite composite = (Composite) super.createDialogArea(parent);
        ((GridLayout) composite.getLayout()).numColumns = 3;

        // Add the Combobox
        Label label = new Label(composite, SWT.RIGHT);
        label.setText(Messages.ColorProfileDialog_ComboColorProfileLabel);
        GridData gridData = new GridData();
        gridData.horizontalSpan = 1;
        gridData.horizontalAlignment = GridData.END;
        gridData.verticalAlignment = GridData.CENTER;
        gridData.grabExcessVerticalSpace = false;
        gridData.grabExcessHorizontalSpace = false;
        label.setLayoutData(gridData);

        // READ_ONLY restricts the combo to the three fixed labels that the listener and okPressed
        // compare against.
        comboProfile = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        gridData = new GridData();
        gridData.horizontalSpan = 2;
        gridData.horizontalAlignment = GridData.BEGINNING;
        gridData.verticalAlignment = GridData.CENTER;
        gridData.grabExcessVerticalSpace = false;
        gridData.grabExcessHorizontalSpace = false;
        comboProfile.setLayoutData(gridData);
        comboProfile.add(PROFILE_DEFAULT);
        comboProfile.add(PROFILE_NIGHT);
        comboProfile.add(PROFILE_CUSTOM);

        // Add the listener to switch the profile
        ProfileComboSelectionAdapter selectionAdapter = new ProfileComboSelectionAdapter();
        comboProfile.addSelectionListener(selectionAdapter);

        // Add the buttons to change colors
        Control[] widgets;
        // addButton returns {button, swatch, delete button or null}. Only the table background row
        // gets a delete button, so only that row registers widgets[2].
        widgets = addButton(
                composite,
                Messages.ColorProfileDialog_ButtonColorApplicationBackground,
                "colorAppBG", false); //$NON-NLS-1$
        selectionAdapter.addControlledWidget(widgets[0], (Composite) widgets[1]);

        widgets = addButton(composite,
                Messages.ColorProfileDialog_ButtonColorTableBackground,
                "colorTableBG", true); //$NON-NLS-1$
        selectionAdapter.addControlledWidget(widgets[0], (Composite) widgets[1]);
        selectionAdapter.addControlledWidget(widgets[2], null);

        widgets = addButton(
                composite,
                Messages.ColorProfileDialog_ButtonColorTextfieldBackground,
                "colorTextfieldBG", false); //$NON-NLS-1$
        selectionAdapter.addControlledWidget(widgets[0], (Composite) widgets[1]);

        // Set the default value
        int id = UIUtil.getColorProfile(parent.getDisplay()).getProfileId();
        // The combo index follows the add order above: the custom id selects 2, night selects 1,
        // and any other id selects the default entry at 0.
        switch (id) {
        case ColorProfile.COLOR_PROFILE_CUSTOM:
            comboProfile.select(2);
            break;
        case ColorProfile.COLOR_PROFILE_NIGHT:
            comboProfile.select(1);
            break;
        default:
            comboProfile.select(0);
            break;
        }

        // Do a handle an demo depending on the current selection
        Event event = new Event();
        event.widget = comboProfile;
        selectionAdapter.widgetSelected(new SelectionEvent(event));

        return composite;
    }

    /**
     * Builds one three-column row: a bordered swatch showing the current color for prefKey, a
     * button that opens a color chooser for that key, and a delete button when deleteColorButton
     * is true. The color button spans 1 column with a delete button and 2 without, so every row
     * fills the grid. The result is {button, demo, buttonDelete}, with buttonDelete null when no
     * delete button was made.
     */
    private Control[] addButton(Composite composite, String label,
            String prefKey, boolean deleteColorButton) {
        // Add a Composite to display a small example of the
        // color and add the button
        Composite demo = new Composite(composite, SWT.BORDER) {
            // The swatch shows only while it has a color. A null background hides it instead of
            // showing the default background.
            public void setBackground(Color color) {
                super.setBackground(color);
                setVisible(color != null);
            }
        };

        GridData gridData = new GridData();
        gridData.horizontalSpan = 1;
        gridData.horizontalAlignment = GridData.FILL;
        gridData.verticalAlignment = GridData.CENTER;
        gridData.grabExcessVerticalSpace = false;
        gridData.grabExcessHorizontalSpace = false;
        gridData.heightHint = 15;
        gridData.widthHint = 100;
        demo.setLayoutData(gridData);
        // A null color from linkColor leaves the swatch hidden from the start.
        Color color = UIUtil.linkColor(demo, prefKey);
        if (color != null) {
            demo.setBackground(color);
        } else {
            demo.setVisible(false);
        }

        // Add a button next to the composite
        Button button = new Button(composite, SWT.FLAT);
        button.setText(label);
        button.setAlignment(SWT.CENTER);
        button.addSelectionListener(new SelectColorAdapter(prefKey));
        gridData = new GridData();
        gridData.horizontalSpan = deleteColorButton ? 1 : 2;
        gridData.horizontalAlignment = GridData.FILL;
        gridData.verticalAlignment = GridData.CENTER;
        gridData.grabExcessVerticalSpace = false;
        gridData.grabExcessHorizontalSpace = false;
        button.setLayoutData(gridData);

        // Add the delete-button
        Button buttonDelete = null;
        if (deleteColorButton) {
            buttonDelete = new Button(composite, SWT.FLAT);
            buttonDelete.setImage(imageDelete);
            buttonDelete.addSelectionListener(new DeleteColorAdapter(prefKey));
            gridData = new GridData();
            gridData.horizontalSpan = 1;
            gridData.horizontalAlignment = GridData.BEGINNING;
            gridData.verticalAlignment = GridData.CENTER;
            gridData.grabExcessVerticalSpace = false;
            gridData.grabExcessHorizontalSpace = false;
            buttonDelete.setLayoutData(gridData);
        }

        return new Control[] { button, demo, buttonDelete };
    }

    /**
     * Display a ColorDialog to select a value.
     * 
     * @return the selected value or null if aborted
     */
    private RGB selectColor() {
        // Hide this shell
        getShell().setVisible(false);

        // create the color dialog
        ColorDialog dialog = new ColorDialog(getShell(), SWT.APPLICATION_MODAL);

        // Open the dialog
        RGB rgb = dialog.open();

        // Display the shell again
        getShell().setVisible(true);

        // The result is null when the chooser is cancelled, and SelectColorAdapter treats that as
        // no change.
        return rgb;
    }

    /**
     * saves all changes and closes the dialog.
     */
    protected void okPressed() {
        // Store the id of the selected profile
        int index = comboProfile.getSelectionIndex();
        // With no selection nothing is stored or saved, but the dialog still closes.
        if (index > -1) {
            // Any label other than the custom or night label maps to the default id.
            int id = ColorProfile.COLOR_PROFILE_DEFAULT;
            if (comboProfile.getItem(index).equals(PROFILE_CUSTOM)) {
                id = ColorProfile.COLOR_PROFILE_CUSTOM;
            } else if (comboProfile.getItem(index).equals(PROFILE_NIGHT)) {
                id = ColorProfile.COLOR_PROFILE_NIGHT;
            } else {
                id = ColorProfile.COLOR_PROFILE_DEFAULT;
            }
            IPreferenceStore store = org.solbevo.upnp.Activator.getPreferenceStore();
            store.setValue("colorProfileId", id); //$NON-NLS-1$

            // save() is called on the profile UIUtil reports as current for the display, after the
            // id has been written to the preference store.
            UIUtil.getColorProfile(getShell().getDisplay()).save();
        }

        super.okPressed();
    }

    /**
     * set the previous profile again.
     */
    protected void cancelPressed() {
        // The profile from before the dialog is restored first, undoing every preview, and then
        // the super call closes the dialog.
        UIUtil.useColorProfile(currentProfile);
        super.cancelPressed();
    }

    /**
     * set the previous profile again.
     */
    protected void handleShellCloseEvent() {
        // Closing through the window frame does not go through cancelPressed, so the previous
        // profile is restored here as well.
        UIUtil.useColorProfile(currentProfile);
        super.handleShellCloseEvent();
    }

    /**
     * @see org.eclipse.jface.window.Window#close()
     */
    public boolean close() {
        // The image is disposed only when the close went through, since a vetoed close keeps the
        // delete buttons that show it.
        boolean closed = super.close();
        if (closed) {
            imageDelete.dispose();
        }
        return closed;
    }
}
