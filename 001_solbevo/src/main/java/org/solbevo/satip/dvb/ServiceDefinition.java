/*
 * Holds one service entry from an SDT: its id, EIT flags, running status, free CA mode and
 * attached descriptors. SDTSection fills the descriptors through addStreamDescriptor. Callers then
 * ask whether the service is running and use determineServiceName to get its ServiceDescriptor.
 */
package org.solbevo.satip.dvb;

import java.util.Collection;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.solbevo.satip.ts.descriptor.ServiceDescriptor;

public class ServiceDefinition {

	private static final Logger LOG = Logger.getLogger(ServiceDefinition.class
			.getName());

	private final int ServiceId;
	private final boolean EITSchedule;
	private final boolean EITPresentFollowing;
	/**
	 * A 3-bit value read from the SDT, so 0 to 7; isServiceRunning treats only 4 as running.
	 */
	private final long RunningStatus;
	private final boolean FreeCAMode;

	final private Collection<IDescriptor> streamDescriptors = new LinkedList<IDescriptor>();

	public ServiceDefinition(final int ServiceId, final boolean EITSchedule,
			final boolean EITPresentFollowing, final long RunningStatus,
			final boolean FreeCAMode) {
		this.ServiceId = ServiceId;
		this.EITSchedule = EITSchedule;
		this.EITPresentFollowing = EITPresentFollowing;
		this.RunningStatus = RunningStatus;
		this.FreeCAMode = FreeCAMode;
	}

	/**
	 * Nulls are dropped, so determineServiceName only scans real descriptors.
	 */
	void addStreamDescriptor(final IDescriptor descriptor) {
		if (descriptor == null) {
			return;
		}
		this.streamDescriptors.add(descriptor);
	}

	/**
	 * Returns the live collection, not a copy.
	 */
	public Collection<IDescriptor> getStreamDescriptors() {
		return streamDescriptors;
	}

	public boolean isServiceRunning() {
		// Running status 4 means "running" (ETSI EN 300 468)
		if (this.RunningStatus == 4) {
			return true;
		}
		return false;
	}

	/**
	 * Collects every ServiceDescriptor in insertion order and returns the first. More than one
	 * only logs a warning. If there are none, LinkedList.getFirst throws NoSuchElementException,
	 * so callers must handle a service that carries no service descriptor.
	 */
	public ServiceDescriptor determineServiceName() {
		final LinkedList<ServiceDescriptor> names = new LinkedList<>();
		for (final IDescriptor descriptor : this.streamDescriptors) {
			if (descriptor instanceof ServiceDescriptor) {
				names.add((ServiceDescriptor) descriptor);
			}
		}
		if (names.size() > 1) {
			LOG.log(Level.WARNING, "More then one service descriptor available");
		}
		return names.getFirst();
	}

	public int getServiceId() {
		return this.ServiceId;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("ServiceDefinition [ServiceId=");
		builder.append(ServiceId);
		builder.append(", EITSchedule=");
		builder.append(EITSchedule);
		builder.append(", EITPresentFollowing=");
		builder.append(EITPresentFollowing);
		builder.append(", RunningStatus=");
		builder.append(RunningStatus);
		builder.append(", FreeCAMode=");
		builder.append(FreeCAMode);
		builder.append(", ");
		if (streamDescriptors != null) {
			builder.append("streamDescriptors=");
			builder.append(streamDescriptors);
		}
		builder.append("]");
		return builder.toString();
	}
}
