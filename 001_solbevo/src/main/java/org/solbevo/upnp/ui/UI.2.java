/*
 * Builds the main SWT panel (a device header over a sash that splits the media server area from
 * the connector, renderer and metadata panels) and keeps it in step with UPnP discovery events.
 * Each add, remove, expire or un-expire event becomes a PreparedUIJob. The job's prepare() runs on
 * its own short-lived daemon thread, and the job is then queued with the display's asyncExec so
 * its widget changes run on the UI thread. listUIAdapters holds the adapter of each device
 * currently shown, and all lookups, adds and removes lock on it. createControl registers this
 * object as a listener only after every area exists; dispose stores the sash weights, unregisters
 * the listener and disposes the parts.
 */
package org.solbevo.upnp.ui;

import java.util.ArrayList;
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
import org.solbevo.upnp.UPNPDeviceListener;
import org.solbevo.upnp.UPnPDiscoveryManager;
import org.solbevo.upnp.ui.connector.UIMediaConnectorController;
import org.solbevo.upnp.ui.renderer.MediaRendererController;
import org.solbevo.upnp.ui.server.MediaServerController;

public class UI implements UPNPDeviceListener {

    /**
     * Used only to trace device additions at FINE level.
     */
    static final Logger LOG = Logger.getLogger(UI.class.getName());

    private Composite panelRoot;

    /**
     * Two-phase job: prepare() does work off the UI thread, then run() is executed later on the
     * display's thread, so fields set in prepare() are read in run().
     */
    abstract static class PreparedUIJob implements Runnable {

        private final Display display;

        PreparedUIJob(Display display) {
            this.display = display;
        }

        abstract void prepare();

        Display getDisplay() {
            return display;
        }

    }

    /**
     * Daemon so a pending preparation never keeps the JVM alive; minimum priority so it yields to
     * other threads.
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
            // prepare() must finish before the job is queued, because run() relies on what it
            // stored.
            this.job.prepare();
            this.job.getDisplay().asyncExec(this.job);
        }

    }

    /**
     * Removes a device's entries from all three areas and forgets its adapter.
     */
    private class RemoveDeviceFromUI extends PreparedUIJob {

        private final UPNPRootDevice device;

        private DeviceUIAdapter deviceUI = null;

        public RemoveDeviceFromUI(Display display, UPNPRootDevice device) {
            super(display);
            this.device = device;
        }

        @Override
        public void prepare() {
            // The lookup happens at prepare time. If the matching add job has not run yet, this
            // finds nothing and run() repeats the lookup.
            this.deviceUI = findUI(this.device);
        }

        @Override
        public void run() {
            if (this.deviceUI == null) {
                this.deviceUI = findUI(this.device);
            }
            // panelRoot is null once dispose ran, so jobs queued before disposal do nothing; a
            // device still not found was never shown.
            if (this.deviceUI == null || UI.this.panelRoot == null) {
                return;
            }
            // The list lock is held across the widget updates so a concurrent findUI from another
            // job's prepare() never sees the adapter without its widgets or the reverse.
            synchronized (UI.this.listUIAdapters) {
                UI.this.headerUI.removeDevice(this.deviceUI);
                UI.this.serverUI.removeDeviceFromMediaServerArea(this.deviceUI);
                UI.this.rendererUI.removeDeviceFromMediaRendererArea(this.deviceUI);
                
                panelRoot.layout();

                // Dropped from the list only after its widgets are gone, so a later lookup cannot
                // return a half-removed adapter.
                UI.this.listUIAdapters.remove(this.deviceUI);
            }
        }

    }

    /**
     * Builds a new adapter for a discovered device off the UI thread and shows it in every area on
     * the UI thread.
     */
    private class AddDeviceToUI extends PreparedUIJob {

        private final UPNPRootDevice device;
        private DeviceUIAdapter deviceUI = null;

        public AddDeviceToUI(Display display, UPNPRootDevice device) {
            super(display);
            this.device = device;
        }

        @Override
        public void prepare() {
            this.deviceUI = new DeviceUIAdapter(this.device);
        }

        @Override
        public void run() {
            if (this.deviceUI == null) {
                return;
            }
            synchronized (UI.this.listUIAdapters) {
                // Duplicate guard under the lock: if two add notifications for the same device
                // both prepare an adapter, only the first job to run shows its adapter and the
                // second adapter is discarded.
                if (findUI(this.device) != null) {
                    return;
                }
                // Each area is checked because dispose sets these fields to null while jobs may
                // still be queued.
                if (UI.this.headerUI != null) {
                    UI.this.headerUI.addDevice(this.deviceUI);
                }
                if (UI.this.serverUI != null) {
                    UI.this.serverUI.addDeviceToMediaServerArea(this.deviceUI);
                }
                if (UI.this.rendererUI != null) {
                    UI.this.rendererUI.addDeviceToMediaRendererArea(this.deviceUI);
                }
                if (panelRoot!=null){
                    panelRoot.layout();
                }
                UI.this.listUIAdapters.add(this.deviceUI);
            }
        }

    }

    /**
     * Greys out a device whose announcement is expiring. The lookup happens only in prepare(), so
     * a device whose add job has not yet run is not disabled.
     */
    private class DisableDeviceInUI extends PreparedUIJob {

        private final UPNPRootDevice device;
        private DeviceUIAdapter deviceUI;

        public DisableDeviceInUI(Display display, UPNPRootDevice device) {
            super(display);
            this.device = device;
        }

        @Override
        public void prepare() {
            this.deviceUI = findUI(this.device);
        }

        @Override
        public void run() {
            if (this.deviceUI == null || UI.this.panelRoot == null) {
                return;
            }
            UI.this.headerUI.disableDevice(this.deviceUI);
            UI.this.serverUI.disableDevice(this.deviceUI);
            UI.this.rendererUI.disableDevice(this.deviceUI);
            panelRoot.layout();
        }

    }

    /**
     * Reverses DisableDeviceInUI when expiration is cancelled, with the same single lookup in
     * prepare().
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
            this.deviceUI = findUI(this.device);
        }

        @Override
        public void run() {
            if (this.deviceUI == null || UI.this.panelRoot == null) {
                return;
            }
            UI.this.headerUI.enableDevice(this.deviceUI);
            UI.this.serverUI.enableDevice(this.deviceUI);
            UI.this.rendererUI.enableDevice(this.deviceUI);
            panelRoot.layout();
        }

    }

    /**
     * Two children, server area first and panelMiddleRight second; its weights are read and saved
     * in that order.
     */
    private SashForm sashContainer = null;

    private UIHeader headerUI;
    private MediaServerController serverUI;
    private Control serverControl;
    
    /**
     * Right side of the sash holding the connector, the renderer and the metadata panel below
     * both.
     */
    private Composite panelMiddleRight;

    private MediaRendererController rendererUI;
    private UIMediaConnectorController connectorUI;

    /**
     * Adapters of the devices currently shown; also the lock object for every access to the list.
     */
    private final ArrayList<DeviceUIAdapter> listUIAdapters = new ArrayList<DeviceUIAdapter>();

    /**
     * Holds the saved sash weights under "uiRatio.left" and "uiRatio.right".
     */
    private final IPreferenceStore preferences;


    /**
     * Only stores the preferences; no widget exists until createControl is called.
     */
    public UI(IPreferenceStore preferences) throws Exception {
        this.preferences = preferences;
    }

    /**
     * Linear scan matching by equals on the root device; returns null when the device has no
     * adapter. Callers already holding the lock can call it because Java monitors are reentrant.
     */
    private DeviceUIAdapter findUI(UPNPRootDevice device) {
        synchronized (this.listUIAdapters) {
            for (int i = 0; i < this.listUIAdapters.size(); i++) {
                if (this.listUIAdapters.get(i).getDevice().equals(device)) {
                    return this.listUIAdapters.get(i);
                }
            }
            return null;
        }
    }

    /**
     * create SWT controls in a given panel.
     * 
     * @param parent
     *            parent object
     */
    public Control createControl(Composite parent) {

        // Three-column grid; header and sash each span all three columns, so they stack
        // vertically.
        this.panelRoot = new Composite(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 3;
        gridLayout.horizontalSpacing = 0;
        gridLayout.makeColumnsEqualWidth = false;
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 7;
        gridLayout.marginTop = 3;
        gridLayout.marginBottom = 2;
        gridLayout.marginLeft = 3;
        gridLayout.marginRight = 3;
        this.panelRoot.setLayout(gridLayout);

        this.panelRoot.setBackground(UIUtil.linkColor(this.panelRoot,"colorAppBG"));

        // Created before the server and renderer controllers because both are handed this
        // connector.
        this.connectorUI = new UIMediaConnectorController(this.preferences, parent.getDisplay());

        this.headerUI = new UIHeader();
        Control headerControl = this.headerUI.createControl(this.panelRoot);
        GridData gridData = new GridData();
        gridData.horizontalSpan = 3;
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = SWT.FILL;
        gridData.grabExcessVerticalSpace = false;
        gridData.verticalAlignment = GridData.CENTER;
        headerControl.setLayoutData(gridData);

        // Children added later become the sash panes in creation order: server control, then
        // panelMiddleRight.
        this.sashContainer = new SashForm(this.panelRoot, SWT.HORIZONTAL | SWT.SMOOTH);
        this.sashContainer.setSashWidth(5);
        gridData = new GridData();
        gridData.horizontalSpan = 3;
        gridData.grabExcessHorizontalSpace = true;
        gridData.grabExcessVerticalSpace = true;
        gridData.horizontalAlignment = SWT.FILL;
        gridData.verticalAlignment = SWT.FILL;
        this.sashContainer.setLayoutData(gridData);

        this.sashContainer.setBackground(UIUtil.linkColor(this.sashContainer,"colorAppBG"));

        this.serverUI = new MediaServerController(this.connectorUI);
        this.serverControl = this.serverUI.createControl(this.sashContainer);

        // Two columns: the connector, centred and not grabbing space, then the renderer, which
        // takes the extra width and height.
        this.panelMiddleRight = new Composite(this.sashContainer, SWT.NONE);
        gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        gridLayout.horizontalSpacing = 0;
        gridLayout.makeColumnsEqualWidth = false;
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 7;
        gridLayout.marginTop = 0;
        gridLayout.marginBottom = 0;
        gridLayout.marginLeft = 0;
        gridLayout.marginRight = 0;
        this.panelMiddleRight.setLayout(gridLayout);

        this.panelMiddleRight.setBackground(UIUtil.linkColor(this.panelMiddleRight,"colorAppBG"));

        Control connectorControl = this.connectorUI.createControl(this.panelMiddleRight);
        gridData = new GridData();
        gridData.horizontalSpan = 1;
        gridData.grabExcessHorizontalSpace = false;
        gridData.grabExcessVerticalSpace = false;
        gridData.horizontalAlignment = GridData.CENTER;
        gridData.verticalAlignment = SWT.FILL;
        connectorControl.setLayoutData(gridData);

        this.rendererUI = new MediaRendererController();
        this.rendererUI.setConnectorUI(this.connectorUI);
        Control rendererControl = this.rendererUI.createControl(this.panelMiddleRight);
        gridData = new GridData();
        gridData.horizontalSpan = 1;
        gridData.grabExcessHorizontalSpace = true;
        gridData.grabExcessVerticalSpace = true;
        gridData.horizontalAlignment = SWT.FILL;
        gridData.verticalAlignment = SWT.FILL;
        rendererControl.setLayoutData(gridData);

        // Spans both columns under the connector and renderer and sits at the bottom to hold the
        // metadata panel.
        Composite panelMiddleBottom = new Composite(this.panelMiddleRight, SWT.NONE);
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
        panelMiddleBottom.setLayout(gridLayout);

        panelMiddleBottom.setBackground(UIUtil.linkColor(panelMiddleBottom,"colorAppBG"));

        gridData = new GridData();
        gridData.horizontalSpan = 2;
        gridData.grabExcessHorizontalSpace = false;
        gridData.horizontalAlignment = SWT.FILL;
        gridData.grabExcessVerticalSpace = false;
        gridData.verticalAlignment = GridData.END;
        panelMiddleBottom.setLayoutData(gridData);

        Control metadataControl = this.rendererUI.createMetadataPanel(panelMiddleBottom);
        gridData = new GridData();
        gridData.horizontalSpan = 1;
        gridData.grabExcessHorizontalSpace = true;
        gridData.grabExcessVerticalSpace = false;
        gridData.horizontalAlignment = SWT.FILL;
        gridData.verticalAlignment = SWT.FILL;
        metadataControl.setLayoutData(gridData);
        
        // These calls come after every control exists; prepareSash measures preferred sizes and
        // needs both sash panes built.
        rendererUI.setup();
        
        this.connectorUI.setCurrentControllers(serverUI, rendererUI);
        
        prepareSash();
        
        // Registered last so no discovery event can start a job before the areas it updates exist.
        UPnPDiscoveryManager.addDeviceListener(this);

        return this.panelRoot;
    }

    /**
     * Each notification starts its own thread, so prepare steps for separate events can run
     * concurrently and their jobs may reach the UI thread in any order; the jobs recheck the
     * adapter list to cope.
     */
    @Override
    public void notifyDeviceAdded(UPNPRootDevice device) {
        StringBuilder message = new StringBuilder();
        message.append("Add device to UI: ");
        message.append(device.getDeviceDefLoc());
        LOG.log(Level.FINE, message.toString());
        AddDeviceToUI jobAdd = new AddDeviceToUI(this.panelRoot.getDisplay(), device);
        UIJobStarterThread thread = new UIJobStarterThread(jobAdd);
        thread.start();
    }

    @Override
    public void notifyDeviceRemoved(UPNPRootDevice device) {
        RemoveDeviceFromUI jobRemove = new RemoveDeviceFromUI(this.panelRoot.getDisplay(), device);
        UIJobStarterThread thread = new UIJobStarterThread(jobRemove);
        thread.start();
    }

    @Override
    public void notifyDeviceExpirationCancel(UPNPRootDevice device) {
        EnableDeviceInUI job = new EnableDeviceInUI(this.panelRoot.getDisplay(), device);
        UIJobStarterThread thread = new UIJobStarterThread(job);
        thread.start();
    }

    @Override
    public void notifyDeviceExpirationStart(UPNPRootDevice device) {
        DisableDeviceInUI job = new DisableDeviceInUI(this.panelRoot.getDisplay(), device);
        UIJobStarterThread thread = new UIJobStarterThread(job);
        thread.start();
    }

    /**
     * passing focus request to root panel.
     */
    public void setFocus() {
        this.panelRoot.setFocus();
    }
    
    /**
     * Uses each pane's preferred width as its default weight, replaced by saved values when
     * present. Example: server preferred width 300 and right side 700 give weights {300, 700}, a
     * 30/70 split, on first use.
     */
    public void prepareSash(){
        int left = serverControl.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
        int right = this.panelMiddleRight.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
        
        preferences.setDefault("uiRatio.left", left);
        int l = preferences.getInt("uiRatio.left");
        preferences.setDefault("uiRatio.right", right);
        int r = preferences.getInt("uiRatio.right");
        // setWeights needs one entry per sash child, here exactly two.
        sashContainer.setWeights(new int[]{l,r});
    }

	/**
	 * Weights are saved only while the sash still exists, since reading a disposed widget fails.
	 */
	public void dispose() {
        if (!sashContainer.isDisposed()){
            preferences.setValue("uiRatio.left", sashContainer.getWeights()[0]);
            preferences.setValue("uiRatio.right", sashContainer.getWeights()[1]);
            
        }
        // Unregistered before the parts are disposed so no new jobs start; already queued jobs
        // find panelRoot or the areas null and skip their work.
        UPnPDiscoveryManager.removeDeviceListener(this);
        
        
		if (headerUI!=null){
			headerUI.dispose();
		}
		headerUI = null;
        if (serverUI!=null){
            serverUI.dispose();
        }
        serverUI = null;
        if (rendererUI!=null){
            rendererUI.dispose();
        }
        rendererUI = null;
        if (connectorUI!=null){
            connectorUI.dispose();
        }
        connectorUI = null;
        if (panelRoot!=null){
        	panelRoot.dispose();
        }
        panelRoot=null;
	}

}
