/*
 * Carries an analytics event id over the bus. Subclasses only mark which kind of tap produced it.
 */
package com.velvoto.estel.bus.event.stat;

/**
 * An analytics event; the post page logs its id.
 */
public class MobEvent {
    private final String eventId;

    public MobEvent(String eventId) {
        this.eventId = eventId;
    }

    public String getEventId() {
        return eventId;
    }
}
