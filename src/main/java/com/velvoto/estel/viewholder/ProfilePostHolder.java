/*
 * Binds one feed item to a grid cell on the profile screen: the post's cover and like count, the
 * author's avatar and name, a pk count shown only when positive, and the topic title plus the text
 * of the side the post took. Instances come only from createBlue or createRed, which inflate
 * different layouts that must share the same view IDs. Tapping the cell posts a PostClickEvent on
 * the shared bus instead of navigating directly.
 */
package com.velvoto.estel.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.PostClickEvent;
import com.velvoto.estel.helper.AppUtils;
import com.velvoto.estel.helper.DimenUtils;
import com.velvoto.estel.model.Post;
import com.velvoto.estel.model.Topic;
import com.velvoto.estel.model.User;
import com.velvoto.estel.model.base.FeedItem;
import com.velvoto.estel.viewholder.standpoint.StandpointHolder;

/**
 * 个人界面Post View Holder
 */
public final class ProfilePostHolder extends RecyclerView.ViewHolder {
    private final SimpleDraweeView coverView;
    private final SimpleDraweeView avatarView;
    private final TextView nameView;
    private final TextView supportCountView;
    private final TextView pkCountView;
    private final TextView topicTitleView;
    private final TextView topicStandpointView;
    private final View pkArrowView;
    private final View rootView;

    /**
     * Image request sizes in pixels, computed once per holder; the cover asks for half the screen
     * width, so on a 1080-pixel-wide screen it requests 540.
     */
    private final int coverWidth;
    private final int avatarSize;

    private ProfilePostHolder(View view) {
        super(view);

        rootView = view;
        coverView = (SimpleDraweeView) view.findViewById(R.id.cover_view);
        avatarView = (SimpleDraweeView) view.findViewById(R.id.avatar_view);
        nameView = (TextView) view.findViewById(R.id.name_view);
        supportCountView = (TextView) view.findViewById(R.id.support_count);
        pkCountView = (TextView) view.findViewById(R.id.pk_count_view);
        pkArrowView = view.findViewById(R.id.pk_arrow_view);
        coverWidth = App.getScreenWidth() / 2;
        avatarSize = DimenUtils.getDimensionPixelSize(R.dimen.avatar_grid);
        topicTitleView = (TextView) view.findViewById(R.id.topic_title_view);
        topicStandpointView = (TextView) view.findViewById(R.id.topic_standpoint_view);
    }

    /**
     * Expects a non-null feedItem, while post, user and topic may each be null. Holders are
     * recycled, so any view this method does not write again keeps what an earlier item put there.
     */
    public void bind(FeedItem feedItem) {
        final Post post = feedItem.getPost();
        final User user = feedItem.getUser();
        final Topic topic = feedItem.getTopic();

        // INVISIBLE rather than GONE keeps the cell's space, so the grid does not shift when an
        // item has no post.
        if (post == null) {
            rootView.setVisibility(View.INVISIBLE);
            return;
        } else {
            rootView.setVisibility(View.VISIBLE);
        }

        //资源
        coverView.setImageURI(AppUtils.buildImageUri(post.getCover_uuid(), coverWidth));
        supportCountView.setText(String.valueOf(post.getLike_count()));

        //用户信息
        if (user != null) {
            avatarView.setImageURI(AppUtils.buildImageUri(user.getAvatar_uuid(), avatarSize));
            nameView.setText(user.getName());
        }

        //pk记录
        int pkCount = post.getPked_count();
        // Zero or negative counts hide both the number and its arrow; otherwise
        // StandpointHolder.setCountText picks text and size, for example 2345 becomes "2.3k".
        if (pkCount <= 0) {
            pkCountView.setVisibility(View.GONE);
            pkArrowView.setVisibility(View.GONE);
        } else {
            pkCountView.setVisibility(View.VISIBLE);
            pkArrowView.setVisibility(View.VISIBLE);

            StandpointHolder.setCountText(pkCountView, pkCount);
        }

        //跳转到作品详情
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BusProvider.getBus().post(new PostClickEvent(post, user, topic));
            }
        });

        //话题、作品信息
        if (topic != null) {
            topicTitleView.setText(String.format(App.getContext().getString(R.string.topic_title_format), topic.getTitle()));
            // Standpoint 1 selects the topic's first text; any other value, including 0, falls
            // back to the second.
            String standpointText = post.getStandpoint() == 1 ? topic.getText_1() : topic.getText_2();
            topicStandpointView.setText(String.format(App.getContext().getString(R.string.topic_standpoint_format), standpointText));
        } else {
            // Clearing both lines keeps a recycled cell from showing the previous item's topic.
            topicTitleView.setText("");
            topicStandpointView.setText("");
        }
    }

    public static ProfilePostHolder createBlue(ViewGroup root) {
        return new ProfilePostHolder(LayoutInflater.from(root.getContext())
                .inflate(R.layout.item_grid_profile_post_blue, root, false));
    }

    public static ProfilePostHolder createRed(ViewGroup root) {
        return new ProfilePostHolder(LayoutInflater.from(root.getContext())
                .inflate(R.layout.item_grid_profile_post_red, root, false));
    }
}
