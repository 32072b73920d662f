/*
 * Posts a UserClickEvent for the captured user on click. CommentUserClickListener and
 * NotifyRowClickListener post the same event, so one subscriber serves all three.
 */
package com.velvoto.estel.viewholder.notify;

import android.view.View;

import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.UserClickEvent;
import com.velvoto.estel.model.User;

/**
 * On click, posts a UserClickEvent for the user given at construction.
 */
public final class NotifyAvatarClickListener implements View.OnClickListener {
    final NotifyItemHolder holder;
    final User user;
    public NotifyAvatarClickListener(final NotifyItemHolder holder, final User user) {
        this.holder = holder;
        this.user = user;
    }
    @Override
    public void onClick(View v) {
        // The user goes on the event as given, even when null.
        BusProvider.getBus().post(new UserClickEvent(user));
    }
}
