/*
 * Shows a dialog that collects export options for a list of UPnP objects, fills them from a
 * preference store and starts the export. createDialogArea builds the widgets and loads their
 * values, registering defaults first. The OK button is enabled only while a directory path is
 * present. okPressed writes the choices back, checks the target directory and builds an
 * ExportConfiguration. It then queues an Exporter on the UI thread, which opens a non-blocking
 * progress dialog and runs ExportUtil.export on a separate thread.
 */
package org.solbevo.upnp.ui;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.solbevo.lame.Activator;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.ui.ExportUtil.DirectoryStructure;
import org.solbevo.upnp.ui.ExportUtil.ExportConfiguration;
import org.solbevo.upnp.ui.internal.UIThreadProgressMonitorAdapter;

public class ExportDialog extends Dialog
{
	/**
	 * Only read here, never written: it gates the FLAC-to-MP3 option both when the checkbox is
	 * filled and when OK stores the choice.
	 */
	public static final String PREFERENCE_ACTIVATE_LAME = "activate.lame";
	
	/**
	 * Stored as the enum ordinal, which also serves as the combo index because the combo items are
	 * added in values() order.
	 */
	private static final String PREFERENCE_DIRECTORYSTRUCTURE = "export.directoryStructure";
	private static final String PREFERENCE_CREATE_M3U = "export.createM3U";
	private static final String PREFERENCE_CONVERT_FLAC2MP3 = "export.convert.flac2mp3";
	private static final String PREFERENCE_DIRECTORY = "export.directory";
	private static final String PREFERENCE_WRITE_RANDOMIZED_ORDER = "export.writeRandomizedOrder";
	private static final String PREFERENCE_FILTER_DUPLICATES = "export.filterDuplicates";
	
	/**
	 * Handed unchanged to the Exporter when OK is pressed.
	 */
	private final List<IUPnPObject> listSelection;

	private Text textfieldDirectory;
	private Button buttonDir;
	private Combo comboDirStructure;
	private Button buttonCreateM3U;
	private Button buttonConvertFlac2Mp3;
	private Button buttonExportShuffeledList;
	private Button buttonSuppressDuplicates;
	private final IPreferenceStore preferences;

	/**
	 * Posted with asyncExec, so run() executes on the UI thread; it opens the progress dialog
	 * there and then moves the export itself onto a worker thread.
	 */
	static class Exporter implements Runnable {
		private final Shell shell;
		final List<IUPnPObject> listSelection;
		final ExportConfiguration settings;

		public Exporter(Shell shell, List<IUPnPObject> listSelection, ExportConfiguration settings) {
			this.shell = shell;
			this.settings = settings;
			this.listSelection = listSelection;
		}

		public void run()
		{
			final Display display = shell.getDisplay();
			
			final ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell) {
				// Ignores the requested style bits and keeps only orientation, border and title
				// for the progress window.
				protected void setShellStyle(int newShellStyle) {
					super.setShellStyle(getDefaultOrientation() | SWT.BORDER | SWT.TITLE);
				}
			};		
			dialog.setCancelable(true);
			// Non-blocking open lets run() continue past open() and start the worker thread while
			// the progress dialog is showing.
			dialog.setBlockOnOpen(false);
			IProgressMonitor monitor = dialog.getProgressMonitor();
			
			dialog.open();
			
			// The worker receives this adapter, built from the display and the dialog's monitor,
			// rather than the monitor itself.
			final UIThreadProgressMonitorAdapter monitorAdapter = new UIThreadProgressMonitorAdapter(display, monitor);

			// export runs in a background thread, the progress dialog is closed on the UI thread afterwards
			Runnable runner = new Runnable() {
				public void run() {
					ExportUtil.export(listSelection, settings, monitorAdapter);
	
					display.asyncExec(new Runnable() {
						@Override
						public void run() {
							dialog.close();
						}
					});	
				}
			};
	
			Thread thread = new Thread(runner);
			// A non-daemon thread keeps the JVM alive until the export finishes, even if the UI
			// shuts down first.
			thread.setDaemon(false);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.setName("Exporter");
			thread.start();
		}
	}
		
	/**
	 * Keeps the store and selection for createDialogArea and okPressed; no widgets exist until the
	 * dialog is created.
	 */
	public ExportDialog(Shell parentShell, IPreferenceStore preferences, List<IUPnPObject> listSelection) {
		super(parentShell);
		
		this.preferences = preferences;
		this.listSelection = listSelection;
	}
	
	@Override
	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		
		newShell.setText(Messages.ExportDialog_DialogTitle);
		// The background colour comes from UIUtil under the key "colorAppBG".
		newShell.setBackground(UIUtil.linkColor(newShell, "colorAppBG"));
	}
	
	public void create()
	{
		// Sizes the shell to its preferred size only after super.create() has built the area and
		// button bar, so all contents are measured.
		super.create();
		
		Point size = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		getShell().setSize(size);
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		Button button = null;
		
		button = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		UIUtil.assignScaledFont(button);
		
		button = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		UIUtil.assignScaledFont(button);
		
		// JFace builds the dialog area before the button bar, so the text field already holds the
		// stored directory. With an empty stored path, OK starts disabled.
		handleStartButton();
	}
	
	protected Control createDialogArea(Composite parent) {		
		// Three columns: label, directory field and browse button. The rows below span all three.
		Composite composite = (Composite) super.createDialogArea(parent);
		
		((GridLayout) composite.getLayout()).numColumns = 3;
		
		Label label = new Label(composite, SWT.NONE);
		UIUtil.assignScaledFont(label);
		label.setText(Messages.ExportDialog_LabelExportText);
		GridData gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.END;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.grabExcessVerticalSpace = false;
		gridData.grabExcessHorizontalSpace = false;
		label.setLayoutData(gridData);
		
		textfieldDirectory = new Text(composite, SWT.BORDER | SWT.SINGLE);
		UIUtil.assignScaledFont(textfieldDirectory);
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.grabExcessHorizontalSpace = true;
		gridData.minimumWidth = 200;
		textfieldDirectory.setLayoutData(gridData);
		// The field cannot be typed into, so the path changes only through the chooser, and
		// handleStartButton only needs calling after it.
		textfieldDirectory.setEnabled(false);
		
		final Image imageOpen = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", "/icons/folder_explore.png").createImage();
		buttonDir = new Button(composite, SWT.FLAT);
		buttonDir.setImage(imageOpen);
		// The image was created for this button alone and is freed when the button is disposed.
		buttonDir.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				imageOpen.dispose();
			}
		});
		buttonDir.setAlignment(SWT.CENTER);
		buttonDir.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String oldDir = textfieldDirectory.getText();
				
				DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.NONE);
				dialog.setMessage(Messages.ExportDialog_DirectoryDialogMessage);
				// Starts the chooser at the current path if there is one, otherwise at the
				// platform default.
				if (oldDir != null && oldDir.length() > 0)
					dialog.setFilterPath(oldDir);
				
				String dir = dialog.open();
				
				// A cancelled chooser returns null, which leaves the previous path in place.
				if (dir != null)
					textfieldDirectory.setText(dir);
				
				handleStartButton();
			}
		});
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = SWT.BEGINNING;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.grabExcessVerticalSpace = false;
		gridData.grabExcessHorizontalSpace = false;
		buttonDir.setLayoutData(gridData);
		
		// A nested two-column panel spanning all three outer columns holds the structure label and
		// combo, so their widths do not depend on the directory row.
		Composite panelDirectoreyStructure = new Composite(composite, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.makeColumnsEqualWidth = false;
		gridLayout.numColumns = 2;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		panelDirectoreyStructure.setLayout(gridLayout);
		gridData = new GridData();
		gridData.horizontalSpan = 3;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.grabExcessVerticalSpace = false;
		gridData.grabExcessHorizontalSpace = false;
		panelDirectoreyStructure.setLayoutData(gridData);
		
		label = new Label(panelDirectoreyStructure, SWT.NONE);
		UIUtil.assignScaledFont(label);
		label.setText(Messages.ExportDialog_ButtonRestoreDirStructureText);
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.END;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.grabExcessVerticalSpace = false;
		gridData.grabExcessHorizontalSpace = false;
		label.setLayoutData(gridData);
		
		comboDirStructure = new Combo(panelDirectoreyStructure, SWT.DROP_DOWN | SWT.READ_ONLY);
		UIUtil.assignScaledFont(comboDirStructure);
		// Items are added in enum order, so combo index n matches DirectoryStructure.values()[n].
		for (DirectoryStructure typ : ExportUtil.DirectoryStructure.values())
			comboDirStructure.add(typ.getTitle());		
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = SWT.BEGINNING;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.grabExcessVerticalSpace = false;
		gridData.grabExcessHorizontalSpace = false;
		comboDirStructure.setLayoutData(gridData);
		
		buttonCreateM3U = new Button(composite, SWT.CHECK);
		UIUtil.assignScaledFont(buttonCreateM3U);
		buttonCreateM3U.setText(Messages.ExportDialog_ButtonCreateM3U);
		gridData = new GridData();
		gridData.horizontalSpan = 3;
		gridData.horizontalAlignment = SWT.BEGINNING;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.grabExcessVerticalSpace = false;
		gridData.grabExcessHorizontalSpace = false;
		buttonCreateM3U.setLayoutData(gridData);
		
		buttonConvertFlac2Mp3 = new Button(composite, SWT.CHECK);
		UIUtil.assignScaledFont(buttonConvertFlac2Mp3);
		buttonConvertFlac2Mp3.setText(Messages.ExportDialog_ButtonConvertFlac2Mp3);
		gridData = new GridData();
		gridData.horizontalSpan = 3;
		gridData.horizontalAlignment = SWT.BEGINNING;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.grabExcessVerticalSpace = false;
		gridData.grabExcessHorizontalSpace = false;
		buttonConvertFlac2Mp3.setLayoutData(gridData);
		
		buttonExportShuffeledList = new Button(composite, SWT.CHECK);
		UIUtil.assignScaledFont(buttonExportShuffeledList);
		buttonExportShuffeledList.setText(Messages.ExportDialog_ButtonRandomExportOrder);
		gridData = new GridData();
		gridData.horizontalSpan = 3;
		gridData.horizontalAlignment = SWT.BEGINNING;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.grabExcessVerticalSpace = false;
		gridData.grabExcessHorizontalSpace = false;
		buttonExportShuffeledList.setLayoutData(gridData);
		
		buttonSuppressDuplicates = new Button(composite, SWT.CHECK);
		UIUtil.assignScaledFont(buttonSuppressDuplicates);
		buttonSuppressDuplicates.setText(Messages.UIMediaConnector_CheckboxFilterDuplicatesText);
		buttonSuppressDuplicates.setToolTipText(Messages.UIMediaConnector_CheckboxFilterDuplicatesTooltip);
		gridData = new GridData();
		gridData.horizontalSpan = 3;
		gridData.horizontalAlignment = SWT.BEGINNING;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.grabExcessVerticalSpace = false;
		gridData.grabExcessHorizontalSpace = false;
		buttonSuppressDuplicates.setLayoutData(gridData);	
		
		// Defaults are registered before any value is read, so a new store yields no structure, an
		// empty directory and duplicate filtering on.
		preferences.setDefault(PREFERENCE_DIRECTORYSTRUCTURE, DirectoryStructure.None.ordinal());
		preferences.setDefault(PREFERENCE_CREATE_M3U, false);
		preferences.setDefault(PREFERENCE_DIRECTORY, "");
		preferences.setDefault(PREFERENCE_CONVERT_FLAC2MP3, false);
		preferences.setDefault(PREFERENCE_WRITE_RANDOMIZED_ORDER, false);
		preferences.setDefault(PREFERENCE_FILTER_DUPLICATES, true);
		
		textfieldDirectory.setText(preferences.getString(PREFERENCE_DIRECTORY));
		// If the stored ordinal is outside the item range, Combo.select ignores it and nothing is
		// selected. okPressed's bounds check then leaves the configuration's own default structure
		// in place.
		comboDirStructure.select(preferences.getInt(PREFERENCE_DIRECTORYSTRUCTURE));
		buttonCreateM3U.setSelection(preferences.getBoolean(PREFERENCE_CREATE_M3U));
		buttonExportShuffeledList.setSelection(preferences.getBoolean(PREFERENCE_WRITE_RANDOMIZED_ORDER));
		
		final boolean lameActivated = preferences.getBoolean(ExportDialog.PREFERENCE_ACTIVATE_LAME);
		// The box starts checked only if both the stored choice and the LAME flag are true. It is
		// enabled only if the flag is set and a converter is also available.
		buttonConvertFlac2Mp3.setSelection(preferences.getBoolean(PREFERENCE_CONVERT_FLAC2MP3) && lameActivated);
		buttonConvertFlac2Mp3.setEnabled(lameActivated && Activator.getConverter() != null);
		buttonSuppressDuplicates.setSelection(preferences.getBoolean(PREFERENCE_FILTER_DUPLICATES));
		
		return composite;
	}
	
	private void handleStartButton() {
		// Enables OK for any non-empty path; the path is checked for existence only in okPressed.
		boolean dirGiven = textfieldDirectory.getText() != null && textfieldDirectory.getText().length() > 0;
		getButton(IDialogConstants.OK_ID).setEnabled(dirGiven);
	}
	
	protected void okPressed() {
		// Choices are saved before the directory check, so a rejected path is still stored and
		// shown again next time.
		preferences.setValue(PREFERENCE_DIRECTORY, textfieldDirectory.getText());
		preferences.setValue(PREFERENCE_DIRECTORYSTRUCTURE, comboDirStructure.getSelectionIndex());
		preferences.setValue(PREFERENCE_CREATE_M3U, buttonCreateM3U.getSelection());
		
		final boolean lameActivated = preferences.getBoolean(ExportDialog.PREFERENCE_ACTIVATE_LAME);
		// The LAME flag is read from the store again, so the stored value and the setting below
		// are both forced to false while it is off.
		preferences.setValue(PREFERENCE_CONVERT_FLAC2MP3, buttonConvertFlac2Mp3.getSelection() && lameActivated);
		preferences.setValue(PREFERENCE_WRITE_RANDOMIZED_ORDER, buttonExportShuffeledList.getSelection());
		preferences.setValue(PREFERENCE_FILTER_DUPLICATES, buttonSuppressDuplicates.getSelection());
		
		File dir = new File(textfieldDirectory.getText());
		 
		// The path must exist, be writable and be a directory; any single failure shows the error
		// box.
		if (!dir.exists() || !dir.canWrite() || !dir.isDirectory()) {
			MessageBox msg = new MessageBox(getParentShell(), SWT.ICON_ERROR | SWT.OK);
			msg.setText(Messages.ExportDialog_MessageBoxProblemTitle);

			// getName() is empty for a root path such as "/", so in that case the message shows
			// the whole path instead.
			if (dir.getName().length() > 0) {
				msg.setMessage(
						Messages.ExportDialog_MessageBoxProblemMessagePart1a +
						dir.getName() + 
						Messages.ExportDialog_MessageBoxProblemMessagePart1b
					);				
			}
			else {
				msg.setMessage(
						Messages.ExportDialog_MessageBoxProblemMessagePart2a +
						dir.toString() + 
						Messages.ExportDialog_MessageBoxProblemMessagePart2b
					);
			}
	
			msg.open();
			
			// Returning without super.okPressed() keeps the dialog open so another directory can
			// be chosen.
			return;
		}
			
		ExportConfiguration settings = new ExportConfiguration();
		settings.dir = dir;
		settings.exportM3U = buttonCreateM3U.getSelection();
		settings.convertFlac2Mp3 = buttonConvertFlac2Mp3.getSelection() && lameActivated;
		settings.filterDuplicates = buttonSuppressDuplicates.getSelection();
		
		// A selection index of -1 (nothing selected) or an out-of-range value leaves
		// directoryStructure at its configured default.
		if (comboDirStructure.getSelectionIndex() >= 0 && comboDirStructure.getSelectionIndex() < DirectoryStructure.values().length)
			settings.directoryStructure = DirectoryStructure.values()[comboDirStructure.getSelectionIndex()];
		
		settings.selectFilesInRandomOrder = buttonExportShuffeledList.getSelection();
				
		// Uses the parent shell because super.okPressed() below closes this dialog. The queued
		// Exporter runs after this method returns, so it builds its progress dialog on a shell
		// that still exists.
		getShell().getDisplay().asyncExec(new Exporter(getParentShell(), listSelection, settings));
		
		// Closes the dialog with the OK return code while the export is still only queued.
		super.okPressed();
	}
}
