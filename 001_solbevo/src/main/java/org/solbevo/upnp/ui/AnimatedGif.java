package org.solbevo.upnp.ui;

import java.io.InputStream;
import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Composite;

/**
 * Label showing the frames of an animated GIF one after another, each for its own delay. Frames
 * are shown as the image loader delivers them (whole images).
 */
public class AnimatedGif extends CLabel {

	private Image[] frames = new Image[0];
	private int[] delays;
	private int current = 0;

	private final Runnable animator = new Runnable() {
		public void run() {
			if (isDisposed() || frames.length == 0) {
				return;
			}
			current = (current + 1) % frames.length;
			setImage(frames[current]);
			getDisplay().timerExec(delays[current], this);
		}
	};

	public AnimatedGif(Composite parent, int style) {
		super(parent, style);
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				disposeFrames();
			}
		});
	}

	/**
	 * Loads the GIF and starts the animation; a null URL or an unreadable GIF leaves the label empty.
	 */
	public void setGifImage(URL url) {
		setImage(null);
		disposeFrames();
		if (url == null) {
			return;
		}
		ImageData[] data;
		try (InputStream in = url.openStream()) {
			data = new ImageLoader().load(in);
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		frames = new Image[data.length];
		delays = new int[data.length];
		for (int i = 0; i < data.length; i++) {
			frames[i] = new Image(getDisplay(), data[i]);
			// GIF delays are in hundredths of a second, but the GTK loader hands them over in
			// milliseconds; a frame without delay stays 100 ms
			int delay = "gtk".equals(SWT.getPlatform()) ? data[i].delayTime : data[i].delayTime * 10; //$NON-NLS-1$
			delays[i] = delay > 0 ? delay : 100;
		}
		current = 0;
		setImage(frames[0]);
		if (frames.length > 1) {
			getDisplay().timerExec(delays[0], animator);
		}
	}

	private void disposeFrames() {
		getDisplay().timerExec(-1, animator);
		for (Image frame : frames) {
			frame.dispose();
		}
		frames = new Image[0];
	}
}
