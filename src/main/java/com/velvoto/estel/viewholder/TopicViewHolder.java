/*
 * Feed card for one topic with a blue side and a red side. bind takes the topic and three lookup
 * maps: colorPairMap maps the topic uuid to the post uuid shown on each side, postMap resolves
 * that uuid to a Post, and userMap resolves the post's author uuid to a User. A side with a post
 * shows its cover, author avatar and name, and opens the post on click. A side without one shows a
 * tinted placeholder and posts a RecordEvent with that side's code. The topic's rate drives both
 * the join-count badge colour and the vote bar.
 */
package com.velvoto.estel.viewholder;

import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.PostClickEvent;
import com.velvoto.estel.bus.event.RecordEvent;
import com.velvoto.estel.bus.event.TopicClickEvent;
import com.velvoto.estel.helper.AppUtils;
import com.velvoto.estel.helper.DimenUtils;
import com.velvoto.estel.model.ColorPair;
import com.velvoto.estel.model.Post;
import com.velvoto.estel.model.Topic;
import com.velvoto.estel.model.User;
import com.velvoto.estel.view.widget.FeedEmptyVideoView;
import com.velvoto.estel.view.widget.FeedVoteProgressBar;

import java.util.Map;

public final class TopicViewHolder extends RecyclerView.ViewHolder {
    private final View rootView;
    private final TextView titleView;
    private final TextView joinCountView;

    private final TextView blueStandpointView;
    private final TextView redStandpointView;

    private final View blueVideoCard;
    private final View redVideoCard;

    private final SimpleDraweeView blueCoverView;
    private final SimpleDraweeView redCoverView;
    private final FeedEmptyVideoView blueEmptyVideoView;
    private final FeedEmptyVideoView redEmptyVideoView;

    private final FeedVoteProgressBar voteProgressBar;

    private final SimpleDraweeView blueAvatarView;
    private final SimpleDraweeView redAvatarView;

    private final TextView blueUsernameView;
    private final TextView redUsernameView;

    private final int avatarSize;

    private TopicViewHolder(View view) {
        super(view);
        this.rootView = view;

        this.titleView = (TextView) view.findViewById(R.id.topic_title_view);
        this.joinCountView = (TextView) view.findViewById(R.id.topic_join_count_view);

        this.blueStandpointView = (TextView) view.findViewById(R.id.standpoint_blue_text);
        this.redStandpointView = (TextView) view.findViewById(R.id.standpoint_red_text);

        this.blueVideoCard = view.findViewById(R.id.feed_blue_video_card);
        this.redVideoCard = view.findViewById(R.id.feed_red_video_card);

        this.blueCoverView = (SimpleDraweeView) view.findViewById(R.id.feed_blue_cover);
        this.redCoverView = (SimpleDraweeView) view.findViewById(R.id.feed_red_cover);

        this.blueEmptyVideoView = (FeedEmptyVideoView) view.findViewById(R.id.feed_blue_empty_video_layout);
        this.redEmptyVideoView = (FeedEmptyVideoView) view.findViewById(R.id.feed_red_empty_video_layout);
        this.voteProgressBar = (FeedVoteProgressBar) view.findViewById(R.id.vote_progress_bar);

        this.blueAvatarView = (SimpleDraweeView) view.findViewById(R.id.feed_blue_avatar);
        this.redAvatarView = (SimpleDraweeView) view.findViewById(R.id.feed_red_avatar);

        this.blueUsernameView = (TextView) view.findViewById(R.id.feed_blue_username);
        this.redUsernameView = (TextView) view.findViewById(R.id.feed_red_username);

        // Avatar pixel size shared by both sides, taken from avatar_feed.
        this.avatarSize = DimenUtils.getDimensionPixelSize(R.dimen.avatar_feed);
    }

    public static TopicViewHolder create(ViewGroup parent) {
        return new TopicViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feed, parent, false));
    }

    public void bind(final Topic topic, Map<String, Post> postMap, Map<String, User> userMap, Map<String, ColorPair> colorPairMap) {
        String title = topic.getTitle();
        int count = topic.getPost_count();
        String blueStand = String.format(App.getContext().getString(R.string.topic_standpoint_format), topic.getText_1());
        String redStand = String.format(App.getContext().getString(R.string.topic_standpoint_format), topic.getText_2());
        // Both names start as the empty_user_name string and are replaced only when a side's
        // author is found. A side with no post, or with an unknown author, therefore shows this
        // placeholder.
        String blueUsername = App.getContext().getString(R.string.empty_user_name), redUsername = blueUsername;

        // The rate is compared against 0.5: exactly 0.5 gives a black badge, above it blue and
        // below it red. For example, 0.62 picks blue and 0.4 picks red; the equality only matches
        // a rate stored as exactly 0.5f.
        float percent = topic.getRate();
        if (percent == 0.5f) {
            this.joinCountView.setBackgroundResource(R.drawable.bg_feed_count_black);
        } else if (percent > 0.5f) {
            this.joinCountView.setBackgroundResource(R.drawable.bg_feed_count_blue);
        } else {
            this.joinCountView.setBackgroundResource(R.drawable.bg_feed_count_red);
        }

        String blueUuid = null, redUuid = null;
        this.titleView.setText(title);
        SpannableString joinCount = new SpannableString(String.format(App.getContext().getString(R.string.topic_join_count_feed_format), count));
        // Enlarges the first count-length characters by 1.5 times, so the format string must put
        // the number first. For example, a count of 128 enlarges three characters.
        joinCount.setSpan(new RelativeSizeSpan(1.5f), 0, String.valueOf(count).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.joinCountView.setText(joinCount);

        // The same rate drives the bar, so the bar and the badge colour always agree.
        this.voteProgressBar.setPercent(percent);

        // A topic with no pair leaves both uuids null, which sends both sides into their
        // placeholder branches.
        ColorPair colorPair = colorPairMap.get(topic.getUuid());
        if (colorPair != null) {
            blueUuid = colorPair.getBlue();
            redUuid = colorPair.getRed();
        }

        // Replaced on every bind so a recycled card opens the topic it currently shows.
        this.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BusProvider.getBus().post(new TopicClickEvent(topic));
            }
        });
        this.blueStandpointView.setText(blueStand);
        this.redStandpointView.setText(redStand);

        // A non-empty uuid must have an entry in postMap, because its author uuid is read without
        // a check. The author may be absent from userMap, which the user check below covers.
        if (!TextUtils.isEmpty(blueUuid)) {
            final Post post = postMap.get(blueUuid);
            final User user = userMap.get(post.getAuthor_uuid());

            // Clears the tinted background that the placeholder branch sets, since this card may
            // be recycled from a side that had no post.
            blueVideoCard.setBackgroundDrawable(null);
            blueEmptyVideoView.setVisibility(View.INVISIBLE);
            blueStandpointView.setTextColor(App.getContext().getResources().getColor(R.color.white));
            blueStandpointView.setGravity(Gravity.LEFT);
            blueCoverView.setVisibility(View.VISIBLE);
            // Cover requested at half the screen width; e.g. a 1080px screen gives 540px.
            blueCoverView.setImageURI(AppUtils.buildImageUri(post.getCover_uuid(), App.getScreenWidth() / 2));

            // With no author found, the name stays at the placeholder set above and the avatar is
            // not set here.
            if (user != null) {
                blueAvatarView.setImageURI(AppUtils.buildImageUri(user.getAvatar_uuid(), this.avatarSize));
                blueUsername = user.getName();
            }

            // The post click carries the post, its possibly null author and the topic.
            blueVideoCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BusProvider.getBus().post(new PostClickEvent(post, user, topic));
                }
            });
        } else {
            // Placeholder state: tinted background, empty-video view shown, cover hidden without
            // collapsing it, avatar cleared, and standpoint text recoloured and centred.
            blueVideoCard.setBackgroundResource(R.color.primary_blue_light);
            blueEmptyVideoView.setVisibility(View.VISIBLE);
            blueStandpointView.setTextColor(App.getContext().getResources().getColor(R.color.primary_blue));
            blueStandpointView.setGravity(Gravity.CENTER);
            blueCoverView.setVisibility(View.INVISIBLE);
            blueAvatarView.setImageURI((android.net.Uri) null);

            blueVideoCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Code 1 matches the blue side, the same side whose text comes from getText_1;
                    // the red card sends 2 with the same topic.
                    BusProvider.getBus().post(new RecordEvent(1, topic, null));
                }
            });
        }

        // Written after either branch, so the author's name or the placeholder is always set.
        this.blueUsernameView.setText(blueUsername);

        // The red side mirrors the blue branches, using RIGHT gravity, red colours and code 2;
        // keep the two sides in step when editing either one.
        if (!TextUtils.isEmpty(redUuid)) {
            final Post post = postMap.get(redUuid);
            final User user = userMap.get(post.getAuthor_uuid());

            redVideoCard.setBackgroundDrawable(null);
            redEmptyVideoView.setVisibility(View.INVISIBLE);
            redStandpointView.setTextColor(App.getContext().getResources().getColor(R.color.white));
            redStandpointView.setGravity(Gravity.RIGHT);
            redCoverView.setVisibility(View.VISIBLE);
            redCoverView.setImageURI(AppUtils.buildImageUri(post.getCover_uuid(), App.getScreenWidth() / 2));

            if (user != null) {
                redAvatarView.setImageURI(AppUtils.buildImageUri(user.getAvatar_uuid(), this.avatarSize));
                redUsername = user.getName();
            }

            redVideoCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BusProvider.getBus().post(new PostClickEvent(post, user, topic));
                }
            });
        } else {
            redVideoCard.setBackgroundResource(R.color.primary_red_light);
            redEmptyVideoView.setVisibility(View.VISIBLE);
            redStandpointView.setTextColor(App.getContext().getResources().getColor(R.color.primary_red));
            redStandpointView.setGravity(Gravity.CENTER);
            redCoverView.setVisibility(View.INVISIBLE);
            redAvatarView.setImageURI((android.net.Uri) null);

            redVideoCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BusProvider.getBus().post(new RecordEvent(2, topic, null));
                }
            });
        }

        // As on the blue side, this runs after both branches, so stale names never survive
        // recycling.
        this.redUsernameView.setText(redUsername);
    }
}
