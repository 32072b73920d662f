/*
 * Header row of a profile screen. The constructor caches the avatar, medal images, name, four
 * count widgets, post and topic counters, two tab buttons and the follow button, and leaves data
 * binding to outside code. The only behaviour wired here is tab switching: the post and topic
 * buttons report fixed indexes to a ProfileTabListener supplied at creation.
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
import com.velvoto.estel.view.widget.ProfileCountText;
import com.velvoto.estel.view.widget.follow.ProfileFollowButton;

public final class ProfileHeaderViewHolder extends RecyclerView.ViewHolder {
    public final SimpleDraweeView avatarView;
    public final SimpleDraweeView medalView;
    public final SimpleDraweeView medalLevelView;
    public final TextView nameView;
    public final ProfileCountText likeCountView;
    public final ProfileCountText pkCountView;
    public final ProfileCountText fansCountView;
    public final ProfileCountText followCountView;
    public final TextView postCountView;
    public final TextView topicCountView;
    public final int avatarSize;
    public final View postButton;
    public final View topicButton;
    public final ProfileFollowButton followButton;

    /**
     * The listener is not checked here; it is only captured by the two tab click handlers. A null
     * listener therefore fails on the first tab click, and a valid one stays referenced for as
     * long as the header lives.
     */
    public static ProfileHeaderViewHolder create(ViewGroup parent, final ProfileTabListener listener) {
        return new ProfileHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.header_profile, parent, false), listener);
    }

    private ProfileHeaderViewHolder(View view, final ProfileTabListener listener) {
        super(view);
        this.avatarView = (SimpleDraweeView) view.findViewById(R.id.avatar_view);
        this.medalView = (SimpleDraweeView) view.findViewById(R.id.medal_view);
        this.medalLevelView = (SimpleDraweeView) view.findViewById(R.id.medal_level_view);
        this.nameView = (TextView) view.findViewById(R.id.name_view);
        this.pkCountView = (ProfileCountText) view.findViewById(R.id.pk_count);
        this.likeCountView = (ProfileCountText) view.findViewById(R.id.like_count);
        this.fansCountView = (ProfileCountText) view.findViewById(R.id.fans_count);
        this.followCountView = (ProfileCountText) view.findViewById(R.id.follow_count);
        this.postCountView = (TextView) view.findViewById(R.id.post_count);
        this.topicCountView = (TextView) view.findViewById(R.id.topic_count);
        this.postButton = view.findViewById(R.id.profile_post_button);
        this.topicButton = view.findViewById(R.id.profile_topic_button);
        this.followButton = (ProfileFollowButton) view.findViewById(R.id.follow_button);
        this.postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The post tab reports index 0 and the topic button below reports 1, so the
                // receiver must map exactly these two values.
                listener.onTabSelected(0);
            }
        });
        this.topicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                listener.onTabSelected(1);
            }
        });
        // Avatar pixel size from the avatar_profile dimension, resolved once per header.
        this.avatarSize = DimenUtils.getDimensionPixelSize(R.dimen.avatar_profile);
    }

    /**
     * Receives the index of the tab picked in the header; this class only ever passes 0 or 1.
     */
    public interface ProfileTabListener {
        void onTabSelected(int tabIndex);
    }
}
