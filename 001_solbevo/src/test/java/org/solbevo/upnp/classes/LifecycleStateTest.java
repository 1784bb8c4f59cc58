package org.solbevo.upnp.classes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * UPnPObject compares ordinals: READY and everything after it count as initialized.
 */
class LifecycleStateTest {

	@Test
	void invalidContentIsParsedOnceAndStaysInvalid() {
		IUPnPObject object = UPnPFactory.createObject("7", "Broken", "object.item.audioItem", "<DIDL-Lite><item");

		assertEquals(LifecycleState.PREPARED, object.getLifecycleState());
		assertNull(object.getCreator());
		assertEquals(LifecycleState.INVALID, object.getLifecycleState());
		// INVALID is after READY, so no second parse happens
		assertNull(object.toXML());
		assertEquals(LifecycleState.INVALID, object.getLifecycleState());

		object.dispose();
		assertEquals(LifecycleState.DISPOSED, object.getLifecycleState());
	}
}
