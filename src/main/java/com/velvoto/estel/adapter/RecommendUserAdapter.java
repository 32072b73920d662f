/*
 * Shows a ranked list of recommended users from BaseListAdapter's list. The first user is drawn in
 * a larger top layout over a postprocessed copy of their avatar, the rest as numbered rows, and a
 * loading footer comes last. appendUsers adds a page and records its cursor and has-more flag
 * under the base class's lock. refreshUsers empties the list first and then appends. The footer
 * row is counted even when the list is empty.
 */
package com.velvoto.estel.adapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.helper.BlurPostprocessor;
import com.velvoto.estel.helper.CollectionUtils;
import com.velvoto.estel.helper.AppUtils;
import com.velvoto.estel.model.RecommendUserList;
import com.velvoto.estel.model.User;
import com.velvoto.estel.model.base.PkUserItem;
import com.velvoto.estel.adapter2.PagingState;
import com.velvoto.estel.viewholder.HotUserViewHolder;
import com.velvoto.estel.viewholder.HotUserClickListener;
import com.velvoto.estel.viewholder.LoadingViewHolder;
import com.velvoto.estel.viewholder.TopHotUserViewHolder;
import com.velvoto.estel.viewholder.TopHotUserClickListener;

public final class RecommendUserAdapter extends BaseListAdapter<PkUserItem, RecyclerView.ViewHolder> {
    /**
     * Returned by getLoadMoreImpl. Its has-more flag drives the footer's loading state.
     */
    private final PagingState loadMoreImpl = new PagingState();

    public PagingState getLoadMoreImpl() {
        return loadMoreImpl;
    }

    @Override
    public int getItemViewType(int position) {
        // With 4 users, positions 0 to 3 give types 0, 1, 1, 1, and position 4 gives the footer
        // type 2.
        if (position < list.size()) {
            return position == 0 ? 0 : 1;
        } else {
            return 2;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 0:
                holder = TopHotUserViewHolder.create(parent);
                break;
            case 1:
                holder = HotUserViewHolder.create(parent);
                break;
            case 2:
                holder = LoadingViewHolder.create(parent, 0);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 0: {
                TopHotUserViewHolder topHolder = (TopHotUserViewHolder) holder;
                PkUserItem item = list.get(position);
                User user = item.getUser();
                Uri uri = AppUtils.buildImageUri(user.getAvatar_uuid(), topHolder.avatarSize);
                // the background shows the avatar through the postprocessor
                BlurPostprocessor postprocessor = new BlurPostprocessor(App.getContext());
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).setPostprocessor(postprocessor).build();
                // setOldController hands Fresco the background view's current controller so it can
                // be reused when this holder is rebound.
                PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request).setOldController(topHolder.backgroundView.getController()).build();
                topHolder.backgroundView.setController(controller);
                topHolder.avatarView.setImageURI(uri);
                topHolder.nameView.setText(user.getName());
                int pkedCount = item.getPkedCount();
                int likedCount = item.getLikedCount();
                // Each label is the localized string, a space and the count, e.g. the pk_count
                // text followed by " 12".
                topHolder.pkCountView.setText(App.getContext().getString(R.string.pk_count) + " " + pkedCount);
                topHolder.likeCountView.setText(App.getContext().getString(R.string.like_count) + " " + likedCount);
                topHolder.avatarView.setOnClickListener(new TopHotUserClickListener(topHolder, user));
                break;
            }
            case 1: {
                HotUserViewHolder userHolder = (HotUserViewHolder) holder;
                PkUserItem item = list.get(position);
                // Rank is 1-based from the position. The top user at position 0 is rank 1, so the
                // first numbered row shows "2.".
                int rank = position + 1;
                User user = item.getUser();
                userHolder.avatarView.setImageURI(AppUtils.buildImageUri(user.getAvatar_uuid(), userHolder.avatarSize));
                userHolder.nameView.setText(user.getName());
                int pkedCount = item.getPkedCount();
                int likedCount = item.getLikedCount();
                userHolder.pkCountView.setText(String.valueOf(pkedCount));
                userHolder.supportCountView.setText(String.valueOf(likedCount));
                userHolder.rankView.setText(rank + ".");
                // Ranks up to 3 are yellow. Rank 1 is drawn by the top layout, so only ranks 2 and
                // 3 show yellow here.
                userHolder.rankView.setTextColor(App.getContext().getResources()
                        .getColor(rank <= 3 ? R.color.text_yellow_primary : R.color.text_black_primary));
                userHolder.rootView.setOnClickListener(new HotUserClickListener(userHolder, user));
                break;
            }
            case 2:
                ((LoadingViewHolder) holder).setLoading(loadMoreImpl.isHasMore());
                break;
        }
    }

    @Override
    public int getItemCount() {
        // The footer is always added, so an empty list still yields one row.
        int count = CollectionUtils.isEmpty(list) ? 0 : list.size();
        return count + getFooterCount();
    }

    public int getHeaderCount() {
        return 0;
    }

    public int getFooterCount() {
        return 1;
    }

    public void appendUsers(RecommendUserList response) {
        synchronized (lock) {
            list.addAll(response.getUserList());
            // save cursor
            loadMoreImpl.setCursorId(response.getRecommend_user_uuids().getCursor());
            loadMoreImpl.setHasMore(response.getRecommend_user_uuids().isHasmore());
        }
    }

    /**
     * Clears under the lock and then reuses appendUsers, so the cursor and has-more flag are
     * replaced by the new response's values.
     */
    public void refreshUsers(RecommendUserList response) {
        synchronized (lock) {
            list.clear();
        }
        appendUsers(response);
    }
}
