/*
 * Click handler for a top entry of the hot-user list. Each click posts a new UserClickEvent on the
 * bus returned by BusProvider, carrying the user captured at construction; the entry does nothing
 * else itself.
 */
package com.velvoto.estel.viewholder;

import android.view.View;

import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.UserClickEvent;
import com.velvoto.estel.model.User;

public final class TopHotUserClickListener implements View.OnClickListener {
    final TopHotUserViewHolder holder;
    final User user;

    public TopHotUserClickListener(TopHotUserViewHolder holder, User user) {
        this.holder = holder;
        this.user = user;
    }

    @Override
    public final void onClick(View view) {
        BusProvider.getBus().post(new UserClickEvent(this.user));
    }
}
