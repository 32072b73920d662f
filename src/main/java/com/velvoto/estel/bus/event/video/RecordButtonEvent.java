/*
 * Carries the button's state at tap time, so a subscriber can branch on it without reading the
 * view.
 */
package com.velvoto.estel.bus.event.video;

/**
 * Record tapped on a record screen; activated is the button's state when tapped.
 */
public class RecordButtonEvent {
    private final boolean activated;

    public RecordButtonEvent(boolean activated) {
        this.activated = activated;
    }

    public boolean isActivated() {
        return activated;
    }
}
