/*
 * Mediates between the UI and a UPnP media server. It lazily creates a Browse command as the
 * content source and subscribes to the server's events, while a ServerUpdateStateSlowThread polls
 * the system update ID. Both paths meet in processSystemUpdateId, which clears the last selection,
 * validates the cache for the server and turns caching off when updates come too often. dispose
 * removes the event handler on a separate thread and stops the poller.
 */
package org.solbevo.upnp.ui.server;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sbbi.upnp.devices.UPNPRootDevice;
import net.sbbi.upnp.services.UPNPService;

import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.solbevo.upnp.Activator;
import org.solbevo.upnp.IUPnPServiceEventHandler;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.StateVariable;
import org.solbevo.upnp.UPnPEventManager;
import org.solbevo.upnp.cache.ICacheManager;
import org.solbevo.upnp.cache.ICacheStatus;
import org.solbevo.upnp.command.Browse;
import org.solbevo.upnp.misc.IContentSourceAccessor;

class UIServerConnectionUPnPMediator extends AbstractUIServerConnectionMediator implements IUPnPServiceEventHandler {

	private static final Logger LOG = Logger.getLogger(UIServerConnectionUPnPMediator.class.getName());

	private Browse browse = null;

	private final ServerUpdateStateSlowThread updateThread;
	/**
	 * Time of the first counted update while the cache is active, or -1 until then; together with
	 * countUpdates it drives the rule that disables the cache.
	 */
	private long firstStateChange = -1;
	private int countUpdates = 0;

	UIServerConnectionUPnPMediator(Display display) {
		this(null, display);
	}

	UIServerConnectionUPnPMediator(UPNPRootDevice device, Display display) {
		super(device, display);

		updateThread = startUpdateStateSlowThread();
	}

	private ServerUpdateStateSlowThread startUpdateStateSlowThread() {
		// A null device, as from the display-only constructor, gets no poller.
		if (device == null)
			return null;
		try {
			ServerUpdateStateSlowThread updateThread = new ServerUpdateStateSlowThread(this, device);
			updateThread.start();
			return updateThread;
		} catch (InstantiationException ex) {
			LOG.log(Level.WARNING, "Periodical update of server state for " + device.getFriendlyName() + " isn't available", ex);
		}
		return null;
	}

	@Override
	IContentSourceAccessor getSourceAccessor() {
		// If the Browse constructor throws, browse stays null and the next call retries. If only
		// the event subscription fails, the command is kept and returned without events.
		if (browse == null && device != null) {
			try {
				browse = new Browse(device);
				UPnPEventManager.addServiceEventHandler(browse.getService(), this);
			} catch (Exception ex) {
				LOG.log(Level.WARNING, "Preparing of Browse command failed for device " + device.getUDN() + " (" + device.getFriendlyName() + ")", ex);
			}
		}
		return browse;
	}

	@Override
	public void handleStateVariableEvent(StateVariable varName, String newValue) {
		// Events arrive here, and polled values arrive from the slow thread; both end in
		// processSystemUpdateId.
		if (varName == StateVariable.SystemUpdateID) {
			AbstractMediaServerController.LOG.log(Level.FINER, "Notify change of " + varName);

			processSystemUpdateId(newValue);
		} else if (varName == StateVariable.ContainerUpdateIDs) {

		}
	}

	void processSystemUpdateId(String systemUpdateId) {
		synchronized (setModifiedContainers) {
			srLastSelection = null;
		}

		if (browse != null && systemUpdateId != null) {
			ICacheManager cacheManager = Activator.getCacheManager();
			ICacheStatus state = cacheManager.validateCache(browse.getSourceIdentifier(), systemUpdateId);

			// Updates are counted only while the cache for this source is active.
			if (state.getStatusName() != ICacheStatus.StatusId.ACTIVE)
				return;

			synchronized (this) {
				countUpdates++;

				// Example: the first counted update at t=0 only sets firstStateChange, because the
				// check runs before the assignment. A fifth or later update arriving more than
				// 120000 ms after that shows a warning and deactivates the cache.
				if (firstStateChange > 0 && countUpdates > 4 && (System.currentTimeMillis() - firstStateChange) > 120000) {
					Activator.showStatus(new Status(Status.WARNING, "org.solbevo.upnp", MessageFormat.format(Messages.UIServerConnectionMediator_DisableCacheForSession, device.getFriendlyName())));

					cacheManager.deactivateCache(browse.getSourceIdentifier());
				}

				if (firstStateChange < 0)
					firstStateChange = System.currentTimeMillis();
			}
		}

	}

	@Override
	public void dispose() {
		super.dispose();

		if (browse != null) {
			// Removing the handler runs on its own non-daemon thread. The loop below waits only
			// until that thread has begun, not until removal finishes.
			DisconnectorThread thread = new DisconnectorThread(browse.getService(), this);
			thread.start();
			while(!thread.isStarted()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException ex) {
				}
			}
		}
		if (updateThread != null)
			updateThread.shutdown();
		// With browse null, later processSystemUpdateId calls skip cache handling.
		browse = null;
	}

	private static class DisconnectorThread extends Thread {
		private final UPNPService service;
		private final IUPnPServiceEventHandler handler;

		private volatile boolean started = false;

		public DisconnectorThread(UPNPService service, IUPnPServiceEventHandler handler) {
			super("UIJob starter");
			setDaemon(false);
			setPriority(Thread.MIN_PRIORITY);

			this.service = service;
			this.handler = handler;
		}

		@Override
		public void run() {
			started = true;
			UPnPEventManager.removeServiceEventHandler(service, handler);
		}

		public boolean isStarted() {
			return started;
		}

	}

}
