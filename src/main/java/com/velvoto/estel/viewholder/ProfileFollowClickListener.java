package com.velvoto.estel.viewholder;

import android.view.View;

import com.velvoto.estel.model.User;
import com.velvoto.estel.view.widget.follow.ProfileFollowButton;

public final class ProfileFollowClickListener implements View.OnClickListener {
    final ProfileHeaderViewHolder holder;
    final User user;

    public ProfileFollowClickListener(ProfileHeaderViewHolder holder, User user) {
        this.holder = holder;
        this.user = user;
    }

    @Override
    public final void onClick(View view) {
        // With a null user the click does nothing. Otherwise the toggle goes through the button's
        // controller, not the button itself.
        if (this.user != null) {
            ProfileFollowButton button = holder.followButton;
            User target = this.user;
            button.controller.requestFollowToggle(target);
        }
    }
}
