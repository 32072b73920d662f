/*
 * Loads the next page of whichever list the profile adapter shows once scrolling stops at the end
 * of the grid. Counts come from the fragment's GridLayoutManager. For list type 0 it requests
 * posts with the post load-more state and postCallback, and for any other type it requests topics
 * with topicCallback. Each branch checks only its own canLoadMore, so paging one list does not
 * depend on the other's state.
 */
package com.velvoto.estel.ui.profile;

import android.support.v7.widget.RecyclerView;

import com.velvoto.estel.api.ApiClient;

final class ProfileScrollListener extends RecyclerView.OnScrollListener {
    final ProfileFragment fragment;

    ProfileScrollListener(ProfileFragment profileFragment) {
        this.fragment = profileFragment;
    }

    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // Example: itemCount 30, firstVisible 24, visibleCount 6 gives 30 >= 30, so the next page
        // loads. An empty list never triggers.
        int itemCount = fragment.layoutManager.getItemCount();
        int firstVisible = fragment.layoutManager.findFirstVisibleItemPosition();
        int visibleCount = fragment.layoutManager.getChildCount();

        // load the next page of the shown list once scrolling stops at its end
        if (fragment.getProfileAdapter().getListType() == 0) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                    itemCount > 0 && firstVisible + visibleCount >= itemCount &&
                    fragment.getProfileAdapter().getPostLoadMoreImpl().canLoadMore()) {

                // Set before the fetch, matching what postCallback.onStart does; postCallback
                // clears it on data or error.
                fragment.getProfileAdapter().getPostLoadMoreImpl().setListLoading(true);
                ApiClient.fetchPosts(fragment.userUuid, fragment.getProfileAdapter().getPostLoadMoreImpl(), fragment.postCallback);
            }
        } else {
            if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                    itemCount > 0 && firstVisible + visibleCount >= itemCount &&
                    fragment.getProfileAdapter().getTopicLoadMoreImpl().canLoadMore()) {

                // Set before the fetch, as for posts; topicCallback clears it on data or error.
                fragment.getProfileAdapter().getTopicLoadMoreImpl().setListLoading(true);
                ApiClient.fetchTopics(fragment.userUuid, fragment.getProfileAdapter().getTopicLoadMoreImpl(), fragment.topicCallback);
            }
        }
    }
}
