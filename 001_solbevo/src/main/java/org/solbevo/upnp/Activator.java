/*
 * Acts as the OSGi bundle activator and a static hub for state shared across the bundle. start
 * registers the high-DPI handlers and then launches UPnP discovery, eventing and the HTTP server
 * on a separate thread; stop shuts them down in that order, releases the cache manager and saves
 * the preference store only if this class created it. The preference store is installed only while
 * it is still null, either lazily by getPreferenceStore or earlier by setExternalPreferencesStore,
 * and each installation pushes the preferred audio output line to the sound system. Status
 * listeners, the device logger and the background-activity fan-out all share the listLogListener
 * monitor.
 */
package org.solbevo.upnp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sbbi.upnp.DiscoveryAdvertisement;
import net.sbbi.upnp.DiscoveryListener;
import net.sbbi.upnp.devices.UPNPRootDevice;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.service.datalocation.Location;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.solbevo.highdpi.Configuration;
import org.solbevo.highdpi.DPIAllocation;
import org.solbevo.highdpi.DPIHandler;
import org.solbevo.highdpi.generic.DefaultDPIHandler;
import org.solbevo.sound.SynchronizedAudioSystem;
import org.solbevo.upnp.cache.ICacheManager;
import org.solbevo.upnp.cache.internal.CacheManagerImpl;
import org.solbevo.upnp.http.server.Server;
import org.solbevo.upnp.misc.DisposableRegistry;
import org.solbevo.upnp.misc.IStatusListener;
import org.solbevo.upnp.misc.IUPnPDeviceLogger;
import org.solbevo.upnp.misc.UserHomeScope;

/**
 * OSGI bundle Activator & configuration store for eezUPnP: basic shared variables
 * and some usefull configuration values.
 * 
 *
 */
public class Activator implements BundleActivator {
    /**
     * Bundle identifier for eezUPnP
     */
    public static final String ID = "org.solbevo.upnp";

    /**
     * ID for language preference storage
     */
    public static final String PREFERENCE_LANGUAGE_ID = "language";
    /**
     * Preference keys for the colour profile id and the background colours it defines; these
     * strings are entry names in the preference store, not colour values.
     */
    public static final String PREFERENCE_COLORPROFILE_ID = "colorProfileId";
    public static final String PREFERENCE_COLORPROFILE_APPLICATIONBACKGROUND_ID = "colorAppBG";
    public static final String PREFERENCE_COLORPROFILE_TABLEBACKGROUND_ID = "colorTableBG";
    public static final String PREFERENCE_COLORPROFILE_INPUTFIELDBACKGROUND_ID = "colorTextfieldBG";
    /**
     * Preference keys for the left and right split ratios of the UI layout.
     */
    public static final String PREFERENCE_UI_RATIO_LEFT = "uiRatio.left";
    public static final String PREFERENCE_UI_RATIO_RIGHT = "uiRatio.right";
    /**
     * User setting: integrate remote device locally into cache/library (or not)?
     */
    public static final String PREFERENCE_LOCALCACHE_ENABLED_ID = "localcache.enabled";

    /**
     * Read by distributePreferencesSettings each time a preference store is installed and handed
     * to SynchronizedAudioSystem as the preferred output line.
     */
    public static final String PREFERENCE_PREFERRED_OUTPUT_LINE_NAME = "audio.builtin.preferred_line";

    /**
     * Threads which are used to deliver a concrete <code>IStatus</code> to the available
     * listeners.
     */
    static class LogThread extends Thread {
        /**
         * Snapshot of the listeners taken by showStatus, so later add or remove calls do not
         * affect a delivery already under way.
         */
        private final ILogListener[] arrListeners;
        final IStatus status;

        LogThread(ILogListener[] arrListeners, IStatus status) {
            // showStatus starts one such thread per status, so delivery is asynchronous and the
            // order between two statuses is not fixed.
            super("Log status delivery thread");
            setPriority(Thread.MIN_PRIORITY);
            this.arrListeners = arrListeners;
            this.status = status;
        }

        @Override
        public void run() {
            // Each listener runs inside SafeRunner with an empty handleException, so an exception
            // from one listener is swallowed and the remaining listeners still receive the status.
            for (final ILogListener listener : arrListeners) {
                ISafeRunnable code = new ISafeRunnable() {
                    @Override
                    public void run() throws Exception {
                        listener.logging(status, Activator.ID);
                    }

                    @Override
                    public void handleException(Throwable exception) {
                        // nothing to do.
                    }
                };
                SafeRunner.run(code);
            }
        }
    }

    /**
     * Preference store read by any instance in the current JRE
     */
    private static IPersistentPreferenceStore preferenceStore = null;
    /**
     * Is preference store given from outside?
     * In this case we do not save it on bundle stop.
     */
    private static boolean isExternalPreferencesStore = false;

    /**
     * Managed list to carry instances on <code>IStatusListener</code>
     */
    private static final List<IStatusListener> listLogListener = new ArrayList<IStatusListener>();

    /**
     * Handler used for the doubled UI size.
     */
    private static final DPIHandler doubleSizeDPIHandler = new DefaultDPIHandler("/resources/higher",
            2.0, 1.5);

    static {
        
        // Runs once when the class loads, before start launches any discovery work.
        DiscoveryAdvertisement.getInstance().setDaemon(true);
        DiscoveryListener.getInstance().setDaemon(true);
    }
    /**
     * Guarded by the Activator.class monitor. stop resets it to null, so the next getCacheManager
     * call builds a fresh instance.
     */
    static CacheManagerImpl cacheManagerInstance = null;
    /**
     * Read and set only inside getCacheManager under the cache manager's monitor; once it is true,
     * no further initializer job is scheduled.
     */
    private static boolean initializingJobScheduled = false;

    private void initializeHighDPIConfiguration() {
        Configuration.getInstance().addDPIConfiguration(new DPIAllocation(150),
                new DefaultDPIHandler("/resources/default", 1.0, 1.0));
        Configuration.getInstance().addDPIConfiguration(new DPIAllocation(-1),
                doubleSizeDPIHandler);
    }

    /**
     * Bypasses the registered DPI allocations and makes the shared doubled-size handler the
     * current one.
     */
    public static void forceDoubleSizeUI() {
        Configuration.getInstance().forceCurrent(doubleSizeDPIHandler);
    }

    @Override
    public void start(final BundleContext context) throws Exception {
        initializeHighDPIConfiguration();
        // Startup runs on its own thread so start returns at once. If UPnPDiscoveryManager.start
        // throws, UPnPEventManager is skipped, but Server.start still runs.
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                try {
                    UPnPDiscoveryManager.start();
                    UPnPEventManager.start();

                } catch (Exception ex) {
                    System.err.println("Couldn't start UPnP manager's");
                    ex.printStackTrace();
                }

                Server.start();

            }
        };
        Thread starter = new Thread(runner);
        starter.start();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        Server.stop();
        UPnPDiscoveryManager.stop();
        UPnPEventManager.stop();
        // Synchronizing on Activator.class matches the static synchronized createCacheManager, so
        // a concurrent creation cannot interleave with the release.
        synchronized (Activator.class) {
            if (cacheManagerInstance != null) {
                cacheManagerInstance.bundleStop();
            }
            cacheManagerInstance = null;
        }
        // An externally supplied store is left for its owner to persist; only a store created by
        // getPreferenceStore is saved here.
        if (!isExternalPreferencesStore && preferenceStore != null) {
            preferenceStore.save();
        }
        DisposableRegistry.disposeResources();
    }

    /**
     * Method to return <code>IPreferenceStore</code> used to exchange (persistent as well as during runtime) preferences.
     * If no preference store has been set up by external code yet, this bundle sets up its own one.
     * @return <code>IPreferenceStore</code>, never <code>null</code>
     * @see #setExternalPreferencesStore(IPersistentPreferenceStore) which sets up the preference store by external code. 
     */
    public static IPreferenceStore getPreferenceStore() {
        // A store created here lives in a UserHomeScope named EEZUPNP under the bundle ID.
        // isExternalPreferencesStore stays false, so stop saves it.
        if (preferenceStore == null) {
            preferenceStore = new ScopedPreferenceStore(new UserHomeScope("EEZUPNP"), ID);
            distributePreferencesSettings();
        }
        return preferenceStore;
    }

    public static void setExternalPreferencesStore(IPersistentPreferenceStore storage) throws IllegalStateException {
        // Throws IllegalStateException when storage is null or a store already exists, including
        // one created lazily by an earlier getPreferenceStore call, so this must run before any
        // such call.
        if (preferenceStore == null && storage != null) {
            preferenceStore = storage;
            distributePreferencesSettings();
            isExternalPreferencesStore = true;
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Scan the available preferences, call the accompanied other helpers
     */
    private static void distributePreferencesSettings() {
        String name = preferenceStore.getString(PREFERENCE_PREFERRED_OUTPUT_LINE_NAME);
        SynchronizedAudioSystem.setPreferredOutputLineName(name);
    }

    private static IUPnPDeviceLogger deviceLogger = null;

    public static void setExternalDeviceLogger(IUPnPDeviceLogger newDeviceLogger) {
        // deviceLogger shares the listener list's monitor, so replacing it cannot overlap a
        // logDevice call in progress.
        synchronized (listLogListener) {
            deviceLogger = newDeviceLogger;
        }
    }

    public static void logDevice(UPNPRootDevice device) {
        // The logger callback runs while the monitor is held, so listener registration and status
        // fan-out wait until it returns.
        synchronized (listLogListener) {
            // nothing to do
            if (deviceLogger == null) {
                return;
            }
            deviceLogger.logUPnPDevice(device);
        }
    }

    /**
     * Add a listener to listen a logging message
     * 
     * @param listener <code>ILogListener</code> vs null pointer
     */
    public static void addStatusListener(IStatusListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (listLogListener) {
            // Duplicates are not checked; a listener added twice is notified twice, and each
            // removeStatusListener call removes only one occurrence.
            listLogListener.add(listener);
        }
    }

    /**
     * Remove a listener safely
     * 
     * @param listener
     */
    public static void removeStatusListener(IStatusListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (listLogListener) {
            listLogListener.remove(listener);
        }
    }

    /**
     * Call all listeners on a new <code>IStatus</code> message.
     * 
     * @param status <code>IStatus</code> to deliver
     */
    public static void showStatus(IStatus status) {
        synchronized (listLogListener) {
            // The listener array is copied under the lock and delivered on a new LogThread, so
            // showStatus never waits for the listeners.
            LogThread logger = new LogThread(listLogListener.toArray(new ILogListener[listLogListener.size()]), status);
            logger.start();
        }
    }

    public static void showBackroundActivityIndicatorWith(
            int indiciationId,
            String indicatorMessage) {
        synchronized (listLogListener) {
            // Unlike showStatus, the callbacks run synchronously on the caller's thread while the
            // lock is held.
            for (IStatusListener listener : listLogListener) {
                listener.beginBackroundActivityIndicatorFor(indiciationId, indicatorMessage);
            }
        }
    }

    public static void hideBackroundActivityIndicatorWith(int indiciationId) {
        synchronized (listLogListener) {
            for (IStatusListener listener : listLogListener) {
                listener.endBackroundActivityIndicatorFor(indiciationId);
            }
        }
    }

    /**
     * static synchronized, so it locks Activator.class like getCacheManager and stop. The cache
     * lives in the cache subdirectory of determineEezupnpUserDirectory.
     */
    static synchronized void createCacheManager() {
        if (cacheManagerInstance == null) {
            String userHome = System.getProperty("user.home");
            if (userHome == null) {
                userHome = ".";
            }
            File dirCache = new File(determineEezupnpUserDirectory(), "cache");
            cacheManagerInstance = new CacheManagerImpl(dirCache);
        }
    }
    
    public static File determineEezupnpUserDirectory() {
        // Falls back to the working directory when user.home is unset; for example, a user.home of
        // /home/u yields /home/u/.eezUPnP.
        String userHome = System.getProperty("user.home");
        if (userHome == null) {
            userHome = ".";
        }
        return new File(userHome, ".eezUPnP");
    }

    public static ICacheManager getCacheManager() {
        final CacheManagerImpl cacheManager;
        // Phase one fetches or creates the instance under the class lock; phase two locks only
        // that instance, so scheduling the job does not block stop.
        synchronized (Activator.class) {
            createCacheManager();
            cacheManager = cacheManagerInstance;
        }
        synchronized (cacheManager){
            // Without a workspace location the method returns null and leaves the flag false, so a
            // later call can schedule the job once a location is set.
            if (!initializingJobScheduled && !cacheManager.isInitialized()) {
                Location instanceLocation = Platform.getInstanceLocation();
                // no instance location means: no workspace
                if (instanceLocation == null || !instanceLocation.isSet()) {
                    return null;
                }
                Job job = new Job("IndexManager initializer") {
                    @Override
                    protected IStatus run(IProgressMonitor monitor) {
                        cacheManager.initialize();
                        return Status.OK_STATUS;
                    }
                };
                // A system job is hidden from the standard progress UI.
                job.setSystem(true);
                job.schedule();
                initializingJobScheduled = true;
            }
        }
        // Polls every 50 ms until initialization is no longer in progress; if the thread is
        // interrupted it returns null instead of the manager.
        while (cacheManager.isInitializationInProgress()) {
            try {Thread.sleep(50);} catch (InterruptedException _ignore) {return null;}
        }
        return cacheManager;
    }

}
