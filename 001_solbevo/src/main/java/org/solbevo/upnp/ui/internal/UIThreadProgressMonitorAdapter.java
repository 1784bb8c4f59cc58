/*
 * Forwards IProgressMonitor calls made on any thread to a monitor that must be driven on the SWT
 * UI thread. Each call is packed into an AdapterRunnable holding a method index plus its arguments
 * and queued with Display.asyncExec, so the caller never waits and the UI monitor receives the
 * calls in the order they were queued. Once the display is disposed, calls are dropped without
 * effect. Reading the cancel state goes straight to the UI monitor, while setting it is stored in
 * a field and forwarded later.
 */
package org.solbevo.upnp.ui.internal;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;

public final class UIThreadProgressMonitorAdapter implements IProgressMonitor {

	private final Display display;
	private final IProgressMonitor uiMonitor;
	
	/**
	 * One queued call to the UI monitor; run switches on methodIndex and passes only the fields
	 * that method uses, leaving the unused ones at -1 or null.
	 */
	private class AdapterRunnable implements Runnable {
		
		final static int BEGIN_TASK = 0;
		final static int DONE = 1;
		final static int INTERNAL_WORKED = 2;
		final static int SET_TASK_NAME = 4;
		final static int SUB_TASK = 5;
		final static int WORKED = 6;
		final static int CANCELED = 7;
		
		private final int methodIndex;
		private final String valueString;
		private final int valueInt;
		private final double valueDouble;
		
		public AdapterRunnable(int methodIndex) {
			this(methodIndex, -1d);
		}
		
		public AdapterRunnable(int methodIndex, double valueDouble) {
			this(methodIndex, null, -1, valueDouble);
		}
		
		public AdapterRunnable(int methodIndex, String valueString) {
			this(methodIndex, valueString, -1, -1d);
		}

		public AdapterRunnable(int methodIndex, String valueString, int valueInt) {
			this(methodIndex, valueString, valueInt, -1d);
		}
		
		public AdapterRunnable(int methodIndex, String valueString, int valueInt, double valueDouble) {
			this.methodIndex = methodIndex;
			this.valueString = valueString;
			this.valueInt = valueInt;
			this.valueDouble = valueDouble;
		}

		@Override
		public void run() {
			switch (methodIndex) {
			case AdapterRunnable.BEGIN_TASK:
				uiMonitor.beginTask(valueString, valueInt);
				break;
			case AdapterRunnable.DONE:
				uiMonitor.done();
				break;
			case AdapterRunnable.INTERNAL_WORKED:
				uiMonitor.internalWorked(valueDouble);
				break;
			case AdapterRunnable.SET_TASK_NAME:
				uiMonitor.setTaskName(valueString);
				break;
			case AdapterRunnable.SUB_TASK:
				uiMonitor.subTask(valueString);
				break;
			case AdapterRunnable.WORKED:
				uiMonitor.worked(valueInt);
				break;
			case AdapterRunnable.CANCELED:
				// Reads the outer field when the runnable runs on the UI thread, not when it was
				// queued, so two quick setCanceled calls both forward the latest value.
				uiMonitor.setCanceled(isCanceled);
				break;
			default:
				// Reached only if a runnable is built with an index other than the constants
				// above.
				System.err.println("Unknown method index");
			}
		}
		
	}
	
	public UIThreadProgressMonitorAdapter(final Display display, final IProgressMonitor uiMonitor) {
		this.display = display;
		this.uiMonitor = uiMonitor;
	}
	
	public void beginTask(String taskName, int totalWork) {
		if (this.display.isDisposed()) {
			return;
		}
		asyncExecUnlessDisposed(new AdapterRunnable(AdapterRunnable.BEGIN_TASK, taskName, totalWork));
	}

	public void done() {
		if (this.display.isDisposed()) {
			return;
		}
		asyncExecUnlessDisposed(new AdapterRunnable(AdapterRunnable.DONE));
	}

	/** The display may be disposed between the check and asyncExec; that call is then dropped too. */
	private void asyncExecUnlessDisposed(final AdapterRunnable runnable) {
		try {
			this.display.asyncExec(runnable);
		} catch (SWTException e) {
			// An SWTException caused by the display being disposed is swallowed; any other
			// SWTException from asyncExec is rethrown to the caller.
			if (!this.display.isDisposed()) {
				throw e;
			}
		}
	}
	
	public void internalWorked(double amount) {
		if (this.display.isDisposed()) {
			return;
		}
		this.display.asyncExec(new AdapterRunnable(AdapterRunnable.INTERNAL_WORKED, amount));
	}

	/**
	 * Last value passed to setCanceled; only the CANCELED runnable reads it.
	 */
	private boolean isCanceled = false;
	
	/**
	 * Answers from the UI monitor directly, not from the isCanceled field.
	 */
	public boolean isCanceled() {
		return this.uiMonitor.isCanceled();
	}

	public void setCanceled(boolean canceled) {
		isCanceled = canceled;
		if (this.display.isDisposed()) {
			return;
		}
		this.display.asyncExec(new AdapterRunnable(AdapterRunnable.CANCELED));
	}

	public void setTaskName(String name) {
		if (this.display.isDisposed()) {
			return;
		}
		this.display.asyncExec(new AdapterRunnable(AdapterRunnable.SET_TASK_NAME, name));
	}

	public void subTask(String name) {
		if (this.display.isDisposed()) {
			return;
		}
		this.display.asyncExec(new AdapterRunnable(AdapterRunnable.SUB_TASK, name));
	}

	public void worked(int work) {
		if (this.display.isDisposed()) {
			return;
		}
		// The int slot carries the work amount; the string slot is unused.
		this.display.asyncExec(new AdapterRunnable(AdapterRunnable.WORKED, null, work));
	}

}
