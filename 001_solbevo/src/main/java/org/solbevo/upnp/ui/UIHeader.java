/*
 * Builds a collapsible header: an arrow icon and a title that toggle a single row of device
 * entries, one VerticalLinkLabelImage per device with its DeviceUIAdapter stored as the widget
 * data. The row starts collapsed, both hidden and excluded from the grid layout, and a click on
 * the arrow or the title flips it and swaps the arrow image. addDevice creates an entry sized by
 * the current scale factor, while removeDevice, enableDevice and disableDevice find the entry by
 * scanning the row's children for the matching stored adapter. Clicking an entry opens a
 * DeviceInfoDialog for that device. dispose releases only the three images loaded here.
 */
package org.solbevo.upnp.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.solbevo.common.ICommonDevice;
import org.solbevo.highdpi.Configuration;
import org.solbevo.upnp.Messages;

/**
 * Header panel as group of UPnP entries is managed, each UPnP device is represented by a button.
 * <p>
 * This button contains the UPnP device icon and a label containing its name. When clicking on the button, general information about the UPnP device is
 * shown in a dialog.
 * </p>
 */
public class UIHeader {

    /**
     * defines expected label width *before* considering current UI scaling.
     */
    private static final int ENTRY_WIDTH = 75;

    /**
     * Captures the shell and device when the entry is created, so each entry opens an info dialog
     * for its own device.
     */
    private static class DeviceHeaderPanelSelectionAdapter extends SelectionAdapter {

        private final Shell shell;
        private final ICommonDevice device;
        
        public DeviceHeaderPanelSelectionAdapter(Shell shell, ICommonDevice device){
            this.shell = shell;
            this.device = device;
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            DeviceInfoDialog dialog = new DeviceInfoDialog(shell,device);
            dialog.open();
        }
        
    }
    
    /**
     * One instance is shared by the arrow label and the title label, so clicking either toggles
     * the same row.
     */
    private class ExpandHandler extends MouseAdapter {

        private final Composite panelHeaderDevices;
        private final Label labelIcon;
        private final Composite titledPanel;

        private ExpandHandler(Composite panelHeaderDevices, Label labelIcon) {
            this.panelHeaderDevices = panelHeaderDevices;
            this.labelIcon = labelIcon;

            // The header's outer composite; its parent is laid out again so the change in header
            // height moves the controls below.
            this.titledPanel = panelHeaderDevices.getParent();
        }

        @Override
        public void mouseUp(MouseEvent e) {
            // Visibility and exclude are toggled together, because a hidden control that is not
            // excluded still takes space in a GridLayout.
            if (this.panelHeaderDevices.isVisible()) {
                this.labelIcon.setImage(UIHeader.this.iconArrowRight);
                this.panelHeaderDevices.setVisible(false);
                ((GridData) this.panelHeaderDevices.getLayoutData()).exclude = true;
                this.titledPanel.getParent().layout();
            } else {
                this.labelIcon.setImage(UIHeader.this.iconArrowDown);
                this.panelHeaderDevices.setVisible(true);
                ((GridData) this.panelHeaderDevices.getLayoutData()).exclude = false;
                this.titledPanel.getParent().layout();
            }
        }

    }

    /**
     * default icon to use when no UPnP device specific is available
     */
    private Image iconDefault = null;

    /**
     * Row holding one entry per device; findUI searches its children.
     */
    private Composite panelHeaderDevices;

    /**
     * Right arrow marks the collapsed state, down arrow the expanded state.
     */
    private Image iconArrowRight = null;
    private Image iconArrowDown = null;

    /**
     * create SWT controls in a given panel.
     * 
     * @param control
     *            parent object
     */
    public Control createControl(Composite control) {

        // Each image is created only when its descriptor is found; otherwise the field stays null
        // and the label shows no image.
        ImageDescriptor imageDescriptor = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", "/icons/defaultDevice.png");
        if (imageDescriptor != null) {
            this.iconDefault = imageDescriptor.createImage(false);
        }

        imageDescriptor = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", "/icons/arrow_right.png");
        if (imageDescriptor != null) {
            this.iconArrowRight = imageDescriptor.createImage(false);
        }
        imageDescriptor = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", "/icons/arrow_down.png");
        if (imageDescriptor != null) {
            this.iconArrowDown = imageDescriptor.createImage(false);
        }

        // Two columns: arrow icon and title on the first row, the device row spanning both columns
        // below.
        Composite titledPanel = new Composite(control, SWT.NONE);
        titledPanel.setBackground(UIUtil.linkColor(titledPanel,"colorAppBG"));
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        gridLayout.horizontalSpacing = 0;
        gridLayout.makeColumnsEqualWidth = false;
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 1;
        gridLayout.marginTop = 0;
        gridLayout.marginBottom = 5;
        gridLayout.marginLeft = 0;
        gridLayout.marginRight = 0;
        titledPanel.setLayout(gridLayout);

        Label labelIcon = new Label(titledPanel, SWT.LEFT);
        labelIcon.setImage(this.iconArrowRight);
        labelIcon.setBackground(UIUtil.linkColor(labelIcon,"colorAppBG"));
        GridData gridLayoutData = new GridData();
        gridLayoutData.horizontalSpan = 1;
        gridLayoutData.grabExcessHorizontalSpace = false;
        gridLayoutData.horizontalAlignment = SWT.BEGINNING;
        gridLayoutData.grabExcessVerticalSpace = false;
        gridLayoutData.verticalAlignment = GridData.CENTER;
        labelIcon.setLayoutData(gridLayoutData);

        Label labelTitle = new Label(titledPanel, SWT.LEFT);
        labelTitle.setText(Messages.UIHeader_PanelTitleName);
        labelTitle.setBackground(UIUtil.linkColor(labelTitle,"colorAppBG"));
        gridLayoutData = new GridData();
        gridLayoutData.horizontalSpan = 1;
        gridLayoutData.grabExcessHorizontalSpace = true;
        gridLayoutData.horizontalAlignment = SWT.FILL;
        gridLayoutData.grabExcessVerticalSpace = false;
        gridLayoutData.verticalAlignment = GridData.CENTER;
        labelTitle.setLayoutData(gridLayoutData);

        this.panelHeaderDevices = new Composite(titledPanel, SWT.NONE);
        this.panelHeaderDevices.setBackground(UIUtil.linkColor(this.panelHeaderDevices,"colorAppBG"));
        // No wrapping, so all entries stay on one line however many devices are shown.
        RowLayout rowLayout = new RowLayout();
        rowLayout.wrap = false;
        rowLayout.type = SWT.HORIZONTAL;
        rowLayout.center = true;
        this.panelHeaderDevices.setLayout(rowLayout);
        gridLayoutData = new GridData();
        gridLayoutData.horizontalSpan = 2;
        gridLayoutData.grabExcessHorizontalSpace = true;
        gridLayoutData.horizontalAlignment = SWT.FILL;
        gridLayoutData.grabExcessVerticalSpace = false;
        gridLayoutData.verticalAlignment = SWT.BEGINNING;
        this.panelHeaderDevices.setLayoutData(gridLayoutData);
        // Starts collapsed, matching the right arrow set on the icon label.
        this.panelHeaderDevices.setVisible(false);
        ((GridData) this.panelHeaderDevices.getLayoutData()).exclude = true;

        ExpandHandler listener = new ExpandHandler(this.panelHeaderDevices, labelIcon);
        labelIcon.addMouseListener(listener);
        labelTitle.addMouseListener(listener);

        // A system cursor belongs to the display, which is why it is not disposed in dispose.
        Cursor cursor = control.getDisplay().getSystemCursor(SWT.CURSOR_HAND);
        if (cursor != null) {
            labelIcon.setCursor(cursor);
            labelTitle.setCursor(cursor);
        }

        UIUtil.assignScaledFont(labelTitle);

        return titledPanel;
    }

    /**
     * remove given device from header ui.
     * 
     * @param deviceUI
     *            reference to remove
     */
    void removeDevice(DeviceUIAdapter deviceUI) {
        // Disposing the entry also removes it from the row; a device without an entry is ignored.
        VerticalLinkLabelImage ui = findUI(deviceUI);
        if (ui == null) {
            return;
        }
        ui.dispose();
        this.panelHeaderDevices.layout();
    }
    
    /**
     * find UI holding given device.
     * 
     * @param deviceUI
     *            reference to device
     * @return SWT control holding device information, or <code>null</code>.
     */
    private VerticalLinkLabelImage findUI(DeviceUIAdapter deviceUI) {
        // Only VerticalLinkLabelImage children are checked, and each one matches by equals on the
        // adapter that addDevice stored as its data.
        Control[] arrChildren = this.panelHeaderDevices.getChildren();
        for (int i = 0; i < arrChildren.length; i++) {
            if (arrChildren[i] instanceof VerticalLinkLabelImage) {
                if (arrChildren[i].getData().equals(deviceUI)) {
                    return (VerticalLinkLabelImage) arrChildren[i];
                }
            }
        }
        return null;
    }

    /**
     * disable given device in header UI.
     * 
     * @param deviceUI
     *            UI reference
     */
    void disableDevice(DeviceUIAdapter deviceUI) {
        VerticalLinkLabelImage ui = findUI(deviceUI);
        if (ui == null) {
            return;
        }
        ui.setEnabled(false);
        // Layout is skipped while the row is collapsed; the expand handler lays the header out
        // again when the row is shown.
        if (this.panelHeaderDevices.isVisible()) {
            this.panelHeaderDevices.layout();
        }
    }

    /**
     * enable given device in header UI again.
     * 
     * @param deviceUI
     *            UI reference
     */
    void enableDevice(DeviceUIAdapter deviceUI) {
        VerticalLinkLabelImage ui = findUI(deviceUI);
        if (ui == null) {
            return;
        }
        ui.setEnabled(true);
        if (this.panelHeaderDevices.isVisible()) {
            this.panelHeaderDevices.layout();
        }
    }

    /**
     * add given device to header ui.
     * 
     * @param deviceUI
     *            reference to device to add
     */
    void addDevice(DeviceUIAdapter deviceUI) {
        // Guards against a job that reaches the UI thread after the row was disposed.
        if (this.panelHeaderDevices.isDisposed()) {
            return;
        }
        // Falls back to the default icon, which may itself be null if its image was not found.
        Image icon = deviceUI.getIcon();
        if (icon == null) {
            icon = this.iconDefault;
        }
        RowData rowData = new RowData();
        // Width scaled for high DPI; for example 75 × 1.5 = 112.5, truncated by the cast to 112.
        rowData.width = (int) (ENTRY_WIDTH * Configuration.getInstance().determineCurrent().getGeneralScaleFactor());
        VerticalLinkLabelImage label = new VerticalLinkLabelImage(this.panelHeaderDevices);
        // The stored adapter is the key findUI compares against.
        label.setData(deviceUI);
        label.setText(deviceUI.getDevice().getFriendlyName());
        label.setBackground(UIUtil.linkColor(label,"colorAppBG"));
        label.setToolTipText(deviceUI.getDevice().getFriendlyName());
        label.addSelectionListener(new DeviceHeaderPanelSelectionAdapter(this.panelHeaderDevices.getShell(), deviceUI.getDevice()));
        if (icon != null) {
            label.setImage(icon);
        }
        label.setLayoutData(rowData);
        this.panelHeaderDevices.layout();
    }

	/**
	 * Frees only the images this class created; each field is cleared so a second call is
	 * harmless.
	 */
	public void dispose() {
		if (iconDefault!=null){
			iconDefault.dispose();
		}
		iconDefault = null;
		if (iconArrowRight!=null){
			iconArrowRight.dispose();
		}
		iconArrowRight = null;
		if (iconArrowDown!=null){
			iconArrowDown.dispose();
		}
		iconArrowDown = null;
	}

}
