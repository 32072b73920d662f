/*
 * Shared follow logic for the follow widgets: it hides a view on the signed-in user's own entry,
 * sends follow or unfollow requests, and turns the results into view updates. requestFollowToggle
 * checks the self flag and login, then reads the current state with the cached copy first. It
 * saves that state in the single callback instance and posts to the follow or unfollow endpoint.
 * The callback disables the view while in flight, caches the returned user, posts a FollowEvent
 * with the new state and redraws the view. Errors show a toast with the server message.
 */
package com.velvoto.estel.view.widget.follow;

import android.view.View;

import com.velvoto.estel.model.User;
import com.velvoto.estel.model.UserHolder;
import com.velvoto.estel.net.ApiError;
import com.velvoto.estel.api.ApiUrls;
import com.velvoto.estel.net.callback.BeanCallback;
import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.FollowEvent;
import com.velvoto.estel.bus.event.LoginRequestEvent;
import com.velvoto.estel.helper.StringUtils;
import com.velvoto.estel.helper.ToastUtils;
import com.velvoto.estel.instances.AccountManager;
import com.velvoto.estel.instances.FollowStateStore;
import com.velvoto.okhttpclient.HttpClient;
import com.velvoto.okhttpclient.RequestParams;

public final class FollowController {
    /**
     * Set only by updateSelfState. It is false until that is called, so a view that was never
     * checked still sends toggles.
     */
    private boolean isSelf;
    /**
     * The widget that owns this controller and receives every UI callback.
     */
    FollowView view;

    public FollowController(FollowView view) {
        this.view = view;
    }

    /**
     * Uses null-safe uuid equality. When no account is signed in, the view is always made visible.
     */
    public final void updateSelfState(String uuid) {
        User user = AccountManager.getInstance().getCurrentUser();
        if (user != null && StringUtils.equalsNullSafe(user.getUuid(), uuid)) {
            isSelf = true;
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            isSelf = false;
        }
    }

    public final void requestFollowToggle(User user) {
        if (isSelf) {
            return;
        }

        if (!AccountManager.getInstance().isLoggedIn()) {
            BusProvider.getBus().post(new LoginRequestEvent());
            return;
        }

        // The cache wins over the passed user, so a second tap after a successful request reads
        // the updated state rather than the item's original flags.
        User storedUser = FollowStateStore.getInstance().get(user.getUuid());
        boolean isFollowing;
        if (storedUser != null) {
            isFollowing = storedUser.is_following();
        } else {
            isFollowing = user.is_following();
        }
        // The pre-request state is kept on the callback so deliverData can post its opposite. For
        // example, true here posts to v1/user/unfollow and later FollowEvent(false).
        followCallback.setIsFollowing(isFollowing);
        String uuid = user.getUuid();
        RequestParams params = new RequestParams();
        params.put("to_user_uuid", uuid);
        HttpClient.post(ApiUrls.buildUrl(isFollowing ? "v1/user/unfollow" : "v1/user/follow"), params, followCallback);
    }

    /**
     * An anonymous inner instance, so it reaches view through the enclosing controller.
     */
    private FollowRequestCallback followCallback = new FollowRequestCallback() {
        @Override
        public void deliverData(UserHolder obj, boolean fromLocalCache) {
            User user = obj.getUser();
            FollowStateStore.getInstance().put(user);
            // The event carries the state after the request, which is the inverse of the state
            // saved before it.
            BusProvider.getBus().post(new FollowEvent(!isFollowing()));
            view.setFollowState(user);
        }

        @Override
        public void onStart() {
            // Disabling the view here keeps it from taking further taps until onFinish re-enables
            // it.
            view.setEnabled(false);
        }

        @Override
        public void onFinish() {
            view.setEnabled(true);
        }

        @Override
        public Class<UserHolder> getBeanClass() {
            return UserHolder.class;
        }

        @Override
        public void deliverResult(ApiError<UserHolder> error) {
            ToastUtils.showToast(error.getMsg());
        }
    };

    private abstract static class FollowRequestCallback extends BeanCallback<UserHolder> {
        private boolean isFollowing;

        public void setIsFollowing(boolean following) {
            isFollowing = following;
        }

        public boolean isFollowing() {
            return isFollowing;
        }
    }

    /**
     * Returns two elements: index 0 is the follower flag and index 1 the following flag, both
     * taken from the cached user when one exists.
     */
    public static boolean[] getFollowFlags(User user) {
        boolean isFollower;
        boolean isFollowing;
        User storedUser = FollowStateStore.getInstance().get(user.getUuid());
        if (storedUser != null) {
            isFollower = storedUser.is_follower();
            isFollowing = storedUser.is_following();
        } else {
            isFollower = user.is_follower();
            isFollowing = user.is_following();
        }
        return new boolean[]{isFollower, isFollowing};
    }

}
