/*
 * A TextView styled as a follow control: it shows a mutual, following or not-following state in
 * one of three colour styles and toggles the relationship over HTTP. updateVisibility compares the
 * shown user with the signed-in account and hides the button for that account, which also turns
 * toggleFollow into a no-op. setFollowState and toggleFollow both prefer the entry in
 * FollowStateStore over the passed User's own flags. A successful request writes the returned user
 * into that store and posts a FollowEvent on the bus, so later calls see the new state.
 */
package com.velvoto.estel.view.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.velvoto.estel.R;
import com.velvoto.estel.model.User;
import com.velvoto.estel.model.UserHolder;
import com.velvoto.estel.bus.event.FollowEvent;
import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.net.ApiError;
import com.velvoto.estel.api.ApiUrls;
import com.velvoto.estel.net.callback.BeanCallback;
import com.velvoto.estel.helper.StringUtils;
import com.velvoto.estel.helper.ToastUtils;
import com.velvoto.estel.helper.DimenUtils;
import com.velvoto.estel.instances.AccountManager;
import com.velvoto.estel.instances.FollowStateStore;
import com.velvoto.okhttpclient.HttpClient;
import com.velvoto.okhttpclient.RequestParams;

public class FollowButton extends TextView {
    /**
     * Starts false, so toggleFollow sends requests until updateVisibility has run.
     */
    private boolean hiddenForSelf;
    /**
     * 1 selects blue, 2 selects red, and any other value selects the default grey/green look; a
     * change only shows on the next setFollowState.
     */
    public int style = 0;

    public FollowButton(Context context) {
        super(context);
        init(context, null);
    }

    public FollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FollowButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FollowButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FollowButton);
            // Index 0 is the first attribute of the FollowButton styleable; when it is absent the
            // default 0 gives the normal style.
            style = a.getInteger(0, 0);
            a.recycle();
        }
        setTextSize(12);
        setMinHeight(DimenUtils.getDimensionPixelSize(context, R.dimen.mtrl_space_24));
        setMinWidth(DimenUtils.getDimensionPixelSize(context, R.dimen.mtrl_space_48));

        // 2dp separates the icon from the text and 4dp pads each side; vertical padding is zero,
        // leaving the height to the 24-spacing minimum.
        int padding = DimenUtils.dpToPx(context, 2.0f);
        setCompoundDrawablePadding(padding);
        setPadding(padding * 2, 0, padding * 2, 0);

        setGravity(Gravity.CENTER);
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public final void updateVisibility(String userUuid) {
        User currentUser = AccountManager.getInstance().getCurrentUser();

        // Visible only when an account is signed in and its uuid differs; with no signed-in user
        // the button is hidden as well.
        if (currentUser != null && !StringUtils.equalsNullSafe(currentUser.getUuid(), userUuid)) {
            setVisibility(VISIBLE);
            hiddenForSelf = false;
        } else {
            hiddenForSelf = true;
            setVisibility(GONE);
        }
    }

    public void setFollowState(User user) {
        boolean isFollower;
        boolean isFollowing;

        // A stored entry reflects earlier toggles made in this app, so it takes precedence over
        // the flags carried on user.
        User storedUser = FollowStateStore.getInstance().get(user.getUuid());
        if (storedUser != null) {
            isFollower = storedUser.is_follower();
            isFollowing = storedUser.is_following();
        } else {
            isFollower = user.is_follower();
            isFollowing = user.is_following();
        }

        // Mutual wins first; a user who only follows you (isFollower without isFollowing) falls
        // through to the plain "follow" branch.
        if (isFollower && isFollowing) {
            setText(R.string.follow_each_other);
            // 相互关系
            switch (style) {
                case 1:// Blue
                    setBackgroundResource(R.drawable.bg_follow_blue);
                    setTextColor(getResources().getColor(R.color.white));
                    setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_follow_eachother_white, 0, 0, 0);
                    break;
                case 2:// Red
                    setBackgroundResource(R.drawable.bg_follow_red);
                    setTextColor(getResources().getColor(R.color.white));
                    setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_follow_eachother_white, 0, 0, 0);
                    break;
                default:// Normal
                    setBackgroundResource(R.drawable.bg_follow_grey_border);
                    setTextColor(getResources().getColor(R.color.grey_400));
                    setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_follow_eachother_grey, 0, 0, 0);
                    break;
            }
        } else if (isFollowing) {
            // 已关注
            setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            setText(R.string.followed);
            setTextColor(getResources().getColor(R.color.white));
            switch (style) {
                case 1:// Blue
                    setBackgroundResource(R.drawable.bg_follow_blue);
                    break;
                case 2:// Red
                    setBackgroundResource(R.drawable.bg_follow_red);
                    break;
                default:// Normal
                    setBackgroundResource(R.drawable.bg_follow_grey);
                    break;
            }
        } else {
            // 未关注(默认)
            setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            setText(R.string.follow);
            switch (style) {
                case 1:// Blue
                    setBackgroundResource(R.drawable.bg_follow_blue_border);
                    setTextColor(getResources().getColor(R.color.primary_blue));
                    break;
                case 2:// Red
                    setBackgroundResource(R.drawable.bg_follow_red_border);
                    setTextColor(getResources().getColor(R.color.primary_red));
                    break;
                default:// Normal
                    setBackgroundResource(R.drawable.bg_follow_green);
                    setTextColor(getResources().getColor(R.color.white));
                    break;
            }
        }
    }

    public final void toggleFollow(User user) {
        // No request for the signed-in user's own profile or when nobody is signed in.
        if (hiddenForSelf) {
            return;
        }

        boolean isFollowing;
        User storedUser = FollowStateStore.getInstance().get(user.getUuid());
        if (storedUser != null) {
            isFollowing = storedUser.is_following();
        } else {
            isFollowing = user.is_following();
        }
        // All requests share one callback, so this value is what deliverData reports. The button is
        // disabled between onStart and onFinish while a request runs.
        followCallback.setIsFollowing(isFollowing);

        String userUuid = user.getUuid();
        FollowRequestCallback callback = followCallback;
        RequestParams params = new RequestParams();
        params.put("to_user_uuid", userUuid);
        // A currently followed user is posted to the unfollow endpoint, otherwise to follow; the
        // target goes as to_user_uuid.
        HttpClient.post(ApiUrls.getUrl(isFollowing ? "v1/user/unfollow" : "v1/user/follow"), params, callback);
    }

    /**
     * One instance per button, carrying the pre-request following flag set by toggleFollow.
     */
    private FollowRequestCallback followCallback = new FollowRequestCallback() {
        @Override
        public final void deliverData(UserHolder object, boolean fromCache) {
            User user = object.getUser();
            FollowStateStore.getInstance().put(user);
            // The event carries the new state as the negation of the recorded flag, e.g.
            // following=true before the request posts FollowEvent(false); the store gets the user
            // object returned by the server.
            BusProvider.getBus().post(new FollowEvent(!isFollowing()));
        }

        @Override
        public final void onStart() {
            FollowButton.this.setEnabled(false);
        }

        @Override
        public final void onFinish() {
            FollowButton.this.setEnabled(true);
        }

        @Override
        public final Class<UserHolder> getBeanClass() {
            return UserHolder.class;
        }

        @Override
        public final void deliverResult(ApiError<UserHolder> error) {
            // On failure only the server message is shown; the store and bus are untouched, so the
            // displayed state stays as it was.
            ToastUtils.showToast(error.getMsg());
        }
    };

    /**
     * Adds a following flag on top of BeanCallback; the anonymous subclass above supplies the
     * request handlers.
     */
    private static abstract class FollowRequestCallback extends BeanCallback<UserHolder> {
        private boolean following;

        public void setIsFollowing(boolean isFollowing) {
            following = isFollowing;
        }

        public boolean isFollowing() {
            return following;
        }
    }
}
