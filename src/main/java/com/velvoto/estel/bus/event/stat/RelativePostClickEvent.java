/*
 * Adds no state; its type alone lets subscribers tell related-post taps apart.
 */
package com.velvoto.estel.bus.event.stat;

/**
 * A related post was tapped on the post page.
 */
public class RelativePostClickEvent extends MobEvent {
    public RelativePostClickEvent(String eventId) {
        super(eventId);
    }
}
