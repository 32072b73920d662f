/*
 * Tapping the view posts a CommentClickEvent that wraps the comment captured at construction; the
 * listener does no handling of its own.
 */
package com.velvoto.estel.viewholder;

import android.view.View;

import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.CommentClickEvent;
import com.velvoto.estel.model.base.CommentItem;

/**
 * Click listener that posts the comment it was built with to the shared bus. Handling is left to
 * subscribers.
 */
public final class CommentClickListener implements View.OnClickListener {
    final CommentViewHolder holder;
    final CommentItem comment;

    public CommentClickListener(CommentViewHolder holder, CommentItem comment) {
        this.holder = holder;
        this.comment = comment;
    }

    @Override
    public void onClick(View v) {
        // A new event is made on each click. To post a different comment, the view needs a new
        // listener.
        BusProvider.getBus().post(new CommentClickEvent(comment));
    }
}
