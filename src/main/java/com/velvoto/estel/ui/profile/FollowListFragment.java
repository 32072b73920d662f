/*
 * Shows one user's followings or followers, chosen by listType, in a paged RecyclerView. The
 * arguments that start writes are read back in onCreate; when the uuid is missing, the host
 * activity is finished and onViewCreated skips all setup. onViewCreated, onRefresh and onLoggedIn
 * each load from the first page, while FollowListScrollListener asks for later pages through
 * loadList(false). Every request goes through listCallback, which turns the JSON into a
 * UserResponse, replaces or appends the adapter's users, and toggles the empty view and the
 * load-more flag. Bus events reach this fragment only between onResume and onPause.
 */
package com.velvoto.estel.ui.profile;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velvoto.estel.R;
import com.velvoto.estel.api.ApiClient;
import com.velvoto.estel.net.ApiError;
import com.velvoto.estel.net.callback.EntityCallback;
import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.FollowEvent;
import com.velvoto.estel.bus.event.LoginRequestEvent;
import com.velvoto.estel.bus.event.UserClickEvent;
import com.velvoto.estel.helper.CollectionUtils;
import com.velvoto.estel.helper.FragmentHelper;
import com.velvoto.estel.helper.LoginStateMonitor;
import com.velvoto.estel.helper.ToastUtils;
import com.velvoto.estel.model.PagedUuidList;
import com.velvoto.estel.model.User;
import com.velvoto.estel.model.UserResponse;
import com.velvoto.estel.adapter.UserAdapter;
import com.velvoto.estel.ui.base.BaseFragment;
import com.velvoto.estel.ui.login.LoginRequestActivity;
import com.velvoto.estel.view.widget.SwipeRefreshHelper;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 显示关注或粉丝列表页
 */
public class FollowListFragment extends BaseFragment implements LoginStateMonitor.LoginStateListener, SwipeRefreshHelper.RefreshListener {
    /**
     * Watches for login changes and calls onLoggedIn, which reloads the list from the
     * first page.
     */
    private LoginStateMonitor loginStateMonitor;

    /**
     * Created in onViewCreated; listCallback.onFinish uses it to stop the refresh indicator.
     */
    private SwipeRefreshHelper swipeRefreshHelper;
    private RecyclerView recyclerView;
    private TextView emptyView;
    /**
     * Created on first use by getAdapter; every access goes through that method, so one instance
     * holds both the users and the load-more state.
     */
    private UserAdapter adapter;
    /**
     * Package-private so FollowListScrollListener can read item and visible counts from it.
     */
    LinearLayoutManager layoutManager;

    /**
     * Set only by getIntentData, and only from a non-empty argument; it stays null when the
     * arguments were unusable.
     */
    private String userUuid;
    /**
     * 0 lists followings and any other value lists followers; it picks the endpoint, the title and
     * the empty text.
     */
    private int listType = 0;

    /**
     * One callback serves every page request; loadList calls setClear on it before each fetch.
     */
    private EntityCallback<UserResponse> listCallback = new EntityCallback<UserResponse>() {
        @Override
        public UserResponse parseJson(JSONObject jsonObject) {
            // When the JSON is null or has neither key, a response with no fields set is returned.
            UserResponse response = new UserResponse();

            if (jsonObject != null) {
                // The paging list under "user_uuids" is filled by PagedUuidList.fillFrom.
                if (jsonObject.containsKey("user_uuids")) {
                    PagedUuidList userUuids = new PagedUuidList();
                    userUuids.fillFrom(jsonObject.getJSONObject("user_uuids"));
                    response.userUuids = userUuids;
                }
                if (jsonObject.containsKey("users")) {
                    // The array is serialised back to a string and parsed as User objects; an
                    // empty result leaves userMap unset rather than empty.
                    List<User> users = JSON.parseArray(jsonObject.getJSONArray("users").toString(), User.class);
                    if (!CollectionUtils.isEmpty(users)) {
                        response.userMap = CollectionUtils.toMap(users);
                    }
                }
            }
            return response;
        }

        @Override
        public void deliverData(UserResponse userResponse, boolean clear) {
            if (userResponse != null) {
                // When clear is true (first page, refresh or login), the adapter's users are
                // replaced; when it is false (a later page from scrolling), the new users are
                // appended.
                if (clear) {
                    getAdapter().setUsers(userResponse);
                } else {
                    getAdapter().addUsers(userResponse);
                }
                // notify the adapter's observers that the data changed
                getAdapter().notifyDataSetChanged();
                // The empty text shows only when no rows remain after the update, for example for
                // a user with no followers.
                emptyView.setVisibility(getAdapter().getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
            // This runs even for a null response, so the flag set in onStart is cleared on every
            // delivery.
            getAdapter().getLoadMoreImpl().setListLoading(false);
        }

        @Override
        public void onStart() {
            // Marks the list as loading while the request runs.
            getAdapter().getLoadMoreImpl().setListLoading(true);
        }

        @Override
        public void onFinish() {
            // Stops the swipe-refresh indicator through the helper's delayed stop.
            swipeRefreshHelper.stopRefreshDelayed();
        }

        @Override
        public void deliverResult(ApiError error) {
            // Shows the server message, clears the loading flag and, if nothing has loaded, shows
            // the empty text.
            ToastUtils.showToast(error.getMsg());
            getAdapter().getLoadMoreImpl().setListLoading(false);
            emptyView.setVisibility(getAdapter().getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * 打开粉丝或关注列表
     *
     * @param activity activity
     * @param userUuid 用户uuid
     * @param listType 0:关注；1:粉丝
     */
    public static void start(Activity activity, String userUuid, int listType) {
        // This outer bundle carries only the host activity's animation type; the fragment itself
        // reads the arguments bundle.
        Bundle bundle = new Bundle();
        bundle.putInt("BaseActivity.INTENT_ANIMATION_TYPE", 1);

        Bundle arguments = new Bundle();
        // These keys must match the ones getIntentData reads.
        arguments.putString("bundle_user_uuid", userUuid);
        arguments.putInt("bundle_follow_list_type", listType);

        // Hands the fragment's class name and both bundles to FragmentHelper.
        FragmentHelper.startFragmentActivity(activity, FollowListFragment.class.getName(), bundle, arguments);
    }

    /**
     * Returns true only for a non-empty uuid, and only then sets both fields; a missing or empty
     * uuid returns false and listType stays 0.
     */
    public boolean getIntentData() {
        boolean result = false;

        Bundle bundle = getArguments();
        if (bundle != null) {
            String uuid = bundle.getString("bundle_user_uuid");
            if (!TextUtils.isEmpty(uuid)) {
                // A missing type defaults to 0, the followings list.
                listType = bundle.getInt("bundle_follow_list_type", 0);
                userUuid = uuid;

                result = true;
            }
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() does not end this fragment's lifecycle at once, so the later callbacks must
        // cope with a null userUuid.
        if (!getIntentData()) {
            getActivity().finish();
        }

        // Created even when the screen is closing, so onResume can always call it.
        loginStateMonitor = new LoginStateMonitor(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_follow, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // onCreate closed the screen for want of a user uuid; there is nothing to list.
        if (userUuid == null) {
            return;
        }
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new FollowListBackClickListener(this));
        // The title and the empty text both follow listType: 0 means followings, anything else
        // means followers.
        toolbar.setTitle(listType == 0 ? R.string.follow_count : R.string.fans_count);

        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshHelper = new SwipeRefreshHelper(refreshLayout);
        // A pull gesture calls onRefresh, which reloads from the first page.
        swipeRefreshHelper.setOnRefreshListener(this);

        emptyView = (TextView) view.findViewById(R.id.empty_view);
        emptyView.setText(listType == 0 ? R.string.empty_following : R.string.empty_follower);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        layoutManager = new LinearLayoutManager(getActivity());
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            // disable change animations
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        recyclerView.setLayoutManager(layoutManager);
        // getAdapter returns the same instance that listCallback writes into.
        recyclerView.setAdapter(getAdapter());

        // Requests the next page when scrolling stops at the end of the list.
        recyclerView.addOnScrollListener(new FollowListScrollListener(this));

        // The first load uses clear true, so any users already held are replaced.
        loadList(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("FollowListFragment");
        // Registered only while resumed, so the @Subscribe methods below run only while this
        // screen is in front.
        BusProvider.getBus().register(this);

        // Redraws the rows already loaded; this is skipped when the list is empty.
        if (!getAdapter().isEmpty()) {
            getAdapter().notifyDataSetChanged();
        }
        loginStateMonitor.checkLoginStateChange();
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("FollowListFragment");
        // Unregistered before super.onPause, mirroring the registration in onResume.
        BusProvider.getBus().unregister(this);
        super.onPause();
    }

    @Override
    public final void onLoggedIn() {
        loadList(true);
    }

    /**
     * Creates the adapter on first call; the RecyclerView, the callback and the scroll listener
     * all reach it through here.
     */
    public UserAdapter getAdapter() {
        if (adapter == null) {
            adapter = new UserAdapter();
        }
        return adapter;
    }

    @Override
    public final void onRefresh() {
        loadList(true);
    }

    final void loadList(boolean clear) {
        // Example: uuid "abc" with listType 1 gives "v1/profile/abc/followers"; listType 0 gives
        // the followings path.
        String urlFormat = listType == 0 ? "v1/profile/%s/followings" : "v1/profile/%s/followers";
        String api = String.format(urlFormat, userUuid);
        // Set before the fetch so deliverData knows whether to replace the users or append to
        // them.
        listCallback.setClear(clear);
        // With clear true the first page is asked for; with false the adapter's load-more state
        // decides the next page.
        ApiClient.fetchList(api, getAdapter().getLoadMoreImpl(), clear, listCallback);
    }


    @Subscribe
    public void followEvent(FollowEvent event) {
        // Every row is redrawn when a follow event arrives.
        getAdapter().notifyDataSetChanged();
    }

    @Subscribe
    public void showUser(UserClickEvent event) {
        // Opens the tapped user's profile; startWithUser starts nothing for a null user.
        ProfileFragment.startWithUser(getActivity(), event.getUserBean());
    }

    @Subscribe
    public void loginRequest(LoginRequestEvent event) {
        // Opens the login screen when a row posts a login request.
        LoginRequestActivity.start(getActivity());
    }
}
