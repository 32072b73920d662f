/*
 * Binds feed items into grid or related-list cells of the standpoint screen, showing the cover,
 * author, like count, pk count and a marker for posts already played. Four factories inflate blue,
 * red and their related variants from layouts that must share the same view IDs. Clicks go out as
 * bus events, and the static setCountText is also used by ProfilePostHolder to render pk counts.
 */
package com.velvoto.estel.viewholder.standpoint;

import android.net.Uri;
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
import com.velvoto.estel.bus.event.stat.RelativePostClickEvent;
import com.velvoto.estel.helper.AppUtils;
import com.velvoto.estel.helper.DimenUtils;
import com.velvoto.estel.model.Post;
import com.velvoto.estel.model.Topic;
import com.velvoto.estel.model.User;
import com.velvoto.estel.model.base.FeedItem;

/**
 * 立场界面item view holder
 */
public final class StandpointHolder extends RecyclerView.ViewHolder {
    private final SimpleDraweeView coverView;
    private final SimpleDraweeView avatarView;
    private final TextView nameView;
    private final TextView supportCountView;
    private final TextView pkCountView;
    private final View pkArrowView;
    private final View watchedView;
    private final View rootView;

    private final int coverWidth;
    private final int avatarSize;

    private StandpointHolder(View view) {
        super(view);

        rootView = view;
        coverView = (SimpleDraweeView) view.findViewById(R.id.cover_view);
        avatarView = (SimpleDraweeView) view.findViewById(R.id.avatar_view);
        nameView = (TextView) view.findViewById(R.id.name_view);
        supportCountView = (TextView) view.findViewById(R.id.support_count);
        pkCountView = (TextView) view.findViewById(R.id.pk_count_view);
        pkArrowView = view.findViewById(R.id.pk_arrow_view);
        watchedView = view.findViewById(R.id.post_watched_view);
        coverWidth = App.getScreenWidth() / 2;
        avatarSize = DimenUtils.getDimensionPixelSize(R.dimen.avatar_grid);
    }

    /**
     * A null feedItem hides the cell but keeps its space; otherwise the item's post must be
     * non-null since its fields are read without a check, while user and topic may be null.
     */
    public void bind(FeedItem feedItem, final int pos) {
        if (feedItem == null) {
            rootView.setVisibility(View.INVISIBLE);
            return;
        } else {
            rootView.setVisibility(View.VISIBLE);
        }

        final Post post = feedItem.getPost();
        final User user = feedItem.getUser();
        final Topic topic = feedItem.getTopic();

        //资源
        coverView.setImageURI(AppUtils.buildImageUri(post.getCover_uuid(), coverWidth));

        //用户信息
        if (user != null) {
            avatarView.setImageURI(AppUtils.buildImageUri(user.getAvatar_uuid(), avatarSize));
            nameView.setText(user.getName());
        } else {
            // The cast picks the Uri overload of setImageURI; clearing avatar and name keeps a
            // recycled cell from showing the previous author.
            avatarView.setImageURI((Uri) null);
            nameView.setText("");
        }
        supportCountView.setText(String.valueOf(post.getLike_count()));

        //pk记录
        int pkCount = post.getPked_count();
        if (pkCount <= 0) {
            pkCountView.setVisibility(View.GONE);
            pkArrowView.setVisibility(View.GONE);
        } else {
            pkCountView.setVisibility(View.VISIBLE);
            pkArrowView.setVisibility(View.VISIBLE);

            setCountText(pkCountView, pkCount);
        }

        //浏览过
        watchedView.setVisibility(post.isPlayed() ? View.VISIBLE : View.GONE);

        //跳转到作品详情
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only when the caller passes pos 100 does a tap also post a
                // RelativePostClickEvent, sent before the PostClickEvent.
                if (pos == 100) {
                    BusProvider.getBus().post(new RelativePostClickEvent("RelativePostClick"));
                }

                BusProvider.getBus().post(new PostClickEvent(post, user, topic));
            }
        });
    }

    //按数量格式化文字，并按位数调整字号
    public static void setCountText(TextView textView, int count) {
        // Values are truncated, not rounded, to one decimal: 2345 gives "2.3k" and 1999 gives
        // "1.9k"; 123456 gives 123456/10000 = 12 and 3456/1000 = 3, so "12.3w". Sizes 16, 14 and
        // 12 are passed to setTextSize(float), which treats them as scaled pixels.
        String countText;
        int textSize;
        if (count < 10) {
            countText = String.valueOf(count);
            textSize = 16;
        } else if (count < 100) {
            countText = String.valueOf(count);
            textSize = 14;
        } else if (count < 1000) {
            countText = String.valueOf(count);
            textSize = 12;
        } else if (count < 10000) {
            // This branch tops out at "9.9k" because 9999/1000 is 9 and 999/100 is 9; 10000 moves
            // to the next branch as "1.0w".
            int thousands = count / 1000;  //千
            int hundreds = count % 1000 / 100; //百
            countText = thousands + "." + hundreds + "k";
            textSize = 12;
        } else {
            int tenThousands = count / 10000;  //万
            int thousands = count % 10000 / 1000; // 千
            countText = tenThousands + "." + thousands + "w";
            textSize = 12;
        }
        textView.setText(countText);
        textView.setTextSize(textSize);
    }

    public static StandpointHolder createBlue(ViewGroup root) {
        return new StandpointHolder(LayoutInflater.from(root.getContext())
                .inflate(R.layout.item_grid_standpoint_blue, root, false));
    }

    public static StandpointHolder createRelativeBlue(ViewGroup root) {
        return new StandpointHolder(LayoutInflater.from(root.getContext())
                .inflate(R.layout.item_relative_standpoint_blue, root, false));
    }

    public static StandpointHolder createRed(ViewGroup root) {
        return new StandpointHolder(LayoutInflater.from(root.getContext())
                .inflate(R.layout.item_grid_standpoint_red, root, false));
    }

    public static StandpointHolder createRelativeRed(ViewGroup root) {
        return new StandpointHolder(LayoutInflater.from(root.getContext())
                .inflate(R.layout.item_relative_standpoint_red, root, false));
    }
}
