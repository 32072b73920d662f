/*
 * Shows a paged list of users, each with an avatar, a name and a follow button, followed by a
 * loading footer. setUsers clears the list, and addUsers appends a response and stores its cursor
 * and has-more flag in a PagingState that the footer reads. View type 0 is a user row and 1 is the
 * footer. The footer only appears when at least one user is present.
 */
package com.velvoto.estel.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.velvoto.estel.helper.AppUtils;
import com.velvoto.estel.helper.CollectionUtils;
import com.velvoto.estel.model.User;
import com.velvoto.estel.model.UserResponse;
import com.velvoto.estel.adapter2.PagingState;
import com.velvoto.estel.viewholder.FollowUserViewHolder;
import com.velvoto.estel.viewholder.FollowUserFollowClickListener;
import com.velvoto.estel.viewholder.FollowUserClickListener;
import com.velvoto.estel.viewholder.LoadingViewHolder;

public final class UserAdapter extends BaseListAdapter<User, RecyclerView.ViewHolder> {

    private final PagingState loadMoreHelper = new PagingState();

    public PagingState getLoadMoreImpl() {
        return loadMoreHelper;
    }

    @Override
    public int getItemViewType(int position) {
        // Any position past the last user is the footer: with 20 users, position 20 gives 1.
        return position < list.size() ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 0: {
                holder = FollowUserViewHolder.create(parent);
                break;
            }
            case 1: {
                holder = LoadingViewHolder.create(parent, 0);
                break;
            }
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        switch (getItemViewType(position)) {
            case 0: {
                FollowUserViewHolder followUserViewHolder = (FollowUserViewHolder) holder;
                User user = list.get(position);
                // The avatar URI is built at the pixel size held by the holder.
                followUserViewHolder.avatarView.setImageURI(AppUtils.buildImageUri(user.getAvatar_uuid(), followUserViewHolder.avatarSize));
                followUserViewHolder.nameView.setText(user.getName());
                // Visibility and follow state are set again on every bind, replacing what a
                // previous user left on the recycled button.
                followUserViewHolder.followButton.hideIfSelf(user.getUuid());
                followUserViewHolder.followButton.setFollowState(user);
                // Separate listeners go on the button and on the whole row, and each is built with
                // this holder and user.
                followUserViewHolder.followButton.setOnClickListener(new FollowUserFollowClickListener(followUserViewHolder, user));
                followUserViewHolder.rootView.setOnClickListener(new FollowUserClickListener(followUserViewHolder, user));
                break;
            }
            case 1: {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                // The footer shows its loading state only while the last response reported more
                // users.
                loadingViewHolder.setLoading(loadMoreHelper.isHasMore());
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // An empty list gives 0 rows and no footer; otherwise the size plus one footer, so 20
        // users give 21.
        return CollectionUtils.isEmpty(list) ? 0 : list.size() + getFooterCount();
    }

    public int getHeaderCount() {
        return 0;
    }

    public int getFooterCount() {
        return 1;
    }

    public void setUsers(final UserResponse userResponse) {
        synchronized (lock) {
            list.clear();
        }

        // The clear and the append run as two separate locked steps.
        addUsers(userResponse);
    }

    public void addUsers(final UserResponse userResponse) {
        synchronized (lock) {
            // New users go after the existing ones; a user that repeats across pages is kept
            // twice.
            list.addAll(userResponse.getUserList());

            // getUser_uuids is used without a null check; each call replaces the cursor and
            // has-more flag.
            loadMoreHelper.setCursorId(userResponse.getUser_uuids().getCursor());
            loadMoreHelper.setHasMore(userResponse.getUser_uuids().isHasmore());

        }
    }
}
