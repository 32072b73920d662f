/*
 * Row holder for a follow-list item. create inflates the item layout, and the constructor looks up
 * the avatar, name and follow-button views once and exposes them as public fields for outside
 * binding code. The avatar size is resolved once, in pixels, from a dimension resource.
 */
package com.velvoto.estel.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velvoto.estel.R;
import com.velvoto.estel.helper.DimenUtils;
import com.velvoto.estel.view.widget.follow.FollowButton;

public final class FollowUserViewHolder extends RecyclerView.ViewHolder {
    public final View rootView;
    public final SimpleDraweeView avatarView;
    public final TextView nameView;
    public final FollowButton followButton;
    /**
     * Pixel size read from the avatar_follow dimension, fixed for the holder's lifetime.
     */
    public final int avatarSize;

    public static FollowUserViewHolder create(ViewGroup parent) {
        // attachToRoot is false because RecyclerView attaches item views itself; passing the
        // parent still lets the layout's params be resolved against it.
        return new FollowUserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_follow_user, parent, false));
    }

    private FollowUserViewHolder(View view) {
        super(view);
        this.rootView = view;
        this.avatarView = (SimpleDraweeView) view.findViewById(R.id.avatar_view);
        this.nameView = (TextView) view.findViewById(R.id.name_view);
        this.followButton = (FollowButton) view.findViewById(R.id.follow_button);
        this.avatarSize = DimenUtils.getDimensionPixelSize(R.dimen.avatar_follow);
    }
}
