/*
 * Holder for the ordinary entries of the hot-user list. create inflates the normal item layout.
 * The constructor caches the rank, avatar, name, pk count and support count views as public
 * fields; the holder binds no data itself and leaves that to outside code.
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

public final class HotUserViewHolder extends RecyclerView.ViewHolder {
    public final View rootView;
    public final TextView rankView;
    public final SimpleDraweeView avatarView;
    public final TextView nameView;
    public final TextView pkCountView;
    public final TextView supportCountView;
    /**
     * Avatar pixel size from avatar_hot_user, the same dimension TopHotUserViewHolder reads, so
     * both kinds of hot-user entry request avatars at one size.
     */
    public final int avatarSize;

    public static HotUserViewHolder create(ViewGroup parent) {
        return new HotUserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hot_user_normal, parent, false));
    }

    private HotUserViewHolder(View view) {
        super(view);
        this.rootView = view;

        this.rankView = (TextView) view.findViewById(R.id.rank_view);
        this.avatarView = (SimpleDraweeView) view.findViewById(R.id.avatar_view);
        this.nameView = (TextView) view.findViewById(R.id.name_view);
        this.pkCountView = (TextView) view.findViewById(R.id.pk_count_view);
        this.supportCountView = (TextView) view.findViewById(R.id.support_count);
        this.avatarSize = DimenUtils.getDimensionPixelSize(R.dimen.avatar_hot_user);
    }
}
