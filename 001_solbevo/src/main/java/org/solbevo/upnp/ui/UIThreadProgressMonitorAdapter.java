/*
 * Lets a worker thread report progress to an IProgressMonitor that must be used on the SWT UI
 * thread. Each progress call is packed into an AdapterRunnable holding a method index and its
 * arguments, then queued with Display.asyncExec, so the wrapped monitor receives the calls later
 * on the UI thread in the order they were queued. Once the display is disposed these calls are
 * dropped. Cancellation is read straight from the wrapped monitor rather than through the queue.
 */
package org.solbevo.upnp.ui;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;

/**
 * Forwards the calls of this monitor asynchronously to a monitor in the UI thread.
 */
class UIThreadProgressMonitorAdapter implements IProgressMonitor {
  private final Display control;
  private final IProgressMonitor monitor;

  private class AdapterRunnable implements Runnable {
    static final int BEGIN_TASK = 0;
    static final int DONE = 1;
    static final int INTERNAL_WORKED = 2;
    static final int SET_TASK_NAME = 4;
    static final int SUB_TASK = 5;
    static final int WORKED = 6;
    static final int CANCELED = 7;

    /**
     * Arguments not used by a given method keep the placeholders null, -1 or -1.0.
     */
    private final int methodIndex;
    private final String valueString;
    private final int valueInt;
    private final double valueDouble;

    public AdapterRunnable(int methodIndex) {
      this(methodIndex, -1.0d);
    }

    public AdapterRunnable(int methodIndex, double value) {
      this(methodIndex, null, -1, value);
    }
    
    public AdapterRunnable(int methodIndex, String value) {
      this(methodIndex, value, -1, -1.0d);
    }

    public AdapterRunnable(int methodIndex, String value, int valueInt) {
      this(methodIndex, value, valueInt, -1.0d);
    }

    public AdapterRunnable(int methodIndex, String value, int valueInt, double valueDouble) {
      this.methodIndex = methodIndex;
      this.valueString = value;
      this.valueInt = valueInt;
      this.valueDouble = valueDouble;
    }

    /**
     * Dispatches on the stored index to the matching call on the outer wrapped monitor, passing
     * only the argument that method takes.
     */
    @Override
    public void run() {
      // List of IProgressMonitor methods: beginTask done internalWorked isCanceled setCanceled setTaskName subTask worked
      switch (methodIndex) {
        case BEGIN_TASK:
          monitor.beginTask(valueString, valueInt);
          break;

        case DONE:
          monitor.done();
          break;

        case INTERNAL_WORKED:
          monitor.internalWorked(valueDouble);
          break;

        case SET_TASK_NAME:
          monitor.setTaskName(valueString);
          break;

        case SUB_TASK:
          monitor.subTask(valueString);
          break;

        case WORKED:
          monitor.worked(valueInt);
          break;
          
        // Reads the outer flag when the runnable executes, so it forwards the latest setCanceled
        // value, not necessarily the one from the call that queued it.
        case CANCELED:
          monitor.setCanceled(isCanceled);
          break;

        default:
          // Reached only if an index other than the constants above is passed.
          System.err.println("Unknown method index");
          break;
      }
    }
  }

  /**
   * Written by setCanceled on the caller's thread and read by queued runnables on the UI thread.
   */
  private boolean isCanceled = false;

  public UIThreadProgressMonitorAdapter(Display control, IProgressMonitor monitor) {
    this.control = control;
    this.monitor = monitor;
  }

  @Override
  public void beginTask(String name, int totalWork) {
    // After disposal nothing is queued, so the call is simply dropped.
    if (control.isDisposed()) {
      return;
    }

    control.asyncExec(new AdapterRunnable(AdapterRunnable.BEGIN_TASK, name, totalWork));
  }

  @Override
  public void done() {
    if (control.isDisposed()) {
      return;
    }
    
    control.asyncExec(new AdapterRunnable(AdapterRunnable.DONE));
  }

  @Override
  public void internalWorked(double work) {
    if (control.isDisposed()) {
      return;
    }
    
    control.asyncExec(new AdapterRunnable(AdapterRunnable.INTERNAL_WORKED, work));
  }

  @Override
  public boolean isCanceled() {
    // Not queued: runs on the caller's thread and asks the wrapped monitor directly, so it does
    // not reflect a setCanceled still waiting in the queue.
    return monitor.isCanceled();
  }

  @Override
  public void setCanceled(boolean value) {
    // Stored before the disposed check, so the value is kept even when nothing can be forwarded.
    this.isCanceled = value;

    if (control.isDisposed()) {
      return;
    }
    
    control.asyncExec(new AdapterRunnable(AdapterRunnable.CANCELED));
  }

  @Override
  public void setTaskName(String name) {
    if (control.isDisposed()) {
      return;
    }
    
    control.asyncExec(new AdapterRunnable(AdapterRunnable.SET_TASK_NAME, name));
  }

  @Override
  public void subTask(String name) {
    if (control.isDisposed()) {
      return;
    }
    
    control.asyncExec(new AdapterRunnable(AdapterRunnable.SUB_TASK, name));
  }

  @Override
  public void worked(int work) {
    if (control.isDisposed()) {
      return;
    }
    
    // The three-argument constructor with a null name is used so the amount lands in valueInt,
    // which the WORKED case reads.
    control.asyncExec(new AdapterRunnable(AdapterRunnable.WORKED, null, work));
  }
}
