/*
 * Builds the main SWT panel: a header row above a sash, with the media-server pane on the left
 * and, on the right, the renderer, its metadata panel and the connector. It also keeps that panel
 * in step with UPnP and Bonjour discovery. Each discovery callback creates a PreparedUIJob and
 * starts a daemon thread that calls prepare() off the display thread, then hands the job to
 * Display.asyncExec so the widget changes happen on the display thread. listUIAdapters holds one
 * DeviceUIAdapter per shown device and serves as the lock for lookups, adds and removes.
 * createControl must run before any callback, because the callbacks read panelRoot's display, and
 * dispose saves the sash weights, unsubscribes and disposes the controllers.
 */
package org.solbevo.upnp.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sbbi.upnp.devices.UPNPRootDevice;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.solbevo.bonjour.BonjourDevice;
import org.solbevo.bonjour.BonjourDiscoveryManager;
import org.solbevo.bonjour.IBonjourDeviceListener;
import org.solbevo.common.ICommonDevice;
import org.solbevo.upnp.UPNPDeviceListener;
import org.solbevo.upnp.UPnPDiscoveryManager;
import org.solbevo.upnp.ui.connector.UIMediaConnectorController;
import org.solbevo.upnp.ui.renderer.MediaRendererController;
import org.solbevo.upnp.ui.server.MediaServerController;

public class UI implements UPNPDeviceListener, IBonjourDeviceListener {

	static final Logger LOG = Logger.getLogger(UI.class.getName());

	/** UI fields */
	private Composite panelRoot;

	/**
	 * A two-phase job: prepare() runs on a starter thread, then run() runs later on the Display
	 * given to the constructor.
	 */
	static abstract class PreparedUIJob implements Runnable {
		private final Display display;

		PreparedUIJob(final Display display) {
			this.display = display;
		}

		abstract void prepare();

		Display getDisplay() {
			return display;
		}
	}

	/**
	 * Daemon at minimum priority, so a pending job never keeps the JVM alive; asyncExec returns
	 * without waiting, so the thread ends right after queuing the job.
	 */
	private static class UIJobStarterThread extends Thread {

		private final PreparedUIJob job;

		public UIJobStarterThread(PreparedUIJob job) {
			super("UIJob starter");
			setDaemon(true);
			setPriority(Thread.MIN_PRIORITY);
			this.job = job;
		}

		@Override
		public void run() {
			job.prepare();
			job.getDisplay().asyncExec(job);
		}

	}

	/**
	 * The adapter is looked up when the job is prepared, and again when it runs if none was found
	 * then. If none is found either time, the job does nothing.
	 */
	private class RemoveDeviceFromUI extends PreparedUIJob {

		private final ICommonDevice device;

		private DeviceUIAdapter deviceUI = null;

		public RemoveDeviceFromUI(Display display, ICommonDevice device) {
			super(display);
			this.device = device;
		}

		@Override
		public void prepare() {
			deviceUI = findUI(device);
		}

		@Override
		public void run() {
			// A second lookup on the display thread can find an adapter that an add job put in the
			// list after this job's prepare() had already run.
			if (deviceUI == null) {
				deviceUI = findUI(device);
			}
			if (deviceUI == null) {
				return;
			}

			// Holding the list lock for the whole removal lets a concurrent findUI see the device
			// either fully shown or fully gone.
			synchronized (listUIAdapters) {
				if (headerUI != null) {
					headerUI.removeDevice(deviceUI);
				}

				if (serverUI != null) {
					serverUI.removeDeviceFromMediaServerArea(deviceUI);
				}

				if (rendererUI != null) {
					rendererUI.removeDeviceFromMediaRendererArea(deviceUI);
				}

				if (panelRoot != null) {
					panelRoot.layout();
				}

				// Removing the adapter last means that afterwards findUI returns null for this
				// device, so later disable or enable jobs for it do nothing.
				listUIAdapters.remove(deviceUI);
			}
		}
	}

	private class AddDeviceToUI extends PreparedUIJob {

		private final ICommonDevice device;

		private DeviceUIAdapter deviceUI = null;

		public AddDeviceToUI(Display display, ICommonDevice device) {
			super(display);
			this.device = device;
		}

		@Override
		public void prepare() {
			// Builds the adapter on the starter thread, so whatever work its constructor does
			// stays off the display thread.
			deviceUI = new DeviceUIAdapter(device);
		}

		@Override
		public void run() {
			if (deviceUI == null) {
				return;
			}

			synchronized (listUIAdapters) {
				// The duplicate check runs here, under the lock, rather than in prepare(). If two
				// add events arrive for equal devices, both build adapters, but only the first job
				// to run adds its adapter and the second returns.
				DeviceUIAdapter adapter = findUI(device);
				if (adapter != null) {
					// device is already shown
					return;
				}

				if (headerUI != null) {
					headerUI.addDevice(deviceUI);
				}

				if (serverUI != null) {
					serverUI.addDeviceToMediaServerArea(deviceUI);
				}

				if (rendererUI != null) {
					rendererUI.addDeviceToMediaRendererArea(deviceUI);
				}

				if (panelRoot != null) {
					panelRoot.layout();
				}

				listUIAdapters.add(deviceUI);
			}
		}
	}

	private class DisableDeviceInUI extends PreparedUIJob {

		private final UPNPRootDevice device;
		private DeviceUIAdapter deviceUI;

		public DisableDeviceInUI(Display display, UPNPRootDevice device) {
			super(display);
			this.device = device;
		}

		@Override
		public void prepare() {
			deviceUI = findUI(device);
		}

		@Override
		public void run() {

			// The adapter is looked up only in prepare(), so a device whose add job has not yet
			// run is skipped. A null panelRoot means dispose has run, so jobs arriving after that
			// do nothing.
			if (deviceUI == null || panelRoot == null) {
				return;
			}
			headerUI.disableDevice(deviceUI);
			serverUI.disableDevice(deviceUI);
			rendererUI.disableDevice(deviceUI);
			panelRoot.layout();
		}

	}

	/**
	 * Mirror of DisableDeviceInUI, queued when a device's expiration is cancelled.
	 */
	private class EnableDeviceInUI extends PreparedUIJob {

		private final UPNPRootDevice device;
		private DeviceUIAdapter deviceUI;

		public EnableDeviceInUI(Display display, UPNPRootDevice device) {
			super(display);
			this.device = device;
		}

		@Override
		public void prepare() {
			deviceUI = findUI(device);
		}

		@Override
		public void run() {

			if (deviceUI == null || panelRoot == null) {
				return;
			}

			headerUI.enableDevice(deviceUI);
			serverUI.enableDevice(deviceUI);
			rendererUI.enableDevice(deviceUI);

			panelRoot.layout();
		}

	}

	private SashForm sashContainer = null;
	private UIHeader headerUI;
	private MediaServerController serverUI;
	private Control serverControl;
	private Composite panelSashRight;
	private MediaRendererController rendererUI;
	private UIMediaConnectorController connectorUI;
	/**
	 * Adapters in the order they were added; the list itself is the monitor that every access
	 * synchronizes on.
	 */
	private final List<DeviceUIAdapter> listUIAdapters = new ArrayList<DeviceUIAdapter>();

	private final IPreferenceStore preferences;

	public UI(IPreferenceStore preferences) throws Exception {
		this.preferences = preferences;
	}

	/**
	 * Linear scan using equals that returns the first match or null. The lock is reentrant, so the
	 * add and remove jobs can call this while already holding it.
	 */
	private DeviceUIAdapter findUI(ICommonDevice device) {
		synchronized (listUIAdapters) {
			for (int i = 0; i < listUIAdapters.size(); i++) {
				if (listUIAdapters.get(i).getDevice().equals(device)) {
					return listUIAdapters.get(i);
				}
			}

			// no device found
			return null;
		}
	}

	/**
	 * Order matters here: connectorUI is created before the server and renderer controllers that
	 * receive it, and the discovery listeners are subscribed last, so no callback runs before
	 * panelRoot and the controllers exist.
	 */
	public Control createControl(Composite parent) {
		panelRoot = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		// Three columns, but the header and the sash each span all three, so each takes a full
		// row.
		gridLayout.numColumns = 3;
		gridLayout.horizontalSpacing = 0;
		gridLayout.makeColumnsEqualWidth = false;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.verticalSpacing = 0;
		// horizontalSpacing is assigned twice; the later value, 7, is the one in effect.
		gridLayout.horizontalSpacing = 7;
		gridLayout.marginTop = 3;
		gridLayout.marginBottom = 2;
		gridLayout.marginLeft = 3;
		gridLayout.marginRight = 3;
		panelRoot.setLayout(gridLayout);

		panelRoot.setBackground(UIUtil.linkColor(panelRoot, "colorAppBG"));

		connectorUI = new UIMediaConnectorController(preferences, parent.getDisplay());

		headerUI = new UIHeader();
		Control headerControl = headerUI.createControl(panelRoot);

		GridData gridData = new GridData();
		gridData.horizontalSpan = 3;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = false;
		gridData.verticalAlignment = GridData.CENTER;

		headerControl.setLayoutData(gridData);

		// SashForm panes run left to right in creation order (serverControl, then panelSashRight),
		// which matches the two weights set in prepareSash.
		sashContainer = new SashForm(panelRoot, SWT.HORIZONTAL | SWT.SMOOTH);
		sashContainer.setSashWidth(5);

		gridData = new GridData();
		gridData.horizontalSpan = 3;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;

		sashContainer.setLayoutData(gridData);
		sashContainer.setBackground(UIUtil.linkColor(sashContainer, "colorAppBG"));

		// server panel

		serverUI = new MediaServerController(preferences, connectorUI);
		// Kept in a field so prepareSash can measure its preferred width.
		serverControl = serverUI.createControl(sashContainer);

		// renderer panel

		panelSashRight = new Composite(sashContainer, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		gridLayout.horizontalSpacing = 0;
		gridLayout.makeColumnsEqualWidth = false;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 7;
		gridLayout.marginTop = 0;
		gridLayout.marginBottom = 5;
		gridLayout.marginLeft = 0;
		gridLayout.marginRight = 2;
		panelSashRight.setLayout(gridLayout);
		panelSashRight.setBackground(UIUtil.linkColor(panelSashRight, "colorAppBG"));

		rendererUI = new MediaRendererController(preferences);
		rendererUI.setConnectorUI(connectorUI);
		Control rendererControl = rendererUI.createControl(panelSashRight);

		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;

		rendererControl.setLayoutData(gridData);

		// The right pane stacks, top to bottom, the renderer, this metadata holder and the
		// connector.
		Composite panelRightMiddle = new Composite(panelSashRight, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		gridLayout.horizontalSpacing = 0;
		gridLayout.makeColumnsEqualWidth = false;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginTop = 0;
		gridLayout.marginBottom = 0;
		gridLayout.marginLeft = 0;
		gridLayout.marginRight = 0;
		panelRightMiddle.setLayout(gridLayout);
		panelRightMiddle.setBackground(UIUtil.linkColor(panelRightMiddle, "colorAppBG"));
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = false;
		gridData.horizontalAlignment = GridData.FILL;
		// END alignment without vertical grab pins this row to the bottom, while the renderer
		// above takes all extra height.
		gridData.verticalAlignment = GridData.END;
		panelRightMiddle.setLayoutData(gridData);

		Control metadataControl = rendererUI.createMetadataPanel(panelRightMiddle);
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = false;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.END;
		metadataControl.setLayoutData(gridData);

		Control connectorControl = connectorUI.createControl(panelSashRight);
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = false;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.END;
		connectorControl.setLayoutData(gridData);

		// setup runs only after all of the renderer's controls exist, and the connector is then
		// given both controllers.
		rendererUI.setup();
		connectorUI.setCurrentControllers(serverUI, rendererUI);

		prepareSash();

		// subscribe to device discovery service
		UPnPDiscoveryManager.addDeviceListener(this);
		BonjourDiscoveryManager.addDeviceListener(this);

		return panelRoot;
	}

	/**
	 * The four discovery callbacks start a new starter thread for every event rather than touching
	 * widgets directly.
	 */
	@Override
	public void notifyBonjourDeviceAdded(final BonjourDevice device) {
		LOG.log(Level.FINE, "Add Bonjour device to UI: " + device.getFriendlyName());
		AddDeviceToUI jobAdd = new AddDeviceToUI(panelRoot.getDisplay(), device);
		Thread t = new UIJobStarterThread(jobAdd);
		t.start();
	}

	@Override
	public void notifyBonjourDeviceRemoved(final BonjourDevice device) {
		RemoveDeviceFromUI jobRemove = new RemoveDeviceFromUI(panelRoot.getDisplay(), device);
		Thread t = new UIJobStarterThread(jobRemove);
		t.start();
	}

	@Override
	public void notifyUPnPDeviceAdded(final UPNPRootDevice device) {
		// UPnP devices are logged by their device-definition location.
		LOG.log(Level.FINE, "Add UPnP device to UI: " + device.getDeviceDefLoc());
		AddDeviceToUI jobAdd = new AddDeviceToUI(panelRoot.getDisplay(), device);
		Thread t = new UIJobStarterThread(jobAdd);
		t.start();
	}

	@Override
	public void notifyUPnPDeviceRemoved(final UPNPRootDevice device) {
		RemoveDeviceFromUI jobRemove = new RemoveDeviceFromUI(panelRoot.getDisplay(), device);
		Thread t = new UIJobStarterThread(jobRemove);
		t.start();
	}

	/**
	 * A cancelled expiration re-enables the device, and a started expiration (below) disables it;
	 * neither adds nor removes it.
	 */
	@Override
	public void notifyDeviceExpirationCancel(final UPNPRootDevice device) {
		EnableDeviceInUI job = new EnableDeviceInUI(panelRoot.getDisplay(), device);
		Thread t = new UIJobStarterThread(job);
		t.start();
	}

	@Override
	public void notifyDeviceExpirationStart(final UPNPRootDevice device) {
		DisableDeviceInUI job = new DisableDeviceInUI(panelRoot.getDisplay(), device);
		Thread t = new UIJobStarterThread(job);
		t.start();
	}

	public void setFocus() {
		panelRoot.setFocus();
	}

	public void prepareSash() {
		// Preferred widths serve only as defaults, and stored preferences override them. For
		// example, widths of 300 and 500 give weights 300:500, so the left pane starts at 37.5%;
		// if dispose saved 2 and 1, the split is 2:1 instead.
		int left = serverControl.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		int right = panelSashRight.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		preferences.setDefault("uiRatio.left", left);
		left = preferences.getInt("uiRatio.left");
		preferences.setDefault("uiRatio.right", right);
		right = preferences.getInt("uiRatio.right");
		sashContainer.setWeights(new int[] { left, right });
	}

	public void dispose() {
		if (!sashContainer.isDisposed()) {
			// Weights are read only while the sash is alive, since SWT raises an exception when
			// querying a disposed widget. Index 0 is the server pane and index 1 is the right
			// pane.
			preferences.setValue("uiRatio.left", sashContainer.getWeights()[0]);
			preferences.setValue("uiRatio.right", sashContainer.getWeights()[1]);
		}
		// Jobs already queued may still run after this; they test panelRoot or the controller
		// fields for null, which the steps below clear.
		UPnPDiscoveryManager.removeDeviceListener(this);
		BonjourDiscoveryManager.removeDeviceListener(this);

		if (headerUI != null) {
			headerUI.dispose();
		}
		headerUI = null;

		if (serverUI != null) {
			serverUI.dispose();
		}
		serverUI = null;

		if (rendererUI != null) {
			rendererUI.dispose();
		}
		rendererUI = null;

		if (connectorUI != null) {
			connectorUI.dispose();
		}
		connectorUI = null;

		if (panelRoot != null) {
			panelRoot.dispose();
		}
		panelRoot = null;
	}

}
