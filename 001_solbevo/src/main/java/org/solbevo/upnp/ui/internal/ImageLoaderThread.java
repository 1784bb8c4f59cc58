/*
 * Loads an image from the owner's URL on a low-priority daemon thread, then hands it to the owner
 * on the UI thread through a UIJob. The owner may call giveUp; if the flag is set when loading
 * ends, the image is disposed and nothing is delivered.
 */
package org.solbevo.upnp.ui.internal;

import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.solbevo.upnp.ui.IImageOwner;
import org.solbevo.upnp.ui.UIJob;
import org.solbevo.upnp.ui.UIUtil;

public class ImageLoaderThread extends Thread {

	private class AddImageToUI extends UIJob {

		private final IImageOwner owner;
		private final Image image;

		public AddImageToUI(IImageOwner owner, final Image image) {
			super(owner.getDisplay(), "Add album art image to UI");
			this.image = image;
			this.owner = owner;
		}

		@Override
		public IStatus runInUIThread(IProgressMonitor monitor) {
			// A null image means no descriptor or image could be built, so the owner gets a
			// failure notice and the job ends as cancelled.
			if(image==null) {
				owner.notifyLoadingFailed();
				return Status.CANCEL_STATUS;
			}
			
			owner.setLoadedImage(image);
			return Status.OK_STATUS;
		}

	}


	/**
	 * Written by giveUp on another thread and read by run, hence volatile; it is checked once,
	 * after loading, so the load itself still runs to its end.
	 */
	private volatile boolean cancel = false;
	private final IImageOwner owner;
	private final URL url;

	public ImageLoaderThread(IImageOwner owner) {
		super("Load image from " + owner.getImageURL()); //$NON-NLS-1$
		this.setPriority(Thread.MIN_PRIORITY); // == not very important
		this.setDaemon(true);
		this.owner = owner;
		// The URL is read once here, so this load always uses the owner's URL as it was at
		// construction.
		this.url = owner.getImageURL();
	}

	@Override
	public void run() {
		try {
			final ImageDescriptor descriptor = UIUtil.imageDescriptorFromURL(url);
			Image image = null;
			if (descriptor != null) {
				image = descriptor.createImage(false);
			}

			if (this.cancel) {
				// if cancel: dispose immediately, there will be no new job
				// created to the UI thread for image delivery, because the
				// owner asked for termination
				if (image != null) {
					image.dispose();
				}
				return; // give up
			}

			final AddImageToUI jobAdd = new AddImageToUI(owner, image);
			jobAdd.schedule();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void giveUp() {
		this.cancel = true;
	}

}
