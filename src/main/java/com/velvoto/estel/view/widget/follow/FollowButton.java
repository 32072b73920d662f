/*
 * A TextView-based follow control whose look depends on a style code and on follow flags resolved
 * by FollowController. The style code comes from index 0 of the layout attributes or from
 * setStyle. Construction reads the style, creates a controller bound to this view, and applies
 * sizing. hideIfSelf and toggleFollow pass straight to the controller, which disables the view
 * while a request runs and then calls setFollowState with the server's user. setFollowState picks
 * the text, background, text colour and icon from the pair of flags and the style.
 */
package com.velvoto.estel.view.widget.follow;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.velvoto.estel.R;
import com.velvoto.estel.model.User;
import com.velvoto.estel.helper.DimenUtils;

public class FollowButton extends TextView implements FollowView {
    /**
     * Public and mutable, and setting it directly skips applyDefaults. Neither path redraws
     * colours or backgrounds, so setFollowState must run again before a new style shows.
     */
    public int style = 0;

    /**
     * Created once in init and never replaced. It holds the self flag that hideIfSelf sets and
     * toggleFollow depends on.
     */
    private FollowController controller;

    public FollowButton(Context context) {
        super(context);
        init(context, null);
    }

    public FollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FollowButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FollowButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Shared by every constructor. When attrs is null, as with the single-argument constructor, or
     * the attribute is absent, style stays 0 and falls to the default branches.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FollowButton);
            style = array.getInteger(0, 0);
            // The TypedArray must be recycled once read so the pooled array can be reused.
            array.recycle();
        }

        controller = new FollowController(this);
        applyDefaults();
    }

    public void setStyle(int style) {
        this.style = style;
        applyDefaults();
    }

    /**
     * Sets layout metrics only: 12sp text, minimum size from dimension resources, a 2dp icon gap
     * and twice that as horizontal padding. For example, if dpToPx(2) returns 6, the left and
     * right padding are 12px each. setPadding also replaces any padding given in XML, with
     * vertical padding forced to 0.
     */
    private void applyDefaults() {
        setGravity(Gravity.CENTER);
        setTextSize(12);
        setMinHeight(DimenUtils.getDimensionPixelSize(getContext(), R.dimen.mtrl_space_24));
        setMinWidth(DimenUtils.getDimensionPixelSize(getContext(), R.dimen.mtrl_space_48));
        int dp2px = DimenUtils.dpToPx(getContext(), 2);
        setCompoundDrawablePadding(dp2px);
        setPadding(dp2px * 2, 0, dp2px * 2, 0);
    }

    /**
     * Should be called with the shown user's uuid before toggleFollow. It hides the button when
     * that uuid is the signed-in account and records this, so later toggles are ignored.
     */
    public final void hideIfSelf(String uuid) {
        controller.updateSelfState(uuid);
    }

    public final void toggleFollow(User user) {
        controller.requestFollowToggle(user);
    }

    /**
     * Flags come from getFollowFlags, which prefers the copy cached in FollowStateStore over the
     * passed user. There are three states: mutual, following only, and not following. A user who
     * only follows us falls into the last state and sees the follow label.
     */
    @Override
    public void setFollowState(User user) {
        boolean[] results = FollowController.getFollowFlags(user);
        boolean isFollower = results[0];
        boolean isFollowing = results[1];
        // style: 1 = blue, 2 = red, anything else = default
        if (isFollower && isFollowing) {
            setText(R.string.follow_each_other);
            switch (style) {
                case 1:
                    setBackgroundResource(R.drawable.bg_follow_blue_border);
                    setTextColor(getResources().getColor(R.color.primary_blue));
                    break;
                case 2:
                    setBackgroundResource(R.drawable.bg_follow_red_border);
                    setTextColor(getResources().getColor(R.color.primary_red));
                    break;
                default:
                    setBackgroundResource(R.drawable.bg_follow_grey_border);
                    setTextColor(getResources().getColor(R.color.grey_400));
                    setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_follow_eachother_grey, 0, 0, 0);
                    break;
            }
        } else if (isFollowing) {
            // The icon is cleared first because an earlier mutual state may have set one.
            setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            setText(R.string.followed);
            switch (style) {
                case 1:
                    setBackgroundResource(R.drawable.bg_follow_blue_border);
                    setTextColor(getResources().getColor(R.color.primary_blue));
                    break;
                case 2:
                    setBackgroundResource(R.drawable.bg_follow_red_border);
                    setTextColor(getResources().getColor(R.color.primary_red));
                    break;
                default:
                    setBackgroundResource(R.drawable.bg_follow_grey);
                    setTextColor(getResources().getColor(R.color.white));
                    break;
            }
        } else {
            setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            setText(R.string.follow);
            // White text is set for every style in this state; only the background differs per
            // style.
            setTextColor(getResources().getColor(R.color.white));
            switch (style) {
                case 1:
                    setBackgroundResource(R.drawable.bg_follow_blue);
                    break;
                case 2:
                    setBackgroundResource(R.drawable.bg_follow_red);
                    break;
                default:
                    setBackgroundResource(R.drawable.bg_follow_green);
                    setTextColor(getResources().getColor(R.color.white));
                    break;
            }
        }
    }
}
