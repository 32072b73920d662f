/*
 * Renders one notification row: title and description text, the actor's avatar, and the related
 * post's cover framed in a color that follows the post's standpoint. Taps become bus events,
 * UserClickEvent for the avatar and PostClickEvent for the cover, while a tap on the row picks one
 * or the other by notification type. Subclasses such as NotifyCommentHolder only swap the layout.
 */
package com.velvoto.estel.viewholder.notify;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.PostClickEvent;
import com.velvoto.estel.bus.event.UserClickEvent;
import com.velvoto.estel.helper.AppUtils;
import com.velvoto.estel.helper.DimenUtils;
import com.velvoto.estel.model.Notification;
import com.velvoto.estel.model.Post;
import com.velvoto.estel.model.Topic;
import com.velvoto.estel.model.User;

public class NotifyItemHolder extends RecyclerView.ViewHolder {
    public final SimpleDraweeView avatarView;
    public final SimpleDraweeView coverView;
    public final TextView titleView;
    public final TextView descriptionView;
    public final View rootView;

    /**
     * Both sizes come from the same dimension, so cover and avatar images are requested at an
     * equal pixel size.
     */
    private final int coverSize;
    public final int avatarSize;

    public NotifyItemHolder(View view) {
        super(view);

        rootView = view;
        avatarView = (SimpleDraweeView) view.findViewById(R.id.avatar_view);
        coverView = (SimpleDraweeView) view.findViewById(R.id.cover_view);
        titleView = (TextView) view.findViewById(R.id.title_view);
        descriptionView = (TextView) view.findViewById(R.id.description_view);

        coverSize = DimenUtils.getDimensionPixelSize(R.dimen.avatar_notify);
        avatarSize = coverSize;
    }

    /**
     * user and post are dereferenced without a check, so callers must pass them non-null; pkUser
     * and topic are only forwarded into PostClickEvent. Being final, this binding cannot be
     * changed by subclasses.
     */
    public final void bind(final Notification notification, final Post post, final User user, final User pkUser, final Topic topic) {
        titleView.setText(notification.getTitle());
        descriptionView.setText(notification.getDesc());

        avatarView.setImageURI(AppUtils.buildImageUri(user.getAvatar_uuid(), avatarSize));

        //coverView边框
        RoundingParams coverParams = coverView.getHierarchy().getRoundingParams();
        coverParams.setBorder(App.getContext().getResources().getColor(
                post.getStandpoint() == 1 ? R.color.primary_blue : R.color.primary_red),
                coverParams.getBorderWidth());
        coverView.getHierarchy().setRoundingParams(coverParams);

        coverView.setImageURI(AppUtils.buildImageUri(post.getCover_uuid(), coverSize));

        //点击事件
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BusProvider.getBus().post(new UserClickEvent(user));
            }
        });
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //根据通知类型跳转到用户或作品
                switch (notification.getType()) {
                    case 1:
                    case 2:
                        BusProvider.getBus().post(new UserClickEvent(user));
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                        BusProvider.getBus().post(new PostClickEvent(post, pkUser, topic));
                        break;
                }
            }
        });
        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BusProvider.getBus().post(new PostClickEvent(post, pkUser, topic));
            }
        });
    }

    public static NotifyItemHolder create(ViewGroup root) {
        return new NotifyItemHolder(LayoutInflater.from(root.getContext())
                .inflate(R.layout.item_notify_item, root, false));
    }
}
