/*
 * Click handler for the follow control of a user row. It posts no bus event; it calls toggleFollow
 * on the holder's FollowButton with the user captured at construction.
 */
package com.velvoto.estel.viewholder;

import android.view.View;

import com.velvoto.estel.model.User;

public final class FollowUserFollowClickListener implements View.OnClickListener {
    final FollowUserViewHolder holder;
    final User user;

    public FollowUserFollowClickListener(FollowUserViewHolder holder, User user) {
        this.holder = holder;
        this.user = user;
    }

    @Override
    public final void onClick(View view) {
        this.holder.followButton.toggleFollow(this.user);
    }
}
