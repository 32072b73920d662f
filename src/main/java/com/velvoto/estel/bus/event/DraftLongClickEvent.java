/*
 * Pairs the long-pressed draft's RecordEvent with its list position, so a subscriber can act on
 * the draft and update that row.
 */
package com.velvoto.estel.bus.event;

/**
 * A draft was long-pressed: offer its menu.
 */
public class DraftLongClickEvent {
    private final RecordEvent recordEvent;
    private final int position;

    public DraftLongClickEvent(RecordEvent recordEvent, int position) {
        this.recordEvent = recordEvent;
        this.position = position;
    }

    public RecordEvent getRecordEvent() {
        return recordEvent;
    }

    public int getPosition() {
        return position;
    }
}
