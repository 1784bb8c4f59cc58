/*
 * Starts mDNS discovery on a background thread and, for every service type any responder
 * announces, logs each service that appears or disappears. start() creates the single manager and
 * runs initialize() off the calling thread. initialize() binds one JmDNS instance to each
 * non-loopback, non-wildcard local address and attaches a type listener to it. That listener
 * registers one service listener per new type. stop() closes every JmDNS instance and clears the
 * singleton, so a later start() builds a new manager.
 */
package org.solbevo.airplay;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;

import org.solbevo.upnp.UPnPUtil;

/**
 * Manager that takes care of discovery of AirPlay enabled devices.
 */
public final class AirPlayDiscoveryManager
{
	private static final Logger LOG = Logger.getLogger(AirPlayDiscoveryManager.class.getName());

	private static class AirPlayServiceListener implements ServiceListener
	{
		private final JmDNS jmdns;

		public AirPlayServiceListener( JmDNS jmdns )
		{
			this.jmdns = jmdns;
		}

		/**
		 * A new service was discovered.
		 */
		@Override
		public void serviceAdded( ServiceEvent event )
		{
			System.out.println( "Service added: " + event.getInfo() );
			// getServiceInfo may return null when the service cannot be resolved, so the text
			// record is printed only for resolved services.
			final ServiceInfo info = jmdns.getServiceInfo( event.getType(), event.getName() );
			if( info != null ) {
				System.out.println( "info:: " + info.getNiceTextString() );
			}
		}

		/**
		 * A service is gone.
		 */
		@Override
		public void serviceRemoved( ServiceEvent event )
		{
			System.out.println( "Service removed: " + event.getInfo() );
		}

		/**
		 * A previously added service was resolved.
		 */
		@Override
		public void serviceResolved( ServiceEvent event )
		{
		}
	}

	private static class AirPlayServiceTypeListener implements ServiceTypeListener
	{
		private final JmDNS jmdns;
		private final HashSet<String> setKnownTypes = new HashSet<>();

		public AirPlayServiceTypeListener( JmDNS jmdns )
		{
			this.jmdns = jmdns;
		}

		@Override
		public void serviceTypeAdded( ServiceEvent event )
		{
			// HashSet.add returns false for a type already seen, so a repeated announcement
			// registers no second service listener, which would otherwise log every service event
			// twice.
			if( !setKnownTypes.add( event.getType() ) ) {
				return;
			}

			System.out.println( "serviceTypeAdded: " + event );
			jmdns.addServiceListener( event.getType(), new AirPlayServiceListener( jmdns ) );
		}

		@Override
		public void subTypeForServiceTypeAdded( ServiceEvent event )
		{
			System.out.println( "subTypeForServiceTypeAdded: " + event );
		}
	}

	private static AirPlayDiscoveryManager instance = null;
	private final List<JmDNS> jmdnsList = new ArrayList<>( 10 );
	/**
	 * Set by cleanup() and checked by initialize(); both lock the manager, so an initialize() that
	 * runs after stop() creates no JmDNS instances.
	 */
	private boolean stopped = false;

	private AirPlayDiscoveryManager()
	{
	}

	protected synchronized void initialize()
	{
		if( stopped ) {
			return;
		}
		final List<InetAddress> listServerAdressesAll = UPnPUtil.determineNetworkAddresses();
		for( InetAddress address : listServerAdressesAll ) {
			if( address.isLoopbackAddress() || address.isAnyLocalAddress() ) {
				continue;
			}

			try {
				// A failure on one address is logged, and the loop goes on with the remaining
				// addresses.
				final JmDNS jmdns = JmDNS.create( address );
				jmdns.addServiceTypeListener( new AirPlayServiceTypeListener( jmdns ) );
				jmdnsList.add( jmdns );
			} catch( IOException ex ) {
				LOG.log( Level.WARNING, "Problem initializing MDNS service listener for address " + address, ex );
			}
		}
	}

	protected synchronized void cleanup()
	{
		stopped = true;
		try {
			for( JmDNS jmdns : jmdnsList ) {
				jmdns.close();
			}
		} catch( IOException exc ) {
			exc.printStackTrace();
		}
	}

	static synchronized AirPlayDiscoveryManager getInstance()
	{
		if( instance == null ) {
			instance = new AirPlayDiscoveryManager();
		}
		return instance;
	}

	public static synchronized void start() throws Exception
	{
		// While a manager exists, start() does nothing; stop() nulls instance so the next start()
		// creates a fresh one.
		if( instance != null ) {
			return;
		}

		final AirPlayDiscoveryManager manager = getInstance();
		final Runnable runner = new Runnable()
		{
			@Override
			public void run()
			{
				manager.initialize();
			}
		};
		final Thread starter = new Thread( runner );
		// The caller returns at once; creating JmDNS for each address happens on this thread.
		starter.start();
	}

	static synchronized void stop()
	{
		if( instance == null ) {
			return;
		}
		instance.cleanup();
		instance = null;
	}
}
