/*
 * Holds one elementary stream from a PMT entry: its stream type, its PID and the descriptors
 * parsed for it. PMTSection.processSection builds the instances and exposes them through the
 * IStream interface.
 */
package org.solbevo.satip.dvb;

import java.util.Collection;
import java.util.LinkedList;

import org.solbevo.satip.IStream;

public final class ProgramStreamDefinition implements IStream {

	private final int streamType;
	private final int elementaryPID;
	final private Collection<IDescriptor> streamDescriptors = new LinkedList<IDescriptor>();

	public ProgramStreamDefinition(final int streamType, final int elementaryPID) {
		this.streamType = streamType;
		this.elementaryPID = elementaryPID;
	}

	/**
	 * Null descriptors are ignored, so a parse that yields no descriptor leaves the list
	 * unchanged.
	 */
	void addStreamDescriptor(final IDescriptor descriptor) {
		if (descriptor == null) {
			return;
		}
		this.streamDescriptors.add(descriptor);
	}

	@Override
	public int getStreamType() {
		return this.streamType;
	}

	@Override
	public int getElementaryPID() {
		return this.elementaryPID;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("ProgramStreamDefinition [streamType=");
		// The type is printed in decimal and hex, e.g. 27 becomes "27 (0x1b)".
		builder.append(Integer.toString(this.streamType));
		builder.append(" (0x");
		builder.append(Integer.toHexString(this.streamType));
		builder.append(")");
		builder.append(", elementaryPID=");
		builder.append(elementaryPID);
		if (streamDescriptors != null) {
			builder.append(", ");
			builder.append("streamDescriptors=");
			builder.append(streamDescriptors);
		}
		builder.append("]");
		return builder.toString();
	}
}
