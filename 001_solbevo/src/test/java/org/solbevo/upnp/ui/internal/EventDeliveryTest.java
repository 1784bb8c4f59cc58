package org.solbevo.upnp.ui.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.solbevo.upnp.misc.ILayerEventListener;

/**
 * The job factory the server, renderer and connector mediators hand their events to.
 */
class EventDeliveryTest {

	@Test
	void eventsReachTheListenerWhileNoShellIsActive() throws Exception {
		Display display = Display.getDefault();
		List<String> received = new ArrayList<String>();
		ILayerEventListener<String, String> listener = (context, event) -> received.add(context + ":" + event);
		Job job = new UILayerCommunicationEventDeliveryJobFactory<String, String>(display).createJob("server",
				Collections.singletonList(listener), Arrays.asList("root", "children"));

		// as after a dialog closed, or while the user works in another program
		assertNull(display.getActiveShell());
		job.schedule();
		for (long end = System.currentTimeMillis() + 10000; job.getResult() == null && System.currentTimeMillis() < end;)
			if (!display.readAndDispatch())
				Thread.sleep(10);
		assertEquals(Arrays.asList("server:root", "server:children"), received);
	}
}
