/*
 * Non-blocking modal progress dialog whose IProgressMonitor may be called from any thread. Each
 * monitor call queues a ProgressJob with display.asyncExec, and the jobs update the indicator and
 * label on the UI thread in the order they were queued; done also closes the dialog. The label and
 * indicator exist only after createDialogArea, so monitor calls made before the dialog is created,
 * or after it is disposed, are dropped. Cancel only sets the monitor's flag, which the worker has
 * to poll.
 */
package org.solbevo.upnp.ui.internal;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressIndicator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.solbevo.upnp.ui.UIUtil;

public class ProgressDialog extends Dialog {
	
	/**
	 * Counts queued label jobs that have not run yet; updateLabel queues a new one only while it
	 * is zero, and the label job lowers it when it runs.
	 */
	private int taskNameJobsRunningCounter = 0;
	
	private class ProgressJob implements Runnable {

		static final int TODO_LABEL = 0;
		static final int TODO_BEGIN = 1;
		static final int TODO_WOKRED = 2;
		static final int TODO_DONE = 3;

		private final String text;
		private final int todo;
		private final int value;

		ProgressJob(String label) {
			this(TODO_LABEL, -1, label);
		}

		ProgressJob(int todo, int value) {
			this(todo, value, null);
		}

		private ProgressJob(int todo, int value, String label) {
			this.todo = todo;
			this.text = label;
			this.value = value;
		}

		public void run() {
			if (indicator == null || indicator.isDisposed())
				return;
			switch (todo) {
			case TODO_LABEL:
				label.setText(text);
				// Runs on the UI thread and lets updateLabel queue the next text.
				taskNameJobsRunningCounter--;
				break;
			case TODO_BEGIN:
				indicator.beginTask(value);
				break;
			case TODO_WOKRED:
				indicator.worked(value);
				break;
			case TODO_DONE:
				indicator.done();
				// Finishing the task also closes the dialog.
				close();
				break;
			}
		}

	}

	private class UIProgressMonitor implements IProgressMonitor {

		private boolean canceled = false;
		private String task = null;
		private String subtask = null;
		private final Display display;

		private UIProgressMonitor(Display display) {
			super();
			this.display = display;
		}

		public void beginTask(String name, int totalWork) {
			if (label == null || label.isDisposed())
				return;

			setTaskName(name);

			// Queued after the label job from setTaskName, so the name is shown before the bar
			// starts.
			display.asyncExec(new ProgressJob(ProgressJob.TODO_BEGIN, totalWork));
		}

		public void done() {
			if (label == null || label.isDisposed())
				return;

			display.asyncExec(new ProgressJob(ProgressJob.TODO_DONE, -1));
		}

		public void internalWorked(double work) {
			if (label == null || label.isDisposed())
				return;

			// The cast drops fractions, e.g. 2.7 units of work advance the bar by 2.
			display.asyncExec(new ProgressJob(ProgressJob.TODO_WOKRED, (int) work));
		}

		public boolean isCanceled() {
			return canceled;
		}

		public void setCanceled(boolean value) {
			canceled = value;
		}

		public void setTaskName(String name) {
			// An empty name is stored as null, so it adds neither text nor the separator to the
			// label.
			if (name != null && name.length() == 0) {
				task = null;
			} else {
				task = name;
			}
			updateLabel();
		}

		public void subTask(String name) {
			if (name != null && name.length() == 0) {
				subtask = null;
			} else {
				subtask = name;
			}
			updateLabel();
		}

		private void updateLabel() {
			// While a label job is pending, only the fields change; that job keeps the text built
			// when it was queued.
			if(taskNameJobsRunningCounter>0)
				return;
				
			if (label == null || label.isDisposed())
				return;

			taskNameJobsRunningCounter++;
			// Example: task "Scan" and subtask "Server" give "Scan: Server"; task only gives
			// "Scan"; subtask only gives "Server".
			display.asyncExec(new ProgressJob((task != null ? task : "") + (task != null && subtask != null ? ": " : "") //$NON-NLS-1$ //$NON-NLS-2$
					+ (subtask != null ? subtask : ""))); //$NON-NLS-1$
		}

		public void worked(int work) {
			internalWorked(work);
		}

	}

	private ProgressIndicator indicator;
	private String title = ""; //$NON-NLS-1$
	private final UIProgressMonitor monitor;
	private Label label = null;

	public ProgressDialog(Shell parentShell) {
		super(parentShell);
		// open returns at once, so the caller can run its work while the dialog is shown.
		setBlockOnOpen(false);
		setShellStyle(SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
		monitor = new UIProgressMonitor(parentShell.getDisplay());
	}

	protected boolean isResizable() {
		return false;
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title);
		newShell.setBackground(UIUtil.linkColor(newShell, "colorAppBG")); //$NON-NLS-1$
	}

	public IProgressMonitor getMonitor() {
		return monitor;
	}

	public void create() {
		super.create();
		// Width hint of 350 pixels; the height is computed from the content.
		Point size = getShell().computeSize(350, SWT.DEFAULT, true);
		getShell().setSize(size);
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = (GridLayout) composite.getLayout();
		layout.numColumns = 1;

		indicator = new ProgressIndicator(composite, SWT.SMOOTH | SWT.HORIZONTAL);

		GridData gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.grabExcessVerticalSpace = false;
		gridData.grabExcessHorizontalSpace = true;
		indicator.setLayoutData(gridData);

		label = new Label(composite, SWT.NONE);
		label.setText("");  //$NON-NLS-1$
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.grabExcessVerticalSpace = false;
		gridData.grabExcessHorizontalSpace = true;
		label.setLayoutData(gridData);

		// The bar animates without a known total until a beginTask job starts a real task.
		indicator.beginAnimatedTask();
		return composite;
	}

	public void setTitle(String title) {
		// The title is applied only in configureShell, so it must be set before the dialog is
		// created; null is ignored.
		if (title == null)
			return;
		this.title = title;
	}

	@Override
	protected void cancelPressed() {
		// The flag is set before the dialog closes, so a worker polling isCanceled sees it.
		monitor.setCanceled(true);
		super.cancelPressed();
	}

}
