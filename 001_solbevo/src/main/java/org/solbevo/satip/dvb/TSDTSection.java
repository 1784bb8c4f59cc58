/*
 * Parses a TSDT section payload as a plain descriptor list. Descriptors are read until only the
 * four trailing CRC bytes remain, the CRC is then consumed unchecked, and null descriptors are
 * dropped.
 */
package org.solbevo.satip.dvb;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;

public class TSDTSection extends AbstractSection {

	final private Collection<IDescriptor> descriptors = new LinkedList<IDescriptor>();

	public TSDTSection(final int sectionIndex, final int payloadLength) {
		super(sectionIndex, payloadLength);
	}

	void addDescriptor(final IDescriptor descriptor) {
		if (descriptor == null) {
			return;
		}
		this.descriptors.add(descriptor);
	}

	@Override
	public void processSection() throws IOException {
		initializeParserWithPayload();
		while (getBufferRemainingNumberOfBytes() - 4 > 0) {
			final IDescriptor d = parseDescriptor();
			this.addDescriptor(d);
		}
		getLongWord(); // CRC32
	}
}
