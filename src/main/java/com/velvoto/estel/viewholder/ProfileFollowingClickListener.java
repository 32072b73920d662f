/*
 * Posts a ProfileTabEvent with the user's uuid and tab 0 when clicked. ProfileFansClickListener is
 * the same with tab 1, so the index alone tells subscribers which one fired.
 */
package com.velvoto.estel.viewholder;

import android.view.View;

import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.ProfileTabEvent;
import com.velvoto.estel.model.User;

public final class ProfileFollowingClickListener implements View.OnClickListener {
    final ProfileHeaderViewHolder holder;
    final User user;

    /**
     * user may be null; the check runs at each click, not here.
     */
    public ProfileFollowingClickListener(ProfileHeaderViewHolder holder, User user) {
        this.holder = holder;
        this.user = user;
    }

    @Override
    public final void onClick(View view) {
        // Does nothing without a user. Otherwise it posts the user's uuid with tab index 0.
        if (this.user != null) {
            BusProvider.getBus().post(new ProfileTabEvent(this.user.getUuid(), 0));
        }
    }
}
