/*
 * Asks the user for a target directory and a playlist name, saves both back into the preference
 * store, and writes the given tracks as an M3U file in the background. createDialogArea builds the
 * fields and fills them from preferences, and handleStartButton enables OK only while both fields
 * are non-empty. okPressed checks the directory, adds the ".m3u" suffix if it is missing, and
 * refuses an existing file. It then queues a PlaylistSaver on the display and closes.
 * PlaylistSaver opens a non-blocking progress dialog, writes the file on a low-priority thread and
 * closes the progress dialog from the UI thread.
 */
package org.solbevo.upnp.ui.renderer;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.ui.ExportUtil;
import org.solbevo.upnp.ui.UIUtil;
import org.solbevo.upnp.ui.internal.UIThreadProgressMonitorAdapter;

/**
 * creates a dialog to save the tracks from "listSelection" as m3u playlist to a location
 * 
 */
public class SavePlaylistDialog extends Dialog {

	/**
	 * Preference keys under which the last directory and playlist name are remembered between
	 * openings of the dialog.
	 */
	private static final String	PREFERENCE_DIRECTORY	= "m3u.directory";		//$NON-NLS-1$
	private static final String	PREFERENCE_M3U_NAME		= "m3u.name";			//$NON-NLS-1$

	private final List<IUPnPObject>	listSelection;

	private Text				textfieldDirectory;
	private Button				buttonDir;
	private Text				textfieldPlaylistname;
	private final IPreferenceStore preferences;

	
	public SavePlaylistDialog(Shell parentShell, final IPreferenceStore preferences, final List<IUPnPObject> listSelection) {
		super(parentShell);

		this.preferences = preferences;

		this.listSelection = listSelection;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Save Playlist");
		newShell.setBackground(UIUtil.linkColor(newShell, "colorAppBG"));
	}

	@Override
	public void create() {
		super.create();

		// Resizes the shell to the preferred size of its contents once the dialog area and button
		// bar exist.
		Point size = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT, true);

		getShell().setSize(size);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		Button button;

		// create OK button
		button = createButton(parent, OK, IDialogConstants.OK_LABEL, true);
		UIUtil.assignScaledFont(button);

		// create Cancel button
		button = createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
		UIUtil.assignScaledFont(button);
		
		// The dialog area is built before the button bar, so both text fields exist here and the
		// OK button starts out enabled or disabled to match the loaded preferences.
		handleStartButton();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		GridLayout gl = (GridLayout) composite.getLayout();
		gl.numColumns = 3;
		
		// label 'Directory'
		Label label = new Label(composite, SWT.NONE);
		UIUtil.assignScaledFont(label);
		label.setText("Directory:");
		GridData gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.END;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.grabExcessVerticalSpace = false;
		gridData.grabExcessHorizontalSpace = false;
		label.setLayoutData(gridData);

		// directory set
		textfieldDirectory = new Text(composite, SWT.BORDER | SWT.SINGLE);
		UIUtil.assignScaledFont(textfieldDirectory);
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.grabExcessHorizontalSpace = true;
		gridData.minimumWidth = 200;
		textfieldDirectory.setLayoutData(gridData);
		// The directory cannot be typed; it only changes through the folder button's picker or the
		// stored preference.
		textfieldDirectory.setEnabled(false);

		// The image is an OS resource created for this button alone, so it is freed when the
		// button is disposed.
		final Image imageOpen = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp",
				"/icons/folder_explore.png").createImage();
		
		buttonDir = new Button(composite, SWT.FLAT);
		buttonDir.setImage(imageOpen);
		buttonDir.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				imageOpen.dispose();
			}
		});
		buttonDir.setAlignment(SWT.CENTER);
		buttonDir.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String oldDir = textfieldDirectory.getText();

				DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.NULL);
				dialog.setMessage(Messages.ExportDialog_DirectoryDialogMessage);

				// Opens the picker at the currently chosen directory when there is one.
				if (((oldDir != null) && (oldDir.length() > 0)))
					dialog.setFilterPath(oldDir);

				String dir = dialog.open();
				// The picker returns null on cancel, which keeps the previous directory.
				if (dir != null) {
					textfieldDirectory.setText(dir);
				}

				handleStartButton();
			}
		});
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.BEGINNING;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.grabExcessVerticalSpace = false;
		gridData.grabExcessHorizontalSpace = false;
		buttonDir.setLayoutData(gridData);

		// label 'Playlist name'
		label = new Label(composite, SWT.NONE);
		UIUtil.assignScaledFont(label);
		label.setText("Playlist name:");
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.END;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.grabExcessVerticalSpace = false;
		gridData.grabExcessHorizontalSpace = false;
		label.setLayoutData(gridData);

		// playlist name
		textfieldPlaylistname = new Text(composite, SWT.BORDER | SWT.SINGLE);
		UIUtil.assignScaledFont(textfieldPlaylistname);
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.grabExcessHorizontalSpace = true;
		gridData.minimumWidth = 150;
		textfieldPlaylistname.setLayoutData(gridData);

		// Defaults apply only while no value is stored: an empty directory, which keeps OK
		// disabled, and the name "playlist".
		preferences.setDefault(PREFERENCE_DIRECTORY, "");						//$NON-NLS-1$
		preferences.setDefault(PREFERENCE_M3U_NAME, "playlist");//$NON-NLS-1$

		textfieldDirectory.setText(preferences.getString(PREFERENCE_DIRECTORY));
		textfieldPlaylistname.setText(preferences.getString(PREFERENCE_M3U_NAME));
		// The listener is added after the initial setText, so loading the stored name does not
		// call handleStartButton before the OK button exists.
		textfieldPlaylistname.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				handleStartButton();
			}
		});

		return composite;
	}

	private void handleStartButton() {
		// Text.getText never yields useful content when empty, so only a length of at least one
		// character counts as given.
		boolean dirGiven = textfieldDirectory.getText() != null
				&& textfieldDirectory.getText().length() > 0;
		boolean nameGiven = textfieldPlaylistname.getText() != null
				&& textfieldPlaylistname.getText().length() > 0;

		getButton(OK).setEnabled(dirGiven && nameGiven);
	}

	@Override
	protected void okPressed() {
		// Both values are stored before validation, so a rejected directory or name is still
		// offered next time.
		preferences.setValue(PREFERENCE_DIRECTORY, textfieldDirectory.getText());
		preferences.setValue(PREFERENCE_M3U_NAME, textfieldPlaylistname.getText());

		File dir = new File(textfieldDirectory.getText());
		// Rejects a path that is missing, not writable, or not a directory; the dialog stays open
		// so the user can correct it.
		if (!dir.exists() || !dir.canWrite() || !dir.isDirectory()) {
			MessageBox msg = new MessageBox(getParentShell(), SWT.ICON_ERROR | SWT.OK);
			msg.setText(Messages.ExportDialog_MessageBoxProblemTitle);
			// getName is empty for a root path such as "/", so the whole path is shown in that
			// case instead of the last segment.
			if (dir.getName().length() > 0)
				msg.setMessage(Messages.ExportDialog_MessageBoxProblemMessagePart1a
						+ dir.getName()
						+ Messages.ExportDialog_MessageBoxProblemMessagePart1b);
			else
				msg.setMessage(Messages.ExportDialog_MessageBoxProblemMessagePart2a
						+ dir.toString()
						+ Messages.ExportDialog_MessageBoxProblemMessagePart2b);
			msg.open();
			return;
		}
		
		String m3uName = textfieldPlaylistname.getText();
		// Locale.ENGLISH keeps the lowercase check independent of the user's locale; "Mix" becomes
		// "Mix.m3u" while "Party.M3U" is left as it is.
		if (!m3uName.toLowerCase(Locale.ENGLISH).endsWith(".m3u")) {
			m3uName += ".m3u";
		}
		
		final File fileM3UList = new File(dir, m3uName);
		/**
		 * check if some file exists
		 * any file with the same name stops this operation
		 */
		if (fileM3UList.exists()) {
			MessageBox msg = new MessageBox(getParentShell(), SWT.ICON_ERROR | SWT.OK);
			msg.setText(Messages.ExportDialog_MessageBoxProblemTitle);
			msg.setMessage("File " + fileM3UList.getAbsolutePath() + " already exists");
			msg.open();
			return;
		}
		
		/**
		 * start the async m3u playlist save job
		 */
		getShell().getDisplay().asyncExec(new PlaylistSaver(getParentShell(), fileM3UList, listSelection));
		// super.okPressed closes this dialog before the queued saver runs, which is why the saver
		// is given the parent shell rather than this one.
		super.okPressed();
	}
	
	/**
	 * runnable called in a {@link Shell}
	 * which opens a progress dialog and saves the playlist
	 * in a separate worker thread
	 *
	 */
	static class PlaylistSaver implements Runnable {
		/**
		 * Parent shell of the finished dialog, used as owner of the progress dialog and as the
		 * source of the Display.
		 */
		private final Shell shell;
		final File fileM3UList;
		final List<IUPnPObject> listSelection;
		
		/**
		 * aDir is the complete target file, not a directory.
		 */
		PlaylistSaver(Shell shell, File aDir, List<IUPnPObject> listSelection) {
			this.shell = shell;
			fileM3UList = aDir;
			this.listSelection = listSelection;
		}
		
		
		/**
		 * Runs on the UI thread through asyncExec, so creating and opening the progress dialog
		 * here is allowed.
		 */
		public void run() {
			final Display display = shell.getDisplay();

			/**
			 * setup of the progress monitor dialog
			 */
			final ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell) {
				protected void setShellStyle(int newShellStyle) {
					// Ignores the requested style, so the progress shell gets only a border and
					// title in the default orientation.
					super.setShellStyle(getDefaultOrientation() | SWT.BORDER | SWT.TITLE);
				}
			};
			dialog.setCancelable(true);
			// Without blocking, open returns at once and this method can go on to start the
			// worker; with blocking it would run its own event loop until the dialog closed.
			dialog.setBlockOnOpen(false);
			IProgressMonitor monitor = dialog.getProgressMonitor();
			dialog.open();


			/**
			 * setup of a special progress monitor in order to allow the progess monitor dialog
			 * to be used from any (export worker) thread
			 */
			final UIThreadProgressMonitorAdapter monitorAdapter = new UIThreadProgressMonitorAdapter(
					display, monitor);

			//Create the job
			Runnable runner = new Runnable() {
				public void run() {
					// Runs on the worker thread; all progress calls go through the adapter, which
					// forwards them to the UI thread.
					ExportUtil.saveM3UPlaylist(fileM3UList, listSelection, monitorAdapter);
					
					/**
					 * close the dialog asap
					 */
					display.asyncExec(new Runnable() {
						public void run() {
					        // Closing must happen on the UI thread, so it is queued on the display
					        // after saving finishes.
					        dialog.close();
						}
					});
					
				}
			};

			Thread thread = new Thread(runner);
			// A non-daemon thread keeps the JVM alive until the file is written, and minimum
			// priority keeps the UI responsive.
			thread.setDaemon(false);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.setName("PlaylistSaver");
			thread.start();
		}
	}

}
