/*
 * A profile-page follow control: a FrameLayout that draws the border background itself and centres
 * one TextView label holding the text and icon. It owns a FollowController as FollowButton does,
 * but has no style option. It also has no wrappers around the controller, so callers use the
 * public controller field directly.
 */
package com.velvoto.estel.view.widget.follow;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velvoto.estel.R;
import com.velvoto.estel.model.User;
import com.velvoto.estel.helper.DimenUtils;

public class ProfileFollowButton extends FrameLayout implements FollowView {
    private TextView label;
    /**
     * Public so callers can call updateSelfState and requestFollowToggle on it directly.
     */
    public FollowController controller;

    public ProfileFollowButton(Context context) {
        super(context);
        init(context);
    }

    public ProfileFollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProfileFollowButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProfileFollowButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * attrs are not read; each constructor builds the same label. The label starts with no text or
     * icon, and no background is set, so the control stays blank until setFollowState runs.
     */
    private void init(Context context) {
        controller = new FollowController(this);
        int dp2px = DimenUtils.dpToPx(getContext(), 2);

        label = new TextView(context);
        label.setTextSize(12);
        label.setTextColor(getResources().getColor(R.color.text_black_primary));
        label.setCompoundDrawablePadding(dp2px);
        label.setGravity(Gravity.CENTER);

        // A wrap-content label centred in the frame, so the frame's own size and background form
        // the visible border.
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        addView(label, params);
    }

    @Override
    public void setFollowState(User user) {
        boolean[] results = FollowController.getFollowFlags(user);
        boolean isFollower = results[0];
        boolean isFollowing = results[1];
        if (isFollower && isFollowing) {
            label.setText(R.string.follow_each_other);
            label.setTextColor(getResources().getColor(R.color.text_black_primary_fade_50));
            label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_follow_profile_eachother, 0, 0, 0);
            setBackgroundResource(R.drawable.bg_profile_follow_grey_border);
        } else if (isFollowing) {
            label.setText(R.string.followed);
            label.setTextColor(getResources().getColor(R.color.text_black_primary_fade_50));
            label.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            setBackgroundResource(R.drawable.bg_profile_follow_grey_border);
        } else {
            label.setText(R.string.follow);
            label.setTextColor(getResources().getColor(R.color.text_black_primary));
            label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_follow_profile, 0, 0, 0);
            setBackgroundResource(R.drawable.bg_profile_follow_black_border);
        }
    }
}
