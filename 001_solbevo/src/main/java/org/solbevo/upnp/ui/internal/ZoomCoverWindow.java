/*
 * Shows an image in an always-on-top modal window that grows from a start size to the image's own
 * size around a given center point, then closes on a click or a mouse move. After open, a daemon
 * Animator thread posts a ZoomTask to the UI thread every 10 ms, each resizing and re-centering
 * the shell, so the shell must exist before the animator is created. The image is first scaled
 * down to fit the parent's monitor, and a copy made by that scaling is disposed together with the
 * label.
 */
package org.solbevo.upnp.ui.internal;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.solbevo.upnp.ui.UIUtil;

public class ZoomCoverWindow extends Window {

	private final Image image;
	private final Point startSize;
	private final Point center;
	/**
	 * True only when scaling produced a new Image, so the caller's image is never disposed here.
	 */
	private final boolean disposeScaledImage;
	
	private class ZoomTask implements Runnable {

		private final int width;
		private final int height;
		
		ZoomTask(int width, int height) {
			this.width = width;
			this.height = height;
		}
		
		public void run() {
			Shell shell = ZoomCoverWindow.this.getShell();
			if (shell == null) return;
			if (!shell.isDisposed() && shell.isVisible()) {
				// Only the right and bottom edges are pulled back inside the monitor's client
				// area; for example center x 900, width 400 and a client area from 0 with width
				// 1000 give x 700, whose right edge 1100 is too far, so x becomes 599.
				Rectangle dim = shell.getMonitor().getClientArea();
				int x = center.x - width / 2;
				if (x + width > dim.width + dim.x) {
					x = dim.width + dim.x - width - 1;
				}
				int y = center.y - height / 2;
				if (y + height > dim.height + dim.y) {
					y = dim.height + dim.y - height - 1;
				}
				shell.setLocation(x, y);
				shell.setSize(width, height);
			}
		}
		
	}
	
	private class Animator extends Thread {

		private final Display display;
		
		public Animator() {
			super("Cover zoom animator");
			setDaemon(true);
			setPriority(Thread.MAX_PRIORITY);
			display = getShell().getDisplay();
		}
		
		public void run() {
			int destWidth = image.getBounds().width;
			int destHeight = image.getBounds().height;

			// Steps follow the width: width 355 from start 100 gives 26 steps ending at 350, then
			// a final ZoomTask sets 355; the height grows by the same 10 pixels per step.
			int noOfLoops = (destWidth - startSize.x) / 10 + 1;
			int currentWidth = 0;
			int currentHeight = 0;
			
			for (int i = 0; i < noOfLoops; i++) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				currentWidth = startSize.x + i * 10;
				currentHeight = startSize.y + i * 10;
				display.asyncExec(new ZoomTask(currentWidth, currentHeight));
			}
			
			// Sets the exact size when the last step differs from it.
			if (currentWidth != destWidth || currentHeight != destHeight) {
				display.asyncExec(new ZoomTask(destWidth, destHeight));
			}
			
		}
		
	}
	
	private class MouseTracker extends MouseAdapter implements MouseMoveListener {

		/**
		 * First pointer position seen; it is never updated, so the window closes once the pointer
		 * is 20 pixels or more from where it was first seen.
		 */
		private java.awt.Point lastPosition = null;

		public void mouseDown(MouseEvent e) {
			ZoomCoverWindow.this.close();
		}

		public void mouseMove(MouseEvent e) {
			if (lastPosition == null) {
				lastPosition = new java.awt.Point(e.x, e.y);
			} else {
				double distance = lastPosition.distance(e.x, e.y);
				if (distance < 20) return;
				ZoomCoverWindow.this.getShell().getDisplay().asyncExec(new Runnable() {
					public void run() {				
						ZoomCoverWindow.this.close();
					}
				});
			}
		}

	}
	
    public ZoomCoverWindow(Shell parentShell, Image image, Point center, Point startSize) {
        super(parentShell);
        
        setBlockOnOpen(false);
        setShellStyle(SWT.ON_TOP | SWT.APPLICATION_MODAL);

        Rectangle dim = parentShell.getMonitor().getClientArea();
        this.image = UIUtil.createScaledDownImageIfNeccessary(image, dim.width, dim.height, false);
        disposeScaledImage = this.image != image;
        this.startSize = startSize;
        this.center = center;
    }
    
	protected Point getInitialSize() {
		return this.startSize;
	}
	
	protected Point getInitialLocation(Point initialSize) {
		// The center point serves as the top-left corner until the first ZoomTask re-centers the
		// shell.
		return this.center;
	}
	
	public int open() {
		int ret = super.open();

		Animator thread = new Animator();
		thread.start();
		
		return ret;
	}
	
    protected Control createContents(Composite parent) {
    	Label label = new Label(parent, SWT.CENTER);
    	label.setImage(this.image);
    	MouseTracker tracker = new MouseTracker();
    	label.addMouseMoveListener(tracker);
    	label.addMouseListener(tracker);
        label.addDisposeListener(new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent e) {
			    if (ZoomCoverWindow.this.disposeScaledImage)
			    	ZoomCoverWindow.this.image.dispose();
			}
		});
        return label;
    }
    
}
