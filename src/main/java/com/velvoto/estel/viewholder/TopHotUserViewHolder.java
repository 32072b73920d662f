/*
 * Holder for the highlighted top entries of the hot-user list. create inflates the top item
 * layout. The constructor caches the background image, avatar, name, pk count and like count views
 * as public fields for outside binding code.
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

public final class TopHotUserViewHolder extends RecyclerView.ViewHolder {
    public final SimpleDraweeView backgroundView;
    public final SimpleDraweeView avatarView;
    public final TextView nameView;
    public final TextView pkCountView;
    public final TextView likeCountView;
    /**
     * Read from avatar_hot_user, the same dimension as the ordinary hot-user row. No rootView
     * field is kept, so callers reach the root through the inherited itemView.
     */
    public final int avatarSize;

    public static TopHotUserViewHolder create(ViewGroup parent) {
        return new TopHotUserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hot_user_top, parent, false));
    }

    private TopHotUserViewHolder(View view) {
        super(view);
        this.backgroundView = (SimpleDraweeView) view.findViewById(R.id.background_view);
        this.avatarView = (SimpleDraweeView) view.findViewById(R.id.avatar_view);
        this.nameView = (TextView) view.findViewById(R.id.name_view);
        this.pkCountView = (TextView) view.findViewById(R.id.pk_count_view);
        this.likeCountView = (TextView) view.findViewById(R.id.like_count);
        this.avatarSize = DimenUtils.getDimensionPixelSize(R.dimen.avatar_hot_user);
    }
}
