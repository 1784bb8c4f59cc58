/*
 * Runs layer commands one at a time on a low-priority daemon thread and hands the events they
 * return to a second, max-priority daemon thread that batches them into jobs built by the factory.
 * Callers queue work with addCommand and push extra events with sendEvent. Both threads share the
 * event list, whose monitor is also what wakes the delivery thread. The command queue's monitor
 * guards the queue, the processing flag and the wait of the command loop. The delivery thread is
 * started from run, so start must be called before any events are delivered; shutdown sets the
 * volatile stop flag and wakes both waits.
 */
package org.solbevo.upnp.misc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.jobs.Job;
import org.solbevo.upnp.Activator;

/**
 * Context is passed to every command's execute and to the job factory; EventType is what commands
 * return and what listeners receive.
 */
public final class LayerCommunicationThread<Context, EventType> extends
		Thread implements ILayerCommandQueueAccessor {

	private static final Logger LOG = Logger.getLogger(LayerCommunicationThread.class.getName());
	private final Context context;
	private final ILayerCommunicationEventDeliveryJobFactory<Context, EventType> jobFactory;

	/** delivers events async */
	private class EventDeliveryThread extends Thread {
		
		public EventDeliveryThread(String name) {
			// The "-events" suffix sets this thread apart from the command thread, which gets
			// "-commands".
			super(name.concat("-events"));
			setDaemon(true);
			setPriority(Thread.MAX_PRIORITY);
		}

		@Override
		public void run() {
			// Ends once shutdown, or an interrupt of the command thread, sets stop and notifies
			// the event list.
			while (!stop) {
				//sleep a little to allow overtaking of a few events
			    try {
					// The pause lets several events pile up, so one job can carry them together.
					Thread.sleep(50);
				} catch (InterruptedException ex) {
					//ignore
				}
				
				final List<ILayerEventListener<Context, EventType>> copyListenerList;
				synchronized (listenerList) {
					// The copy is taken under the lock, so adding or removing a listener while a
					// job runs does not change the list handed to that job.
					copyListenerList = new ArrayList<ILayerEventListener<Context, EventType>>(listenerList);
				}
				
				final List<EventType> listToDeliver;
				synchronized (listEventsToDeliver) {
					//create new list so that events generated while
					//we are delivering to not get lost
					listToDeliver = new ArrayList<EventType>(listEventsToDeliver);
					listEventsToDeliver.clear();
				}
				
				//deliver events and create jobs
				final Job job = jobFactory.createJob(context, copyListenerList, listToDeliver);
				// A job is built and scheduled on every pass, including passes where listToDeliver
				// came out empty.
				job.schedule();
				
				//wait
				synchronized (listEventsToDeliver) {
					// The emptiness check shares the lock that sendEvent and run hold while adding
					// and notifying, so events added after the snapshot skip the wait.
					if (listEventsToDeliver.isEmpty() && !stop) {
						try {
							listEventsToDeliver.wait();
						} catch (InterruptedException ex) {
							//ignore
						}
					}
				}
			}
		}
	}
	
	/**
	 * volatile so a value written by shutdown is seen by both threads without locking.
	 */
	private volatile boolean stop = false;
	private final LinkedList<ILayerCommand<Context, EventType>> listCommandQueue = new LinkedList<ILayerCommand<Context, EventType>>();
	private final LinkedList<EventType> listEventsToDeliver = new LinkedList<EventType>();
	private final EventDeliveryThread deliveryThread;
	final List<ILayerEventListener<Context, EventType>> listenerList = new LinkedList<ILayerEventListener<Context, EventType>>();
	/**
	 * True from the moment a command is taken until the loop finds the queue empty; read by
	 * inCommandProcessing with a null filter.
	 */
	private boolean inCommandProcessing = false;
	/**
	 * Also returned by findCommandsOfType, so a running command counts alongside queued ones.
	 */
	private ILayerCommand<Context, EventType> currentCommandInExecution = null;
	
	/**
	 * Constructor
	 * 
	 * @param context
	 * @param threadName
	 * @param jobFactory
	 */
	public LayerCommunicationThread(
			Context context,
			String threadName,
			ILayerCommunicationEventDeliveryJobFactory<Context, EventType> jobFactory) {
		super(threadName.concat("-commands"));
		this.context = context;
		this.jobFactory = jobFactory;
		
		// A null factory is rejected because the delivery thread calls createJob on every pass.
		if (jobFactory == null) {
			throw new IllegalArgumentException("Job factory required");
		}
		
		// Daemon threads do not keep the JVM alive; commands run at minimum priority while
		// delivery runs at maximum.
		setDaemon(true);
		setPriority(Thread.MIN_PRIORITY);

		//create event delivery thread
		deliveryThread = new EventDeliveryThread(threadName);
	}
	
	public void addListener(ILayerEventListener<Context, EventType> listener) {
		synchronized (listenerList) {
			// Adding a listener that is already registered (by equals) changes nothing.
			if (listenerList.contains(listener)) {
				return;
			}
			listenerList.add(listener);
		}
	}
	public void removeListener(ILayerEventListener<Context, EventType> listener) {
		synchronized (listenerList) {
			listenerList.remove(listener);
		}
	}
	
	/**
	 * Main thread of command processing
	 */
	@Override
	public void run() {
		stop = false;

		//start event delivery thread
		deliveryThread.start();
		
		while (!stop) {
			// Cleared on each pass so a finished command is not reported as running.
			currentCommandInExecution = null;
			Collection<? extends EventType> listEvents = null;

			//check if another input object is available
			synchronized (listCommandQueue) {
				if (!listCommandQueue.isEmpty()) {
					// Set under the same lock as the removal, so a caller never sees an empty
					// queue with a false flag while a command is being taken.
					inCommandProcessing = true;
					//get next command
					currentCommandInExecution = listCommandQueue.remove();
				}
			}
			
			//call the command
			if (currentCommandInExecution != null) {
				LOG.log(Level.FINER, new StringBuilder(getName())
						.append(": Execute command ").append(
								currentCommandInExecution.toString()).toString());

				// Keyed by this thread's hashCode; hidden again below once the queue drains.
				Activator.showBackroundActivityIndicatorWith(hashCode(), null);

				//execute
				try {
					// Any exception from execute is logged and the loop moves on to the next
					// command.
					listEvents = currentCommandInExecution.execute(context);

					//deliver listener callback events
					if (listEvents != null && !listEvents.isEmpty()) {
						synchronized (listEventsToDeliver) {
							listEventsToDeliver.addAll(listEvents);
							//wakeup event delivery thread
							listEventsToDeliver.notifyAll();
						}
					}
				} catch (final Exception ex) {
					LOG.log(Level.WARNING, "Command failed", ex); 
				}
			}

			synchronized (listCommandQueue) {
				currentCommandInExecution = null;
				// With commands still queued the loop goes straight to the next one; only an empty
				// queue hides the indicator and waits.
				if (listCommandQueue.isEmpty()) {
					//nothing to do, post hide activity job
					Activator.hideBackroundActivityIndicatorWith(hashCode());
					//wait
					try {
						inCommandProcessing = false;
						// shutdown needs this lock to notify, so a stop set just after this check
						// still wakes the wait.
						if (!stop) {
							listCommandQueue.wait();
						}
					} catch (InterruptedException ex) {
						// An interrupt is treated like shutdown.
						LOG.info(getName() + " interrupted, no more events will be delivered.");
						stop = true;
					}
				}
			}
		}

		// After the loop, queued commands are dropped, listeners are removed and the delivery
		// thread is woken so it sees stop and ends.
		inCommandProcessing = false;
		synchronized (listCommandQueue) {
			listCommandQueue.clear();
		}
		synchronized (listenerList) {
			listenerList.clear();
		}
		synchronized (listEventsToDeliver) {
			listEventsToDeliver.notifyAll();
		}
	}
	
	/**
	 * A null filter reports whether a command is running or queued. Otherwise only queued commands
	 * are checked, copied so the filter runs outside the lock, in queue order. Example: queue A,
	 * B, C where only C matches, and tryMore is false after A: the method returns false.
	 */
	public boolean inCommandProcessing(ICommandFilter<Context, EventType> filter) {
		List<ILayerCommand<Context, EventType>> commandsCopy = null;
		synchronized (listCommandQueue) {
			if (filter == null) {
				if (inCommandProcessing) {
					return true;
				}
				return !listCommandQueue.isEmpty(); 
			}
			
			//create access copy for filter
			commandsCopy = new ArrayList<ILayerCommand<Context,EventType>>(listCommandQueue);
		}
		
		for (ILayerCommand<Context, EventType> command : commandsCopy) {
			if (filter.isAffectedCommand(command)) {
				return true;
			}
			if (!filter.tryMore()) {
				break;
			}
		}
		return false;
	}
	
	
	/**
	 * Add a new command to the working queue.
	 * 
	 * @param command
	 */
	public void addCommand(ILayerCommand<Context, EventType> command) {
		// Commands arriving after shutdown are dropped silently, as are null commands.
		if (stop) {
			return;
		}
		if (command == null) {
			return;
		}

		synchronized (listCommandQueue) {
			try {
				// prepare runs while the queue lock is held and gets this thread as accessor;
				// reentrant monitors let it call removeCommand or findCommandsOfType. If it
				// returns false or throws, the command is not queued.
				if (!command.prepare(this)) {
					return;
				}
			} catch (Exception ex) {
				LOG.log(Level.SEVERE, "Problem preparing command, will be not processed", ex);
				return;
			}
			listCommandQueue.add(command);
			listCommandQueue.notifyAll();
		}
	}
	
	/**
	 * Outside events join the same list as command results; null is ignored.
	 */
	public void sendEvent(EventType event) {
		if (event == null) {
			return;
		}
		synchronized (listEventsToDeliver) {
			listEventsToDeliver.add(event);
			//wakeup event delivery thread
			listEventsToDeliver.notifyAll();
		}
	}
	
	/**
	 * Shutdown this thread and end any currently running operation
	 */
	public void shutdown() {
		// The running command is not interrupted; it finishes before the loop sees stop.
		stop = true;
		
		synchronized (listCommandQueue) {
			listCommandQueue.notifyAll();
		}
		synchronized (listEventsToDeliver) {
			listEventsToDeliver.notifyAll();
		}
	}

	@Override
	public boolean removeCommand(ILayerCommand command) {
		synchronized (listCommandQueue) {
			// Only queued commands can be removed; the one executing is not in the list.
			return listCommandQueue.remove(command);
		}
	}

	@Override
	public <T extends ILayerCommand> Collection<T> findCommandsOfType(
			Class<T> commandClass) {
		if (commandClass == null) {
			return Collections.emptyList();
		}
		final Collection<T> listMatchingCommands = new LinkedList<T>();
		synchronized (listCommandQueue) {
			for (ILayerCommand<Context, ?> command : listCommandQueue) {
				if (commandClass.isInstance(command)) {
					listMatchingCommands.add(commandClass.cast(command));
				}
			}
			if (currentCommandInExecution != null && commandClass.isInstance(currentCommandInExecution)) {
				listMatchingCommands.add(commandClass.cast(currentCommandInExecution));
			}
		}
		// A new list built under the lock, so the caller can iterate it without locking.
		return listMatchingCommands;
	}
}
