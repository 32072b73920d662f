/*
 * On every click with a topic, builds a new RecordEvent from 2, the topic fixed at construction
 * and null, then posts it on the shared bus. RecordEvent subscribers also receive the records
 * DraftClickListener posts, so one handler sees both.
 */
package com.velvoto.estel.viewholder.standpoint;

import android.view.View;

import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.RecordEvent;
import com.velvoto.estel.model.Topic;

/**
 * On click, posts a RecordEvent with 2 and the topic. A null topic makes the click do nothing.
 * TopicBlueVoteListener is the same except that it sends 1.
 */
public final class TopicRedVoteListener implements View.OnClickListener {
    final TopicHeaderHolder holder;
    final Topic topic;
    public TopicRedVoteListener(final TopicHeaderHolder holder, final Topic topic) {
        this.holder = holder;
        this.topic = topic;
    }
    @Override
    public void onClick(View v) {
        if (topic != null) {
            BusProvider.getBus().post(new RecordEvent(2, topic, null));
        }
    }
}
