package org.solbevo.upnp.ui;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

/**
 * Job whose work runs on the UI thread of its display. A display that is gone cancels the job.
 */
public abstract class UIJob extends Job {

	private final Display display;

	public UIJob(Display display, String name) {
		super(name);
		this.display = display;
	}

	public Display getDisplay() {
		return display;
	}

	/**
	 * Runs on the UI thread; the job ends with its result.
	 */
	public abstract IStatus runInUIThread(IProgressMonitor monitor);

	@Override
	protected IStatus run(final IProgressMonitor monitor) {
		if (display.isDisposed()) {
			return Status.CANCEL_STATUS;
		}
		final IStatus[] result = { Status.CANCEL_STATUS };
		display.syncExec(new Runnable() {
			public void run() {
				result[0] = runInUIThread(monitor);
			}
		});
		return result[0];
	}
}
