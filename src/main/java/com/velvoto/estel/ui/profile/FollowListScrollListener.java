package com.velvoto.estel.ui.profile;

import android.support.v7.widget.RecyclerView;

/**
 * Requests the next follow page when scrolling settles at the bottom.
 */
final class FollowListScrollListener extends RecyclerView.OnScrollListener {
    final FollowListFragment fragment;

    FollowListScrollListener(FollowListFragment followListFragment) {
        this.fragment = followListFragment;
    }

    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // Example: itemCount 20, firstVisible 15, visibleCount 5 gives 20 >= 20, so the next page
        // loads. An empty list never triggers.
        int itemCount = fragment.layoutManager.getItemCount();
        int firstVisible = fragment.layoutManager.findFirstVisibleItemPosition();
        int visibleCount = fragment.layoutManager.getChildCount();

        // load the next page once scrolling stops at the end of the list
        if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                itemCount > 0 && firstVisible + visibleCount >= itemCount &&
                fragment.getAdapter().getLoadMoreImpl().canLoadMore()) {
            // Marked loading before the request starts so the flag is set before the callback
            // runs.
            fragment.getAdapter().getLoadMoreImpl().setListLoading(true);
            fragment.loadList(false);
        }
    }
}
