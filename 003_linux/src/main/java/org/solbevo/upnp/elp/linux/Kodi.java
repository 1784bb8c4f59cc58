package org.solbevo.upnp.elp.linux;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.graphics.Image;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.classes.IUPnPResource;
import org.solbevo.upnp.classes.IUPnPVideoItem;
import org.solbevo.upnp.elp.ExternalProcess;
import org.solbevo.upnp.elp.IExternalLocalPlayerAdapter;
import org.solbevo.upnp.elp.IExternalProcessListener;
import org.solbevo.upnp.misc.IURISource;
import org.solbevo.upnp.ui.UIUtil;

public class Kodi implements IExternalLocalPlayerAdapter {
	private static final String KODI_EXECUTABLE_NAME = "kodi";
	private static final String KODI_DEFAULT_EXECUTABLE_PATH = "/usr/bin/"+KODI_EXECUTABLE_NAME;
	/**
	 * Messages are logged under the ExternalProcess class name, not this class.
	 */
	private static final Logger LOG = Logger.getLogger(ExternalProcess.class.getName());
	
	private class KodiController implements IExternalProcessListener {
		public void notifyExit(int exitCode) {
			// Balances the increment made in open, so canOpen accepts items again once Kodi exits.
			--runningKodiInstances;
		}
	}

	private Image icon = null;
	private int runningKodiInstances = 0;
	private String kodiPath = null;
	
	public String getName() {
		return "KODI";
	}

	public Image getIcon() {
		if (icon == null) {
			// The image is created on first request and cached in the field.
			icon = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp.elp.linux", "/icons/kodi.png").createImage(true);
		}
		return icon;
	}

	private String checkKodiInstallation() {
		String path = Helper.findExecutable(KODI_EXECUTABLE_NAME, KODI_DEFAULT_EXECUTABLE_PATH);
    	ByteArrayOutputStream os = new ByteArrayOutputStream(32000);
    	ExternalProcess process = new ExternalProcess(new String[]{ path, "--version"});
    	process.setOutputLogger(os);
    	process.setExecutionTimeout(2000);
    	try {
    		process.execute();
    		String logOutput;

    		// Lower-casing makes the check case-insensitive, so output containing "Kodi" still
    		// matches "kodi".
    		logOutput = os.toString("UTF-8").toLowerCase(Locale.ENGLISH);
    		if (!logOutput.contains("kodi")) {
    			return null;
    		}
   			return path;
		} catch (RuntimeException | UnsupportedEncodingException ex) {
			LOG.log(Level.SEVERE, "Couldn't check Kodi binary presence ("+path+")", ex);
		} finally {
			// Runs on success, failure and exception alike, after the probe process has finished.
			Helper.kill("kodi.bin");
		}
    	return null;
	}
	
	private boolean isKodiInstalled() {
		// null means not yet probed, and "" records a failed probe, so the probe runs at most once
		// per adapter.
		if (kodiPath == null) {
			String path = checkKodiInstallation();
			if (path == null) {
				kodiPath = "";
			} else {
				kodiPath = path;
			}
		}
		return !kodiPath.isEmpty();
	}
	
	public boolean canOpen(IUPnPObject item) {
		if (runningKodiInstances > 0) {
			return false;	// Only one Kodi instance at a time
		}
		if (!isKodiInstalled()) {
			return false;
		}
		IURISource uriSource = determineResource(item);
		if (uriSource == null) {
			return false;
		}
		if (!(item instanceof IUPnPVideoItem)) {
			return false;	// We only accept video items
		}
		return true;
	}

	public void open(IUPnPObject item) throws RuntimeException {
		IURISource uriSource = determineResource(item);
		
		if (uriSource == null) {
			throw new IllegalStateException("No resource uri available");
		}

		if (uriSource.needsActivation()) {
			uriSource.activate();
		}

		URI uri = uriSource.getURI();
		String urlParameter = uri.toString();
		
		if (isRTPMulticast(uri)) {
			urlParameter = "udp://"+uri.getHost()+":"+uri.getPort();
		}		
		
		// kodiPath holds the probed path only after isKodiInstalled has run, which canOpen does.
		ExternalProcess process = new ExternalProcess(new String[]{ kodiPath, "--nolirc", urlParameter});
		process.execute(new KodiController());
		++runningKodiInstances;
	}
	
	private boolean isRTPMulticast(URI uri) {
		try {
			// The host is resolved before the scheme is checked; an unresolvable host yields
			// false.
			InetAddress address = InetAddress.getByName(uri.getHost());
			if (!"rtp".equalsIgnoreCase(uri.getScheme())) {
				return false;
			}
			return address.isMulticastAddress();
		} catch (UnknownHostException e) {
			return false;
		}
	}
	
	private IURISource determineResource(IUPnPObject item) {
		IUPnPResource[] resources = item.getResources();
		// Only the first resource is ever used; an empty array yields null.
		if (resources.length < 1) {
			return null;
		}
		return resources[0].getURISource();
	}
}
