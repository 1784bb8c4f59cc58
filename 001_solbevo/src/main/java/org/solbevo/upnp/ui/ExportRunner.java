/*
 * Runs an export of the exporter's list selection and settings, reporting progress through the
 * monitor adapter, then closes the progress dialog once the export returns.
 */
package org.solbevo.upnp.ui;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Display;

class ExportRunner implements Runnable
{
	final ExportDialog.Exporter exporter;

	private final UIThreadProgressMonitorAdapter monitorAdapter;
	private final Display display;
	private final ProgressMonitorDialog dialog;

	ExportRunner(ExportDialog.Exporter exporter, UIThreadProgressMonitorAdapter monitorAdapter,
			Display display, ProgressMonitorDialog dialog)
	{
		this.exporter = exporter;
		this.monitorAdapter = monitorAdapter;
		this.display = display;
		this.dialog = dialog;
	}

	@Override
	public void run()
	{
		ExportUtil.export(exporter.listSelection, exporter.settings, monitorAdapter);
		// Closing is queued through asyncExec because SWT widgets may only be touched on the
		// display's UI thread.
		display.asyncExec(new Runnable()
		{
			@Override
			public void run()
			{
				dialog.close();
			}
		});
	}
}
