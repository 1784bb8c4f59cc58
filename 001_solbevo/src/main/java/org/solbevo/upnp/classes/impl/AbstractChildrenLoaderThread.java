package org.solbevo.upnp.classes.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.solbevo.upnp.classes.IChildLoadingListener;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.misc.IContentSource;

/**
 * A {@link Thread} to do the work done by this content plug-in: load all children from a parent.
 * The {@link #run()} method gets final and calls several abstract methods.
 * 
 */
public abstract class AbstractChildrenLoaderThread<CONTAINER extends ILazyLoadingContainer, EXECUTION_RESULT>
    extends Thread {

  protected static final Logger LOG = Logger.getLogger(AbstractChildrenLoaderThread.class.getName());

  private final CONTAINER owner;
  private final IContentSource command;
  private volatile boolean stop = false;

  // notifier for child load progress
  private final List<IChildLoadingListener> listListener =
      new ArrayList<IChildLoadingListener>();

  public AbstractChildrenLoaderThread(final CONTAINER owner,
      final IContentSource command) {
    // The owner must not be null; its title is read here to name the thread.
    super("Children loader for " + owner.getTitle());

    // A daemon thread does not keep the JVM running at exit, and minimum priority keeps loading
    // behind other work.
    setDaemon(true);
    setPriority(Thread.MIN_PRIORITY);

    this.owner = owner;
    this.command = command;
  }

  public void addChildLoadingListener(final IChildLoadingListener notifier) {

    if (notifier == null) {
      return;
    }

    synchronized (listListener) {
      listListener.add(notifier);

      // The start notification may already have gone out to the registered listeners, so a
      // listener that joins a running loader is told about the start at once.
      if (isAlive()) {
        notifier.loadingStarted(owner);
      }
    }

  }

  protected boolean shouldStop() {
    return stop;
  }

  /**
   * 
   * @param owner the containers which children to load
   * @return the result of the execution
   */
  protected abstract EXECUTION_RESULT execute(final IContentSource source,
      final CONTAINER owner) throws Exception;

  @Override
  public final void run() {
    // Order: start, execute, end, then postProcess. When execute throws, listeners get the problem
    // and then the end, and postProcess is skipped.
    informNotifierAboutStart();

    EXECUTION_RESULT result = null;
    try {
      result = execute(command, owner);
    } catch (final Exception ex) {
      LOG.log(Level.SEVERE, "Stop loading container content from cache, because problem:", ex);

      informNotifierAboutProblem(ex);
      informNotifierAboutEnd();
      return;
    }

    // Listeners and the owner see the end before postProcess runs, so they must not rely on its
    // work.
    informNotifierAboutEnd();

    postProcess(command, owner, result);
  }

  protected abstract void postProcess(final IContentSource command, final CONTAINER owner,
      EXECUTION_RESULT result);

  protected void informNotifierAboutProblem(final Exception ex) {
    // first mark parent, so it never counts as resolved with a partial child list
    owner.notifyLoadingProblem(ex);

    synchronized (listListener) {
      for (int i = 0; i < listListener.size(); i++) {
        listListener.get(i).notifyLoadingProblem(ex);
      }
    }

  }

  private void informNotifierAboutStart() {

    // first mark parent to make sure listener can iterate right away
    owner.loadingStarted();

    synchronized (listListener) {
      for (int i = 0; i < listListener.size(); i++) {
        listListener.get(i).loadingStarted(owner);
      }
    }

  }

  private void informNotifierAboutEnd() {
    // first mark parent to make sure listener can iterate right away
    owner.loadingFinished();
    synchronized (listListener) {
      for (int i = 0; i < listListener.size(); i++) {
        listListener.get(i).loadingFinished(owner);
      }
    }
  }

  /**
   * For every loaded child the owner is updated first, then the listeners, so listeners find the
   * item already in the owner.
   */
  protected void informNotifier(final IUPnPObject item, final int loadingIndex) {

    owner.notifyChildItemLoaded(item, loadingIndex);

    synchronized (listListener) {

      for (int i = 0; i < listListener.size(); i++) {
        listListener.get(i).notifyChildItemLoaded(owner, item, loadingIndex);
      }
    }
  }

  /**
   * Mark this {@link Thread} to stop; implementations check {@link #shouldStop()}. Note, that
   * actual stopping may take some time.
   */
  public void giveUp() {
    // This only sets a flag. execute() must poll shouldStop() for loading to actually stop.
    stop = true;
  }

}
