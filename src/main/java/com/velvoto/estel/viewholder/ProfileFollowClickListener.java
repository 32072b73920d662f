/*
 * Click handler for the profile header's follow button. When a user was supplied, it asks the
 * button's controller to toggle following; with a null user the click does nothing.
 */
package com.velvoto.estel.viewholder;

import android.view.View;

import com.velvoto.estel.model.User;

public final class ProfileFollowClickListener implements View.OnClickListener {
    final ProfileHeaderViewHolder holder;
    final User user;

    public ProfileFollowClickListener(ProfileHeaderViewHolder holder, User user) {
        this.holder = holder;
        this.user = user;
    }

    @Override
    public final void onClick(View view) {
        if (this.user != null) {
            holder.followButton.controller.requestFollowToggle(this.user);
        }
    }
}
