/*
 * Posts a UserClickEvent for the captured user, the same event type the notification listeners
 * post, so one UserClickEvent subscriber receives user taps from both places.
 */
package com.velvoto.estel.viewholder;

import android.view.View;

import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.UserClickEvent;
import com.velvoto.estel.model.User;

/**
 * Click listener that posts the user it was built with to the shared bus as a UserClickEvent.
 */
public final class CommentUserClickListener implements View.OnClickListener {
    final CommentViewHolder holder;
    final User user;

    public CommentUserClickListener(CommentViewHolder holder, User user) {
        this.holder = holder;
        this.user = user;
    }

    @Override
    public void onClick(View v) {
        // The user is posted as given, null included.
        BusProvider.getBus().post(new UserClickEvent(user));
    }
}
