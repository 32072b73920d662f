/*
 * Click handler for a user row in a follow list. Each click posts a new UserClickEvent on the bus
 * returned by BusProvider, carrying the user captured at construction; the row does nothing else
 * itself.
 */
package com.velvoto.estel.viewholder;

import android.view.View;

import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.UserClickEvent;
import com.velvoto.estel.model.User;

public final class FollowUserClickListener implements View.OnClickListener {
    final FollowUserViewHolder holder;
    final User user;

    public FollowUserClickListener(FollowUserViewHolder holder, User user) {
        this.holder = holder;
        this.user = user;
    }

    @Override
    public final void onClick(View view) {
        BusProvider.getBus().post(new UserClickEvent(this.user));
    }
}
