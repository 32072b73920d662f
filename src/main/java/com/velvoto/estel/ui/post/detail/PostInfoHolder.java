/*
 * Fills the post header area, including the like and dislike counts, share, author avatar and
 * name, follow button, date, play count and PK button. bind runs only for a non-null post. It
 * tints most parts with the post's standpoint color, blue for standpoint 1 and red otherwise, and
 * sets each click to post a bus event that carries the data given to bind.
 */
package com.velvoto.estel.ui.post.detail;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.RecordEvent;
import com.velvoto.estel.bus.event.ShareEvent;
import com.velvoto.estel.bus.event.UserClickEvent;
import com.velvoto.estel.helper.AppUtils;
import com.velvoto.estel.helper.DimenUtils;
import com.velvoto.estel.model.Post;
import com.velvoto.estel.model.StatusResponse;
import com.velvoto.estel.model.StatusResult;
import com.velvoto.estel.model.Topic;
import com.velvoto.estel.model.User;
import com.velvoto.estel.view.widget.follow.FollowButton;

public final class PostInfoHolder {
    /**
     * Package-private so other classes in this package can reach the follow button directly.
     */
    final FollowButton followButton;

    private final View postInfoLayout;
    private final TextView supportCountView;
    private final TextView opposeCountView;
    private final TextView shareView;
    private final SimpleDraweeView avatarView;
    private final TextView nameView;
    private final TextView createTimeView;
    private final int avatarSize;
    private final TextView playCountView;
    private final ImageView pkButton;

    public PostInfoHolder(View postInfoView) {
        postInfoLayout = postInfoView.findViewById(R.id.post_info_layout);
        supportCountView = (TextView) postInfoView.findViewById(R.id.support_count);
        opposeCountView = (TextView) postInfoView.findViewById(R.id.oppose_count);
        shareView = (TextView) postInfoView.findViewById(R.id.share);
        avatarView = (SimpleDraweeView) postInfoView.findViewById(R.id.avatar_view);
        nameView = (TextView) postInfoView.findViewById(R.id.name_view);
        createTimeView = (TextView) postInfoView.findViewById(R.id.create_time_view);
        playCountView = (TextView) postInfoView.findViewById(R.id.play_count_view);
        pkButton = (ImageView) postInfoView.findViewById(R.id.pk_button);
        followButton = (FollowButton) postInfoView.findViewById(R.id.follow_button);

        avatarSize = DimenUtils.getDimensionPixelSize(R.dimen.avatar_post);
    }

    /**
     * Can be called again to rebind. Each call replaces the click listeners, so handlers always
     * act on the latest post, user and topic.
     */
    public void bind(final Post post, final User user, final Topic topic) {
        if (post != null) {
            // info layout
            postInfoLayout.setBackgroundColor(App.getContext().getResources().getColor(post.getStandpoint() == 1 ? R.color.primary_blue_fade_10 : R.color.primary_red_fade_10));

            final int standpointColor = App.getContext().getResources().getColor(post.getStandpoint() == 1 ? R.color.primary_blue : R.color.primary_red);
            supportCountView.setText(String.valueOf(post.getLike_count()));
            opposeCountView.setText(String.valueOf(post.getDislike_count()));
            supportCountView.setTextColor(standpointColor);
            opposeCountView.setTextColor(standpointColor);
            shareView.setTextColor(standpointColor);
            shareView.setCompoundDrawablesWithIntrinsicBounds(null, AppUtils.tintDrawableFromApp(R.drawable.ic_share_black_post, standpointColor), null, null);
            pkButton.setImageResource(post.getStandpoint() == 1 ? R.drawable.ic_pk_button_blue : R.drawable.ic_pk_button_red);

            // status
            final int status = post.getEvaluate_status();
            switch (status) {
                case 1:
                    supportCountView.setCompoundDrawablesWithIntrinsicBounds(null, AppUtils.tintDrawableFromApp(R.drawable.ic_support_large_active, standpointColor), null, null);
                    opposeCountView.setCompoundDrawablesWithIntrinsicBounds(null, AppUtils.tintDrawableFromApp(R.drawable.ic_oppose_large_normal, standpointColor), null, null);
                    break;
                case 2:
                    supportCountView.setCompoundDrawablesWithIntrinsicBounds(null, AppUtils.tintDrawableFromApp(R.drawable.ic_support_large_normal, standpointColor), null, null);
                    opposeCountView.setCompoundDrawablesWithIntrinsicBounds(null, AppUtils.tintDrawableFromApp(R.drawable.ic_oppose_large_active, standpointColor), null, null);
                    break;
                case 0:
                    supportCountView.setCompoundDrawablesWithIntrinsicBounds(null, AppUtils.tintDrawableFromApp(R.drawable.ic_support_large_normal, standpointColor), null, null);
                    opposeCountView.setCompoundDrawablesWithIntrinsicBounds(null, AppUtils.tintDrawableFromApp(R.drawable.ic_oppose_large_normal, standpointColor), null, null);
                    break;
                default:
                    break;
            }
            // event
            supportCountView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BusProvider.getBus().post(new StatusResult(status));
                }
            });

            opposeCountView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The oppose click posts a StatusResponse where the support click posts a
                    // StatusResult, so subscribers tell the two apart by event type.
                    BusProvider.getBus().post(new StatusResponse(status));
                }
            });
            shareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BusProvider.getBus().post(new ShareEvent(post, topic));
                }
            });

            // followButton
            followButton.setStyle(post.getStandpoint() == 1 ? 1 : 2);

            // user layout
            if (user != null) {
                avatarView.setImageURI(AppUtils.buildImageUri(user.getAvatar_uuid(), avatarSize));
                nameView.setText(user.getName());
                followButton.hideIfSelf(user.getUuid());
                followButton.setFollowState(user);
            } else {
                followButton.setVisibility(View.GONE);
            }

            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The null check is needed because the listener is set even when there is no
                    // user.
                    if (user != null) {
                        followButton.toggleFollow(user);
                    }
                }
            });
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BusProvider.getBus().post(new UserClickEvent(user));
                }
            });

            // The avatar's existing rounding settings are reused and only the border changes,
            // using the standpoint color and a shared border width.
            RoundingParams roundingParams = avatarView.getHierarchy().getRoundingParams();
            roundingParams.setBorder(standpointColor, DimenUtils.getBorderWidth());
            avatarView.getHierarchy().setRoundingParams(roundingParams);

            createTimeView.setText(AppUtils.formatDate(post.getCreate_time()));
            playCountView.setText(String.format(App.getContext().getString(R.string.play_count_format), post.getPlay_count()));

            pkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The record event asks for the opposite side. Example: a post with standpoint
                    // 1 sends 2, and any other standpoint sends 1.
                    BusProvider.getBus().post(new RecordEvent(post.getStandpoint() == 1 ? 2 : 1, topic, post.getUuid()));
                }
            });
        }
    }
}
