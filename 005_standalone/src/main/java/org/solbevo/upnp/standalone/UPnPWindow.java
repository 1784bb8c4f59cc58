/*
 * Main application window, with system, settings and help menus, a status line fed by a
 * StatuslineLogger that is registered with Activator, and a content area built by UI. Window
 * bounds are kept in the Activator preference store. configureShell restores them only if they fit
 * the display. After sizing, a delayed UI job either fits and centers the window or just relays it
 * out, then adds a listener that stores the bounds on every move or resize. close disposes the
 * content and stops the logger before closing the shell.
 */
package org.solbevo.upnp.standalone;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.solbevo.upnp.ui.UI;
import org.solbevo.upnp.ui.UIJob;
import org.solbevo.upnp.ui.UIUtil;

public class UPnPWindow extends ApplicationWindow {

    public static String ID_MENU_SYSTEM = "system";
    public static String ID_MENU_SETTINGS = "settings";
    public static String ID_MENU_HELP = "help";
    
    /**
     * Keys for the last window bounds; pushSettings writes them and configureShell reads them.
     */
    private static final String PREFERENCE_X = "window.x";
    private static final String PREFERENCE_Y = "window.y";
    private static final String PREFERENCE_WIDTH = "window.width";
    private static final String PREFERENCE_HEIGHT = "window.height";
    
    private UI content;
    /**
     * Set only when saved bounds were applied in configureShell; it picks which branch the resizer
     * job takes.
     */
    private boolean hasUserSettings = false;
	private final StatuslineLogger messageLogger;
	
	public UPnPWindow(final Display display) {
		// A null parent shell makes this a top-level window. Both add calls come before the shell
		// is created, which ApplicationWindow requires for the bars to be built.
		super(null);
		addMenuBar();
		addStatusLine();
		
		// The status line manager exists only after addStatusLine, so the logger is created here
		// and not earlier.
		final StatusLineManager statuslineManager = getStatusLineManager();
		statuslineManager.setCancelEnabled(false);
		messageLogger = new StatuslineLogger(display, statuslineManager);
		org.solbevo.upnp.Activator.addStatusListener(messageLogger);
	}

	@Override
	public boolean close() {
		if(content != null) {
        	content.dispose();
        }
		// Clearing content keeps later code that checks content for null from touching the
		// disposed UI.
		content = null;
		messageLogger.stop();
		return super.close();
	}
	
	/**
	 * Returning false suppresses the separator line that ApplicationWindow can draw above the
	 * contents.
	 */
	protected boolean showTopSeperator() {
		return false;
	}
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		
        IProduct product = Platform.getProduct();
        // The fallback title is used when no Eclipse product is defined.
        String name = "eezUPnP";
        if (product != null) {
            name = product.getName();
        }
		
        shell.setText(name);
        shell.setBackground(UIUtil.linkColor(shell, "colorAppBG"));
        
        IPreferenceStore store = org.solbevo.upnp.Activator.getPreferenceStore();
        boolean configDetected = false;
        // getInt yields 0 for a missing key, so any positive value counts as a saved setting.
        int x = store.getInt(PREFERENCE_X);
        if(x > 0) {
        	configDetected = true;
        }
        int y = store.getInt(PREFERENCE_Y);
        if(y > 0) {
        	configDetected = true;
        }
        int width = store.getInt(PREFERENCE_WIDTH);
        if(width > 0) {
        	configDetected = true;
        }
        int height = store.getInt(PREFERENCE_HEIGHT);
        if(height > 0) {
        	configDetected = true;
        }
        
        // Saved bounds are used only if the saved size fits the display and the top-left corner
        // lies at least 50 px inside the right and bottom edges. Example: on a 1920x1080 display
        // at 0,0, x may be up to 1870 and y up to 1030.
        if(configDetected) {
        	Rectangle dim = shell.getDisplay().getBounds();
        	if((dim.width >= width) && (dim.height >= height)) {
        		if(( x <= (dim.x + dim.width - 50)) && (y <= (dim.y + dim.height - 50))) {
        			shell.setSize(width, height);
        			shell.setLocation(x, y);
        			hasUserSettings = true;
        		}
        	}
        }
        
	}

	@Override
	protected void addMenuBar() {
		super.addMenuBar();
		final MenuManager menuBar = getMenuBarManager();
		// A missing manager throws, which makes the constructor fail.
		if (menuBar == null) {
			throw new RuntimeException("Menu not creatable");
		}
		menuBar.add(createSystemMenu());
		menuBar.add(createSettingsMenu());
		menuBar.add(createHelpMenu());
	}

	private MenuManager createSettingsMenu() {
		MenuManager menu = new MenuManager(Messages.UPnPWindow_MENU_SETTINGS_TITLE, ID_MENU_SETTINGS);
		menu.add(new LanguageSubMenu(this));
		menu.add(new ColorProfileAction(this));
		menu.add(new LameIntegrationAction(this));
		menu.add(new CacheResetAction(this));
		menu.add(new DoubleSizeAction(this));
		return menu;
	}

	private MenuManager createSystemMenu() {
		MenuManager menu = new MenuManager(Messages.UPnPWindow_MENU_SYSTEM_TITLE, ID_MENU_SYSTEM);
		menu.add(new ExitAction(this));
		return menu;
	}

	private MenuManager createHelpMenu() {
		MenuManager menu = new MenuManager(Messages.UPnPWindow_MENU_HELP_TITLE, ID_MENU_HELP);
		menu.add(new AboutAction(this));
		return menu;
	}

	@Override
	protected Control createContents(Composite parent) {
		try {
			content = new UI(org.solbevo.upnp.Activator.getPreferenceStore());
			return content.createControl(parent);
		} catch (Exception e) {
			// If UI construction fails, content stays null and ApplicationWindow's default
			// contents are shown instead.
			content = null;
			e.printStackTrace();
			return super.createContents(parent);
		}
	}
	
	@Override
	protected void constrainShellSize() {
		super.constrainShellSize();
		
		// The job runs on the UI thread after a 500 ms delay and checks the shell, since the
		// window may have been closed meanwhile.
		UIJob job = new UIJob(getShell().getDisplay(), "Resizer") {
			public IStatus runInUIThread(IProgressMonitor monitor) {
				Shell shell = UPnPWindow.this.getShell();
				if ((shell != null) && (!shell.isDisposed())) {
					if(hasUserSettings == false) {
						Point sizeCurrent = shell.getSize();
						Point sizeCalc = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
						sizeCurrent.x = sizeCalc.x;
						sizeCurrent.y = sizeCalc.y;
						// Height is raised to at least two thirds of width. Example: a computed
						// 900x400 becomes 900x600.
						if (((sizeCurrent.x * 2 / 3) > sizeCurrent.y)) {
							sizeCurrent.y = sizeCurrent.x * 2 / 3;
						}
						// calculate the available screen area
						Rectangle dim = shell.getDisplay().getBounds();
						// Primary monitor bounds are preferred over the display bounds, which can
						// span several monitors.
						if (shell.getDisplay().getPrimaryMonitor() != null) {
							dim = shell.getDisplay().getPrimaryMonitor().getBounds();
						}
						// avoid multimonitor view
						if (sizeCurrent.x > dim.width) {
							sizeCurrent.x = dim.width - 2;
						}
						if (sizeCurrent.y > dim.height) {
							sizeCurrent.y = dim.height - 2;
						}
						shell.setSize(sizeCurrent);
						// center the window
						int x = dim.width / 2 - sizeCurrent.x / 2;
						int y = dim.height / 2 - sizeCurrent.y / 2;
						shell.setLocation(x, y);
						
						if (content != null) {
							// Sash positions are prepared only after the final size is set.
							content.prepareSash();
						}
					} else {
						shell.layout(true, true);
					}
					// The listener is added after the job's own setSize and setLocation, so only
					// later user moves or resizes store bounds.
					shell.addControlListener(new ControlListener() {
						
						@Override
						public void controlResized(ControlEvent event) {
							pushSettings();
						}
						
						@Override
						public void controlMoved(ControlEvent event) {
							pushSettings();
						}
					});
					return Status.OK_STATUS;
				} else {
					return Status.CANCEL_STATUS;
				}
			}
		};
		job.schedule(500);
	}
	
	/** gets called on each move / resize event resulting of the move / resize */
	private void pushSettings() {
		Shell shell = getShell();
        IPreferenceStore store = org.solbevo.upnp.Activator.getPreferenceStore();
        Rectangle bounds = shell.getBounds();
        store.setValue(PREFERENCE_X, bounds.x);
        store.setValue(PREFERENCE_Y, bounds.y);
        store.setValue(PREFERENCE_WIDTH, bounds.width);
        store.setValue(PREFERENCE_HEIGHT, bounds.height);
	}
}
