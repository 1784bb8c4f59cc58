/*
 * Opens a zoomed view of an album cover when the pointer rests over the cover label for 1.5
 * seconds. Entering the label starts a Trigger daemon thread that waits on its own lock. Leaving
 * or disposing the label calls giveUp, which wakes the thread so it returns without acting. If the
 * wait runs out, the thread posts work to the UI thread, which opens a ZoomCoverWindow centred on
 * the label. The tracker owns the full-resolution image passed to setCompleteImage and disposes it
 * when it is replaced or when the label goes away.
 */
package org.solbevo.upnp.ui.internal;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/** Shows a larger version of the album cover image after the
 * mouse pointer remained a certain time over the image.
 *
 */
public class CoverZoomTriggerTracker extends MouseTrackAdapter implements
    MouseMoveListener, MouseTrackListener {

  private static final Logger LOG = Logger.getLogger(CoverZoomTriggerTracker.class.getName());

  /** Thread observing the mouse pointer to give it some time until
   * the shown window is opened.
   *
   */
  private class Trigger extends Thread {

    private final Object lockTrigger = new Object();

    private boolean stop = false;

    Trigger() {
      super("Observer to trigger cover zoom window");
      setDaemon(true);
      setPriority(NORM_PRIORITY);
    }

    @Override
    public void run() {
      try {
        synchronized (this.lockTrigger) {
          // Waits up to 1500 ms. giveUp's notifyAll ends the wait early, and the stop flag then
          // makes the thread return without zooming. An interruption lands in the catch below and
          // is only logged.
          this.lockTrigger.wait(1500);
          if (this.stop) {
            return;
          }
        }

        // Widgets may only be touched on the UI thread, so the window is built asynchronously
        // through the display.
        CoverZoomTriggerTracker.this.parentShell.getDisplay().asyncExec(new Runnable() {
          public void run() {
            // Rechecks the image on the UI thread, because it may have been replaced or disposed
            // during the wait.
            if (CoverZoomTriggerTracker.this.image != null &&
                !CoverZoomTriggerTracker.this.image.isDisposed()) {
              // Converts the label's parent-relative location to screen coordinates and adds half
              // of minImageSize. For example, a label at (20, 30) in a parent whose screen origin
              // is (100, 200), with a 64 x 64 size, gives a centre of (152, 262).
              final Point center = CoverZoomTriggerTracker.this.labelAlbumPicture.getParent().toDisplay(
                  CoverZoomTriggerTracker.this.labelAlbumPicture.getLocation());
              center.x += CoverZoomTriggerTracker.this.minImageSize.x / 2;
              center.y += CoverZoomTriggerTracker.this.minImageSize.y / 2;
              final ZoomCoverWindow window = new ZoomCoverWindow(
                  CoverZoomTriggerTracker.this.parentShell, CoverZoomTriggerTracker.this.image,
                  center, CoverZoomTriggerTracker.this.minImageSize);
              window.open();
            }
          }
        });
      }catch (final Exception e) {
        LOG.log(Level.WARNING, "Problem zooming cover image", e);
      }
    }

    void giveUp() {
      this.stop = true;
      synchronized (this.lockTrigger) {
        this.lockTrigger.notifyAll();
      }
    }

  }

  private Image image = null;

  private Trigger trigger = null;

  private final Point minImageSize;

  private final Label labelAlbumPicture;

  private final Object lock = new Object();

  private final Shell parentShell;

  /** Sets up tracking on the given album picture label.
   *
   */
  public CoverZoomTriggerTracker(final Label labelAlbumPicture, final Point minImageSize) {
    this.minImageSize = minImageSize;
    this.parentShell = labelAlbumPicture.getShell();
    this.labelAlbumPicture = labelAlbumPicture;
    this.labelAlbumPicture.addMouseMoveListener(this);
    this.labelAlbumPicture.addMouseTrackListener(this);
    this.labelAlbumPicture.addDisposeListener(new DisposeListener() {
      public void widgetDisposed(final DisposeEvent e){
        dispose();
      }
    });
  }

  /** Pointer enter.
   */
  public void mouseEnter(final MouseEvent e) {
    // Only images larger than minImageSize in both dimensions are zoomed; with a minimum of 64 x
    // 64, for example, a 64 x 200 image is skipped.
    if (this.image == null || this.image.getBounds().width <= this.minImageSize.x ||
        this.image.getBounds().height <= this.minImageSize.y) {
      return;
    }
    // Any pending trigger is cancelled before a new one starts, so at most one wait is active per
    // tracker. The lock keeps enter and exit from racing on the trigger field.
    synchronized (this.lock) {
      if (this.trigger != null) {
        this.trigger.giveUp();
      }
      this.trigger = new Trigger();
      this.trigger.start();
    }
  }

  /** Pointer exit.
   */
  public void mouseExit(final MouseEvent e) {
    synchronized (this.lock) {
      if (this.trigger != null) {
        this.trigger.giveUp();
        this.trigger = null;
      }
    }
  }

  public void mouseMove(final MouseEvent e) {
  }

  /** A new image in its full resolution has been set.
   */
  public void setCompleteImage(final Image image) {
    // The tracker takes ownership of each image it is given and disposes the previous one, so
    // callers must not dispose or reuse it afterwards.
    if (this.image != null) {
      this.image.dispose();
    }
    this.image = image;
  }

  /**
   * Called when the label is disposed: cancels any pending wait and frees the current image.
   */
  protected void dispose() {
    if (this.trigger != null) {
      this.trigger.giveUp();
      this.trigger = null;
    }
    if (this.image != null) {
      this.image.dispose();
    }
    this.image = null;
  }

}
