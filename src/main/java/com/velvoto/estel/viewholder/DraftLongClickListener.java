/*
 * Long-pressing a draft posts a DraftLongClickEvent that carries its record and a position; what
 * happens next is left to subscribers.
 */
package com.velvoto.estel.viewholder;

import android.view.View;

import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.DraftLongClickEvent;
import com.velvoto.estel.bus.event.RecordEvent;

/**
 * Long-press listener that posts the draft together with the position given when it was built.
 */
public final class DraftLongClickListener implements View.OnLongClickListener {
    final DraftViewHolder holder;
    final RecordEvent record;
    /**
     * This is the value given at construction, not the holder's current adapter position.
     */
    final int position;

    public DraftLongClickListener(DraftViewHolder holder, RecordEvent record, int position) {
        this.holder = holder;
        this.record = record;
        this.position = position;
    }

    @Override
    public boolean onLongClick(View v) {
        // A fresh event is built on each long press from the two values fixed at construction, so
        // a row bound to another item needs a new listener.
        BusProvider.getBus().post(new DraftLongClickEvent(record, position));
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
