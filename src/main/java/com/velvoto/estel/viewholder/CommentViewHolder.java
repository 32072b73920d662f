/*
 * Inflates the comment row layout and keeps references to its avatar, name, time and comment views
 * so that a binder can fill them. The constructor is private, so holders come only from create,
 * which inflates against the parent without attaching to it.
 */
package com.velvoto.estel.viewholder;

import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velvoto.estel.R;
import com.velvoto.estel.helper.DimenUtils;

public final class CommentViewHolder extends RecyclerView.ViewHolder {
    public final SimpleDraweeView avatarView;
    public final TextView nameView;
    public final TextView createTimeView;

    public final TextView commentView;

    /**
     * The pixel size of the comment avatar dimension, computed for each holder instance.
     */
    public final int avatarSize = DimenUtils.getDimensionPixelSize(R.dimen.avatar_comment);

    private CommentViewHolder(View view) {
        super(view);

        avatarView = ((SimpleDraweeView) view.findViewById(R.id.avatar_view));
        nameView = ((TextView) view.findViewById(R.id.name_view));
        createTimeView = ((TextView) view.findViewById(R.id.create_time_view));
        commentView = ((TextView) view.findViewById(R.id.comment_view));

        // LinkMovementMethod makes clickable spans in the comment text respond to taps; without
        // it, links in that text would not react.
        commentView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static CommentViewHolder create(ViewGroup parent) {
        // attachToRoot is false because RecyclerView attaches the row itself, while the parent
        // still supplies the layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent, false);
        return new CommentViewHolder(view);
    }
}
