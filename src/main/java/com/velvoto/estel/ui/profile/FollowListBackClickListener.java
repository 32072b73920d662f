/*
 * Click handler for the follow list toolbar's back arrow: any click sends a back press to the
 * fragment's host activity.
 */
package com.velvoto.estel.ui.profile;

import android.view.View;

final class FollowListBackClickListener implements View.OnClickListener {
    final FollowListFragment fragment;

    FollowListBackClickListener(FollowListFragment followListFragment) {
        this.fragment = followListFragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.getActivity().onBackPressed();
    }
}
