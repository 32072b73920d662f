/*
 * Grid cell for a popular post, built by two factory methods that inflate different layouts but
 * read the same view IDs. bind takes the post, user and topic from a FeedItem. With no post the
 * cell is hidden but keeps its space; otherwise cover, like count, author, pk count, description
 * and topic texts are rewritten on each call, so a recycled cell keeps nothing of its previous
 * item. Clicking the cell posts a PostClickEvent with the three objects on the shared bus.
 */
package com.velvoto.estel.viewholder;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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

public final class HotPostViewHolder extends RecyclerView.ViewHolder {
    private final View rootView;
    private final SimpleDraweeView coverView;
    private final SimpleDraweeView avatarView;
    private final TextView nameView;
    private final TextView supportCountView;
    private final TextView pkCountView;
    private final View pkArrowView;
    private final int coverSize;
    private final int avatarSize;
    private final TextView descriptionView;
    private final TextView topicTitleView;
    private final TextView topicStandpointView;

    public static HotPostViewHolder createBlue(ViewGroup parent) {
        return new HotPostViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_hot_post_blue, parent, false));
    }

    public static HotPostViewHolder createRed(ViewGroup parent) {
        return new HotPostViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_hot_post_red, parent, false));
    }

    private HotPostViewHolder(View view) {
        super(view);
        this.rootView = view;
        this.coverView = (SimpleDraweeView) view.findViewById(R.id.cover_view);
        this.avatarView = (SimpleDraweeView) view.findViewById(R.id.avatar_view);
        this.nameView = (TextView) view.findViewById(R.id.name_view);
        this.supportCountView = (TextView) view.findViewById(R.id.support_count);

        this.pkCountView = (TextView) view.findViewById(R.id.pk_count_view);
        this.pkArrowView = view.findViewById(R.id.pk_arrow_view);

        // Cover images are requested at half the screen width, using integer division; e.g. a
        // 1080px screen gives 540 and a 1081px screen also gives 540.
        this.coverSize = App.getScreenWidth() / 2;
        this.avatarSize = DimenUtils.getDimensionPixelSize(R.dimen.avatar_grid);

        this.descriptionView = (TextView) view.findViewById(R.id.description_view);

        this.topicTitleView = (TextView) view.findViewById(R.id.topic_title_view);
        this.topicStandpointView = (TextView) view.findViewById(R.id.topic_standpoint_view);
    }

    public final void bind(final FeedItem feedItem) {
        final Post post = feedItem.getPost();
        final User user = feedItem.getUser();
        final Topic topic = feedItem.getTopic();

        // INVISIBLE rather than GONE keeps the cell's size, so an item without a post still fills
        // its grid slot.
        if (post == null) {
            rootView.setVisibility(View.INVISIBLE);
        } else {
            rootView.setVisibility(View.VISIBLE);
            coverView.setImageURI(AppUtils.buildImageUri(post.getCover_uuid(), coverSize));
            supportCountView.setText(String.valueOf(post.getLike_count()));

            if (user != null) {
                avatarView.setImageURI(AppUtils.buildImageUri(user.getAvatar_uuid(), avatarSize));
                nameView.setText(user.getName());
            } else {
                // Cleared explicitly because holders are recycled; without this the previous
                // item's avatar and name would stay visible.
                avatarView.setImageURI((Uri) null);
                nameView.setText("");
            }

            int pkedCount = post.getPked_count();
            // Zero or negative counts hide both the count and its arrow. For example, 0 hides
            // them, while 3 shows them with the text formatted by StandpointHolder.setCountText.
            if (pkedCount <= 0) {
                pkCountView.setVisibility(View.GONE);
                pkArrowView.setVisibility(View.GONE);
            } else {
                pkCountView.setVisibility(View.VISIBLE);
                pkArrowView.setVisibility(View.VISIBLE);
                StandpointHolder.setCountText(pkCountView, pkedCount);
            }

            // A new listener is made on each bind so the click reports the current item's objects;
            // user and topic may be null in the event.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BusProvider.getBus().post(new PostClickEvent(post, user, topic));
                }
            });

            String desc = feedItem.getDescription();
            // TextUtils.isEmpty treats null and "" alike, so either one collapses the description
            // view.
            if (!TextUtils.isEmpty(desc)) {
                descriptionView.setText(desc);
                descriptionView.setVisibility(View.VISIBLE);
            } else {
                descriptionView.setVisibility(View.GONE);
            }

            if (topic != null) {
                topicTitleView.setText(String.format(App.getContext().getString(R.string.topic_title_format), topic.getTitle()));
                // A standpoint of 1 selects the topic's first side text; any other value, such as
                // 0 or 2, falls through to the second.
                topicStandpointView.setText(String.format(App.getContext().getString(R.string.topic_standpoint_format), post.getStandpoint() == 1 ? topic.getText_1() : topic.getText_2()));
            } else {
                // Cleared for the same recycling reason as the author fields above.
                topicTitleView.setText("");
                topicStandpointView.setText("");
            }
        }
    }
}
