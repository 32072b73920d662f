/*
 * Click handler for the profile toolbar's back arrow: any click sends a back press to the
 * fragment's host activity.
 */
package com.velvoto.estel.ui.profile;

import android.view.View;

final class ProfileBackClickListener implements View.OnClickListener {
    final ProfileFragment fragment;

    ProfileBackClickListener(ProfileFragment profileFragment) {
        this.fragment = profileFragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.getActivity().onBackPressed();
    }
}
