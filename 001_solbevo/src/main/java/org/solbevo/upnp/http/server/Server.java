package org.solbevo.upnp.http.server;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sbbi.upnp.devices.UPNPRootDevice;

import org.eclipse.core.runtime.Status;
import org.solbevo.upnp.Activator;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.UPnPUtil;

/**
 * Server implementation to provide media resource on the local computer.
 */
public class Server {
	
	/**
	 * The only supported file system media accessor: Plain access to local files. 
	 */
	public static final String LOCAL_FILE_ACCESS = "local_file";
		
	/**
	 * State of services
	 */
	enum State {
		BEFORE_START, RUNNING, STOPPED;
	}
	
	
    static final Logger LOG = Logger.getLogger(Server.class.getName());        	

	/** enclosed server thread or null */
	private static ServerThread server = null;

	/** set of connected devices */
	private static Set<UPNPRootDevice> setConnectedDevices = new HashSet<UPNPRootDevice>();
	
	private static final Object lock = new Object();
	
	private static State state = State.BEFORE_START;
	
	/**
	 * Keyed by accessor name. Adding another accessor with the same name replaces the earlier one.
	 * Removing goes by name, so it drops whatever is registered under that name.
	 */
	private static Map<String, ILocalFileAccessor> mapLocalFileAccess = new HashMap<String, ILocalFileAccessor>();
	
	public static void addLocalFileAccessor(ILocalFileAccessor ila) {
		mapLocalFileAccess.put(ila.getAccessorName(), ila);
	}

	public static void removeLocalFileAccessor(ILocalFileAccessor ila) {
		mapLocalFileAccess.remove(ila.getAccessorName());
	}
	
	static ILocalFileAccessor getFileAccessor(String accessorName) {
		return mapLocalFileAccess.get(accessorName);
	}
	
	/** 
	 * Should be invoked by any UPnP device implementation to inform about a new
	 * renderer connection.
	 * 
	 * @param device device which now manages content for this server
	 */
	public static void notifyNewRendererConnection(UPNPRootDevice device) {
		boolean differentNetworks;
		synchronized(lock) {
			if (setConnectedDevices.contains(device)) {
				return;
			}
			setConnectedDevices.add(device);
			differentNetworks = areConnectedDevicesInDifferentNetworks();
		}
		// The warning is shown only when a device is newly added and the known devices resolve to
		// more than one local interface.
		if (differentNetworks) {
			Activator.showStatus(new Status(Status.WARNING, "org.solbevo.upnp", Messages.Server_Message_DifferentNetworksNotSupported));
		}
	}

	/**
	 * Should be invoked by any UPnP device implementation to inform about a lost
	 * renderer connection.
	 * @param device
	 */
	public static void notifyLostRendererConnection(UPNPRootDevice device) {
		synchronized(lock) {
			setConnectedDevices.remove(device);
		}
	}
	
	/** Returns true, if the available devices are connected to different networks */
	private static boolean areConnectedDevicesInDifferentNetworks() {
		if (setConnectedDevices.size() < 2) {
			return false;
		}
		Iterator<UPNPRootDevice> itDevices = setConnectedDevices.iterator();
		HashSet<InetAddress> setIfcs = new HashSet<InetAddress>();
		while(itDevices.hasNext()) {
			UPNPRootDevice device = itDevices.next();
			java.net.InetAddress address = UPnPUtil.determineIP(device);
			// Devices whose address or interface cannot be resolved are ignored, so they never
			// trigger the warning.
			if (address == null) {
				continue;
			}
			java.net.InetAddress ifcAddress = UPnPUtil.findBestMatchingInterfaceAddress(address);
			if (ifcAddress == null) {
				continue;
			}
			setIfcs.add(ifcAddress);				
		}
		if (setIfcs.size()>1) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the current address of the starte server instance or null
	 * if the server instance is inactive
	 * @return
	 */
	public static String getServerAddress() {
		synchronized(lock) {
			_waitForStart();
			if (server == null) {
				return null;
			}
			if (setConnectedDevices.isEmpty()) {
				try {
					return java.net.InetAddress.getLocalHost().getHostAddress();
				} catch (UnknownHostException e) {
					return "127.0.0.1";
				}				
			} else {
				// With several devices, the set's iteration order picks the renderer that decides
				// the interface.
				java.net.InetAddress addressRenderer = UPnPUtil.determineIP(setConnectedDevices.iterator().next());
				if (addressRenderer == null) {
					try {
						return java.net.InetAddress.getLocalHost().getHostAddress();
					} catch (UnknownHostException e) {
						return "127.0.0.1";
					}					
				}
				java.net.InetAddress adressLocal = UPnPUtil.findBestMatchingInterfaceAddress(addressRenderer);
				if (adressLocal == null) {
					// Returns null, not the local host address, when no interface matches the
					// renderer.
					return null;
				} 
				return adressLocal.getHostAddress();
			}
			
		}
	}
	
	/**
	 * Returns the current port the server instance listens to or -1
	 * if the server instance is inactive
	 * @return
	 */
	public static int getServerPort() {
		synchronized(lock) {
			_waitForStart();
			if (server == null || server.serversocket == null) {
				return -1;
			} 
			return server.serversocket.getLocalPort();
		}
	}
	
	/**
	 * The caller must hold lock, since wait needs the monitor. Waiting releases lock so start()
	 * can enter and notify. It waits only before the first start, and for at most 30 seconds.
	 * After a timeout the getters see server null and return null or -1.
	 */
	private static void _waitForStart() {
		if (state != State.BEFORE_START) {
			return;
		}		
		try{
			lock.wait(30000);
		} catch (Exception e) {
			
		}
	}
	
	/** Start the server */
	public static void start() {
		synchronized(lock) {
			if (server != null) {
				return;
			}
			try {
				server = new ServerThread();
				server.start();
				// If the ServerThread constructor throws, state stays BEFORE_START. Each later
				// getter then waits the full 30 seconds.
				state=State.RUNNING;
				lock.notifyAll();
			}catch (Exception e) {
				LOG.log(Level.SEVERE,"Couldn't start server for local computer content", e);
			}
		}		
	}
	
	/** Stop the server */
	public static void stop() {
		synchronized(lock) {
			if (server == null) {
				return;
			}
			server.giveUp();
			server = null;
			// STOPPED stops the getters from waiting. A later start() builds a new thread on a new
			// port.
			state=State.STOPPED;
		}
	}

	
}
