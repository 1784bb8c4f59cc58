package org.solbevo.upnp.renderer;

/**
 * Base of the renderer events: holds the event type.
 */
public abstract class AbstractRendererEvent implements IRendererEvent {

	private final EventType eventType;

	protected AbstractRendererEvent(EventType eventType) throws IllegalArgumentException {
		if (eventType == null) {
			throw new IllegalArgumentException("event type required");
		}
		this.eventType = eventType;
	}

	@Override
	public EventType getEventType() {
		return eventType;
	}
}
