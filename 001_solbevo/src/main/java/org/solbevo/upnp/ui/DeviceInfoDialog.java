/*
 * Shows a modal dialog that lists an ICommonDevice's descriptive fields as caption/value rows in a
 * two-column grid, adding a row only when the device supplies that field. For UPNPRootDevice
 * instances it also extracts an IPv4 address from the base URL. That address is shown next to a
 * host-named presentation link, or in its own row when there is no presentation URL. URL values
 * become links whose clicks go through openBrowser, which hands only http and https addresses to
 * the system. Long texts are hard-wrapped by convertIntoWrappedText, and create sizes the shell to
 * its content once the rows exist.
 */
package org.solbevo.upnp.ui;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sbbi.upnp.devices.UPNPRootDevice;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.solbevo.common.ICommonDevice;
import org.solbevo.upnp.Messages;

/**
 * Small modal dialog to display some infos for the UPnP device.
 * 
 * 
 * @see ICommonDevice
 */
public class DeviceInfoDialog extends Dialog {

	// the pattern is used to grab the ip address of the device.
	private static final String PATTERN_IP_V4 = "(?:[^/]+//)?(([0-9]+)\\.([0-9]+)\\.([0-9]+)\\.([0-9]+))(.*)"; //$NON-NLS-1$
	/**
	 * Source of every field shown; set once in the constructor and read again by the link
	 * listeners at click time.
	 */
	private final ICommonDevice device;
		
	/**
	 * Creates an new instance of the dialog.
	 * 
	 * @param parentShell the parent shell
	 * @param device the device to get the infos for
	 */
	public DeviceInfoDialog(Shell parentShell, ICommonDevice device) {
		super(parentShell);
		this.device = device;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(device.getFriendlyName());
	}
	
	@Override
	public void create() {
		super.create();
		// Runs after super.create has built all rows, so the measured size covers every row;
		// passing true discards cached layout sizes before measuring.
		Point size = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		getShell().setSize(size);
	
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		// Only an OK button, made the default button of the dialog.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		// Two columns so each caption label and its value control share one row; every block below
		// adds exactly two controls, which keeps the pairs aligned.
		Composite composite = (Composite) super.createDialogArea(parent);
		((GridLayout) composite.getLayout()).numColumns = 2;

		// Stays null unless the device is a UPNPRootDevice whose base URL carries a dotted IPv4
		// address; the presentation rows further down use it.
		String ip = null;
		if (device instanceof UPNPRootDevice) {
			ip = determineIPAdress(((UPNPRootDevice) device).getURLBase());
		}
		
		Label label;
		if (device.getModelName() != null) {
			label = new Label(composite, SWT.CENTER);
			label.setText(Messages.DeviceInfoDialog_LabelModelNameText);
			label.setLayoutData(createLabelGridData());
	
			label = new Label(composite, SWT.LEFT);
			// Example: model "X", no model number, serial "7" gives "X/? (7)"; a missing serial
			// adds nothing.
			label.setText(
					device.getModelName()
							+ "/" //$NON-NLS-1$
							+ (device.getModelNumber() != null ? device.getModelNumber() : "?") //$NON-NLS-1$
							+ (device.getSerialNumber() != null ? " (" + device.getSerialNumber() + ")" : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			label.setLayoutData(createValueGridData());
		}
		if (device.getVendorFirmware() != null) {
			label = new Label(composite, SWT.CENTER);
			label.setText(Messages.DeviceInfoDialog_LabelFirmwareText);
			label.setLayoutData(createLabelGridData());

			label = new Label(composite, SWT.LEFT | SWT.WRAP);
			// Hard-wrapped into lines of at most 72 characters, which bounds the width that create
			// measures.
			label.setText(convertIntoWrappedText(
					device.getVendorFirmware(), 72));
			label.setLayoutData(createValueGridData());
		}
		if (device.getModelURL() != null) {
			label = new Label(composite, SWT.CENTER);
			label.setText(Messages.DeviceInfoDialog_LabelModelUrlText);
			label.setLayoutData(createLabelGridData());

			Link link = new Link(composite, SWT.NONE);
			link.setText("<a>" + device.getModelURL() + "</a>"); //$NON-NLS-1$ //$NON-NLS-2$
			link.setLayoutData(createValueGridData());
			link.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					try {
						URL url;
						if (device.getModelURL().startsWith("www")) { //$NON-NLS-1$
							url = new URL("http://" + device.getModelURL()); //$NON-NLS-1$
						} else {
							url = new URL(device.getModelURL());
						}
						openBrowser(url);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}
		
		if (device.getModelDescription() != null) {
			label = new Label(composite, SWT.CENTER);
			label.setText(Messages.DeviceInfoDialog_LabelDescriptionText);
			label.setLayoutData(createLabelGridData());

			label = new Label(composite, SWT.LEFT | SWT.WRAP);
			label.setText(convertIntoWrappedText(
					device.getModelDescription(), 72));
			label.setLayoutData(createValueGridData());
		}
		if (device.getManufacturer() != null) {
			label = new Label(composite, SWT.CENTER);
			label.setText(Messages.DeviceInfoDialog_LabelManufacturerText);
			label.setLayoutData(createLabelGridData());

			label = new Label(composite, SWT.LEFT | SWT.WRAP);
			label.setText(convertIntoWrappedText(
					device.getManufacturer(), 72));
			label.setLayoutData(createValueGridData());
		}
		if (device.getManufacturerURL() != null) {
			label = new Label(composite, SWT.CENTER);
			label.setText(Messages.DeviceInfoDialog_LabelManufacturerHomepageText);
			label.setLayoutData(createLabelGridData());

			Link link = new Link(composite, SWT.NONE);
			link.setText("<a>" + device.getManufacturerURL() + "</a>"); //$NON-NLS-1$ //$NON-NLS-2$
			link.setLayoutData(createValueGridData());
			link.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// The click goes through openBrowser, which ignores null and any scheme other
					// than http or https.
					openBrowser(device.getManufacturerURL());
				}
			});
		}
		if (device.getPresentationURL() != null) {
			label = new Label(composite, SWT.CENTER);
			label.setText(Messages.DeviceInfoDialog_LabelDeviceText);
			label.setLayoutData(createLabelGridData());

			Link link = new Link(composite, SWT.NONE);
			if (ip != null && determineIPAdress(device.getPresentationURL()) == null) {
				link.setText(
						"<a>" + device.getPresentationURL() + "</a>" + " (" + ip + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			} else {
				link.setText("<a>" + device.getPresentationURL() + "</a>"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			link.setLayoutData(createValueGridData());

			link.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					openBrowser(device.getPresentationURL());
				}
			});
		} else if (ip != null) {
			// Without a presentation URL, a known IP still gets its own address row.
			label = new Label(composite, SWT.CENTER);
			label.setText(Messages.DeviceInfoDialog_LabelDeviceAddressText);
			label.setLayoutData(createLabelGridData());

			label = new Label(composite, SWT.LEFT | SWT.WRAP);
			label.setText(ip);
			label.setLayoutData(createValueGridData());
		}
		// Device type and description location rows appear only when the osgi.debug system
		// property is set, with untranslated captions.
		if (System.getProperty("osgi.debug") != null) { //$NON-NLS-1$
			label = new Label(composite, SWT.CENTER);
			label.setText("device type:"); //$NON-NLS-1$
			label.setLayoutData(createLabelGridData());

			label = new Label(composite, SWT.LEFT | SWT.WRAP);
			label.setText(device.getDeviceType());
			label.setLayoutData(createValueGridData());

			if (device instanceof UPNPRootDevice) {
				label = new Label(composite, SWT.CENTER);
				label.setText("root device declaration url:"); //$NON-NLS-1$
				label.setLayoutData(createLabelGridData());

				Link link = new Link(composite, SWT.NONE);
				// The description location comes from the root device, and its link also goes
				// through openBrowser.
				link.setText("<a>" //$NON-NLS-1$
						+ ((UPNPRootDevice) device).getDeviceDefLoc()
								.toString() + "</a>"); //$NON-NLS-1$
				link.setLayoutData(createValueGridData());
				link.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						openBrowser(((UPNPRootDevice) device)
								.getDeviceDefLoc());
					}
				});

			}
		}
		return composite;
	}
	
	
	// determines the first IP address of the URL or null if the URL is null or the address could not be detected.
	private String determineIPAdress(URL url) {
		try {
			Pattern p = Pattern.compile(PATTERN_IP_V4);
			Matcher m = p.matcher(url.toExternalForm());
			if (!m.matches()) {
				return null;
			}
			return m.group(1);
		} catch (Exception e) {
			return null;
		}
	}
	
	
	private void openBrowser(URL url) {
		if (url == null) {
			return;
		}
		// Only http and https URLs reach the system launcher; other schemes are dropped silently.
		if (!"http".equalsIgnoreCase(url.getProtocol()) && !"https".equalsIgnoreCase(url.getProtocol())) { //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		// A launch failure is printed, not shown in the dialog.
		try {
			// The web URL string is handed to the operating system's default handler.
			Program.launch(url.toExternalForm());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	

	/**
	 * Splits a string into lines of at most the given number of characters.
	 * 
	 * @param origin the original
	 * @param length the maximum number of characters of a line
	 * @return the string with line breaks, or an empty string if origin is null
	 */
	public static String convertIntoWrappedText(String origin, int length) {
		if (origin == null) {
			return ""; //$NON-NLS-1$
		}
		// Text that is short or exactly the limit is returned unchanged.
		if (origin.length() <= length) {
			return origin;
		}
		
		StringBuffer buffer = new StringBuffer();
		String tmp = origin;
		// Cuts at fixed positions regardless of spaces: 150 characters at length 72 become lines
		// of 72, 72 and 6 joined by newlines, with no trailing newline.
		while (tmp.length() > 0) {
			if (buffer.length() > 0) {
				buffer.append("\n"); //$NON-NLS-1$
			}
			if (tmp.length() <= length) {
				buffer.append(tmp);
				tmp = ""; //$NON-NLS-1$
			} else {
				buffer.append(tmp.substring(0, length));
				tmp = tmp.substring(length);
			}
		}
		return buffer.toString();
	}

	private GridData createLabelGridData() {
		// Caption cell: right-aligned and top-aligned so a multi-line value starts level with its
		// caption; it takes no spare width.
		GridData gridDataLabel = new GridData();
		gridDataLabel.horizontalSpan = 1;
		gridDataLabel.grabExcessHorizontalSpace = false;
		gridDataLabel.horizontalAlignment = GridData.END;
		gridDataLabel.grabExcessVerticalSpace = false;
		gridDataLabel.verticalAlignment = SWT.BEGINNING;
		return gridDataLabel;
	}

	private GridData createValueGridData() {
		// The value cell takes the spare horizontal width and starts at the left and top of its
		// cell.
		GridData gridDataValue = new GridData();
		gridDataValue.horizontalSpan = 1;
		gridDataValue.grabExcessHorizontalSpace = true;
		gridDataValue.horizontalAlignment = SWT.BEGINNING;
		gridDataValue.grabExcessVerticalSpace = false;
		gridDataValue.verticalAlignment = SWT.BEGINNING;
		return gridDataValue;
	}
	

}
