/*
 * Clicking a draft posts its RecordEvent, the same type TopicBlueVoteListener and
 * TopicRedVoteListener post, so a RecordEvent subscriber gets draft clicks and votes alike.
 */
package com.velvoto.estel.viewholder;

import android.view.View;

import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.RecordEvent;

/**
 * Posts the RecordEvent itself, unwrapped, so subscribers to RecordEvent receive it directly.
 */
public final class DraftClickListener implements View.OnClickListener {
    final DraftViewHolder holder;
    final RecordEvent record;

    public DraftClickListener(DraftViewHolder holder, RecordEvent record) {
        this.holder = holder;
        this.record = record;
    }

    @Override
    public void onClick(View v) {
        BusProvider.getBus().post(record);
    }
}
