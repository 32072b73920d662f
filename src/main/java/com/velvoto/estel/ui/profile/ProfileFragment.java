/*
 * Shows one user's profile as a two-column grid whose header and post or topic list come from
 * ProfileAdapter. onRefresh fetches the profile through userCallback, and ProfileScrollListener
 * fetches further pages through postCallback or topicCallback, depending on which list the adapter
 * shows. Each callback sets its load-more flag on at start and off on data or error; the profile
 * request does this for both flags. Bus events, received only while resumed, open topics, posts,
 * follow lists, the recorder or the login screen, and follow events adjust the follower count in
 * place. A record event sets pendingReload, so the next onResume refetches the profile instead of
 * only redrawing position 0.
 */
package com.velvoto.estel.ui.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.api.ApiClient;
import com.velvoto.estel.net.ApiError;
import com.velvoto.estel.net.callback.BeanCallback;
import com.velvoto.estel.net.callback.EntityCallback;
import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.FollowEvent;
import com.velvoto.estel.bus.event.LoginRequestEvent;
import com.velvoto.estel.bus.event.PostClickEvent;
import com.velvoto.estel.bus.event.ProfileTabEvent;
import com.velvoto.estel.bus.event.RecordEvent;
import com.velvoto.estel.bus.event.TopicClickEvent;
import com.velvoto.estel.helper.FragmentHelper;
import com.velvoto.estel.helper.LoginStateMonitor;
import com.velvoto.estel.helper.StringUtils;
import com.velvoto.estel.helper.ToastUtils;
import com.velvoto.estel.instances.AccountManager;
import com.velvoto.estel.model.PostList;
import com.velvoto.estel.model.TopicFeed;
import com.velvoto.estel.model.User;
import com.velvoto.estel.model.UserProfile;
import com.velvoto.estel.adapter.ProfileAdapter;
import com.velvoto.estel.decoration.ItemSpaceDecoration;
import com.velvoto.estel.picker.span.ProfileSpanLookup;
import com.velvoto.estel.ui.TopicDetailFragment;
import com.velvoto.estel.ui.base.BaseFragment;
import com.velvoto.estel.ui.login.LoginRequestActivity;
import com.velvoto.estel.ui.post.PostActivity;
import com.velvoto.estel.ui.video.record.VideoRecordActivity;
import com.velvoto.estel.view.widget.SwipeRefreshHelper;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

/**
 * profile页面
 */
public class ProfileFragment extends BaseFragment implements LoginStateMonitor.LoginStateListener, SwipeRefreshHelper.RefreshListener {
    /**
     * Created in onCreate; onResume asks it to check for a login change, which leads to onLoggedIn
     * and a refresh.
     */
    private LoginStateMonitor loginStateMonitor;

    private SwipeRefreshHelper swipeRefreshHelper;
    private RecyclerView recyclerView;
    /**
     * Kept so that userCallback can set the title to the loaded user's name.
     */
    private Toolbar toolbar;

    /**
     * Set in getUserData; package-private because ProfileScrollListener and
     * ProfileMenuItemClickListener read it to fetch pages and to send reports.
     */
    String userUuid;
    private ProfileAdapter profileAdapter;
    /**
     * Package-private so ProfileScrollListener can read item and visible counts from it.
     */
    GridLayoutManager layoutManager;

    /**
     * The last record event; a successful result with request code 56 opens its topic.
     */
    private RecordEvent pendingRecord;
    /**
     * Set by record, so the next onResume refetches the profile once; onResume then clears it.
     */
    private boolean pendingReload;
    /**
     * Filled from the arguments when they hold a user, then replaced by the adapter's profile user
     * after each load.
     */
    private User user;

    /**
     * Used by ReportDialogClickListener; a successful report only shows a toast.
     */
    BeanCallback<String> reportCallback = new BeanCallback<String>() {
        @Override
        public void deliverData(String s, boolean clear) {
            ToastUtils.showToast(R.string.report_success);
        }

        @Override
        public Class<String> getBeanClass() {
            return String.class;
        }

        @Override
        public void deliverResult(ApiError error) {
        }
    };

    private EntityCallback<UserProfile> userCallback = new EntityCallback<UserProfile>() {
        @Override
        public UserProfile parseJson(JSONObject jsonObject) {
            return UserProfile.fromJson(jsonObject);
        }

        @Override
        public void deliverData(UserProfile userProfile, boolean clear) {
            if (userProfile != null) {
                // The header data is updated first, then every row is redrawn.
                getProfileAdapter().updateProfile(userProfile);
                // notify the adapter's observers that the data changed
                getProfileAdapter().notifyDataSetChanged();

                // The field is refreshed from the adapter's profile user, not taken straight from
                // the response.
                user = getProfileAdapter().getProfileUser();
                if (user != null) {
                    toolbar.setTitle(user.getName());

                    User currentUser = AccountManager.getInstance().getCurrentUser();
                    // When the shown profile is the logged-in user's own, the fresh copy is saved
                    // through AccountManager.
                    if (currentUser != null && StringUtils.equalsNullSafe(userUuid, currentUser.getUuid())) {
                        AccountManager.getInstance().saveUser(user);
                    }
                }
            }

            // Both flags are cleared even for a null profile, ending the loading state set in
            // onStart.
            getProfileAdapter().getPostLoadMoreImpl().setListLoading(false);
            getProfileAdapter().getTopicLoadMoreImpl().setListLoading(false);
        }

        @Override
        public void onStart() {
            // Marks both the post list and the topic list as loading while the profile request
            // runs.
            getProfileAdapter().getPostLoadMoreImpl().setListLoading(true);
            getProfileAdapter().getTopicLoadMoreImpl().setListLoading(true);
        }

        @Override
        public void onFinish() {
            swipeRefreshHelper.stopRefreshDelayed();
        }

        @Override
        public void deliverResult(ApiError error) {
            // Shows the server message and clears both flags; the header keeps its earlier data.
            ToastUtils.showToast(error.getMsg());

            getProfileAdapter().getPostLoadMoreImpl().setListLoading(false);
            getProfileAdapter().getTopicLoadMoreImpl().setListLoading(false);
        }
    };

    /**
     * Package-private so that ProfileScrollListener can pass it to ApiClient.fetchPosts.
     */
    EntityCallback<PostList> postCallback = new EntityCallback<PostList>() {
        @Override
        public PostList parseJson(JSONObject jsonObject) {
            return PostList.fromJson(jsonObject);
        }

        @Override
        public void deliverData(PostList postList, boolean clear) {
            if (postList != null) {
                // Posts are always appended, and clear is not consulted; rows are redrawn only
                // while the adapter shows posts, which is list type 0.
                getProfileAdapter().appendPosts(postList);

                if (getProfileAdapter().getListType() == 0) {
                    getProfileAdapter().notifyDataSetChanged();
                }
            }
            // Cleared on every delivery, null data included.
            getProfileAdapter().getPostLoadMoreImpl().setListLoading(false);
        }

        @Override
        public void onStart() {
            getProfileAdapter().getPostLoadMoreImpl().setListLoading(true);
        }

        @Override
        public void onFinish() {
            swipeRefreshHelper.stopRefreshDelayed();
        }

        @Override
        public void deliverResult(ApiError error) {
            ToastUtils.showToast(error.getMsg());
            getProfileAdapter().getPostLoadMoreImpl().setListLoading(false);
        }
    };

    /**
     * Package-private so that ProfileScrollListener can pass it to ApiClient.fetchTopics.
     */
    EntityCallback<TopicFeed> topicCallback = new EntityCallback<TopicFeed>() {
        @Override
        public TopicFeed parseJson(JSONObject jsonObject) {
            return TopicFeed.fromJson(jsonObject);
        }

        @Override
        public void deliverData(TopicFeed topicFeed, boolean clear) {
            if (topicFeed != null) {
                // Works like postCallback, but rows are redrawn only while the adapter shows
                // topics, which is list type 1.
                getProfileAdapter().appendTopics(topicFeed);

                if (getProfileAdapter().getListType() == 1) {
                    getProfileAdapter().notifyDataSetChanged();
                }
            }

            getProfileAdapter().getTopicLoadMoreImpl().setListLoading(false);
        }

        @Override
        public void onStart() {
            getProfileAdapter().getTopicLoadMoreImpl().setListLoading(true);
        }

        @Override
        public void onFinish() {
            swipeRefreshHelper.stopRefreshDelayed();
        }

        @Override
        public void deliverResult(ApiError error) {
            ToastUtils.showToast(error.getMsg());
            getProfileAdapter().getTopicLoadMoreImpl().setListLoading(false);
        }
    };

    public static void startWithUser(Activity activity, User user) {
        // A null user starts nothing; the user travels as JSON so getUserData can put the name in
        // the title before the profile loads.
        if (user != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("BaseActivity.INTENT_ANIMATION_TYPE", 1);

            Bundle arguments = new Bundle();
            arguments.putString("bundle_user", JSON.toJSONString(user));
            arguments.putString("bundle_user_uuid", user.getUuid());

            FragmentHelper.startFragmentActivity(activity, ProfileFragment.class.getName(), bundle, arguments);
        }
    }

    /**
     * Passes only the uuid, so the title stays empty until userCallback delivers the profile.
     */
    public static void startWithUuid(Activity activity, String userUuid) {
        Bundle bundle = new Bundle();
        bundle.putInt("BaseActivity.INTENT_ANIMATION_TYPE", 1);

        Bundle arguments = new Bundle();
        arguments.putString("bundle_user_uuid", userUuid);

        FragmentHelper.startFragmentActivity(activity, ProfileFragment.class.getName(), bundle, arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishes the host activity when no uuid was given; the rest of the lifecycle still runs.
        if (!getUserData()) {
            getActivity().finish();
        }
        loginStateMonitor = new LoginStateMonitor(this);
    }

    /**
     * Returns true only for a non-empty uuid; the user JSON is optional and is parsed with
     * fastjson when present, and a false result leaves userUuid null.
     */
    public boolean getUserData() {
        boolean result = false;
        Bundle bundle = getArguments();
        if (bundle != null) {
            String uuid = bundle.getString("bundle_user_uuid");
            if (!TextUtils.isEmpty(uuid)) {
                userUuid = uuid;

                String userJson = bundle.getString("bundle_user");
                if (!TextUtils.isEmpty(userJson)) {
                    user = JSON.parseObject(userJson, User.class);
                }
                result = true;
            }
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_toolbar_with_swipe, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new ProfileBackClickListener(this));

        User currentUser = AccountManager.getInstance().getCurrentUser();
        // A logged-out viewer, or a different uuid, gets the other-user menu.
        boolean isSelf = currentUser != null && StringUtils.equalsNullSafe(userUuid, currentUser.getUuid());
        // inflate the menu for the own or another user's profile
        toolbar.inflateMenu(isSelf ? R.menu.menu_fragment_profile_self : R.menu.menu_fragment_profile);
        toolbar.setOnMenuItemClickListener(new ProfileMenuItemClickListener(this));
        if (user != null) {
            toolbar.setTitle(user.getName());
        }

        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshHelper = new SwipeRefreshHelper(refreshLayout);
        swipeRefreshHelper.setOnRefreshListener(this);

        // Seeds the header with the user from the arguments, which is null when the screen was
        // started by uuid.
        getProfileAdapter().setProfileUser(user);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setBackgroundColor(App.getContext().getResources().getColor(R.color.primary_gray_dark));

        // The grid has two spans per row; ProfileSpanLookup decides which positions span both.
        layoutManager = new GridLayoutManager(getContext(), 2);
        // span size lookup of the two-column grid
        layoutManager.setSpanSizeLookup(new ProfileSpanLookup(getProfileAdapter()));

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new ItemSpaceDecoration());
        recyclerView.setAdapter(getProfileAdapter());

        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            // disable change animations
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        // Pages posts or topics when scrolling stops at the end of the grid.
        recyclerView.addOnScrollListener(new ProfileScrollListener(this));
        // The first profile fetch goes through the same path as a pull to refresh.
        onRefresh();
    }

    @Override
    public final void onLoggedIn() {
        onRefresh();
    }

    /**
     * The adapter is created with whatever uuid is set at the first call, so that call must come
     * after getUserData.
     */
    final ProfileAdapter getProfileAdapter() {
        if (profileAdapter == null) {
            profileAdapter = new ProfileAdapter(userUuid);
        }
        return profileAdapter;
    }

    @Override
    public final void onRefresh() {
        // Fetches only the profile, through userCallback, which also stops the refresh indicator.
        ApiClient.fetchProfile(userUuid, userCallback);
    }

    @Override
    public void onResume() {
        MobclickAgent.onPageStart("ProfileFragment");
        BusProvider.getBus().register(this);

        // After a recording, the profile is refetched once; otherwise only position 0 is redrawn
        // and the login state is checked.
        if (pendingReload) {
            pendingReload = false;
            onRefresh();
        } else {
            getProfileAdapter().notifyItemChanged(0);

            loginStateMonitor.checkLoginStateChange();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("ProfileFragment");
        BusProvider.getBus().unregister(this);
        super.onPause();
    }

    @Subscribe
    public void record(RecordEvent event) {
        // The flag and the event are kept before leaving for the recorder, so onResume and
        // onActivityResult can use them on return.
        pendingReload = true;
        pendingRecord = event;
        VideoRecordActivity.launch(getActivity(), event);
    }

    @Subscribe
    public void showTopic(TopicClickEvent event) {
        TopicDetailFragment.startWithTopic(getActivity(), event.getTopicBean());
    }

    @Subscribe
    public void showPost(PostClickEvent event) {
        PostActivity.startWithPost(getActivity(), event.getPostBean(), event.getUserBean(), event.getTopicBean());
    }

    @Subscribe
    public void showFollowEvent(ProfileTabEvent event) {
        // The event's type is passed as the list type: 0 shows followings, anything else shows
        // followers.
        FollowListFragment.start(getActivity(), event.getUserUuid(), event.getType());
    }

    @Subscribe
    public void followEvent(FollowEvent event) {
        // Adjusts the follower count locally instead of refetching. Example: a count of 5 with a
        // follow gives 6; a count of 0 with an unfollow drops to -1 and is clamped to 0.
        ProfileAdapter adapter = getProfileAdapter();
        int count;
        if (event.isFollowing()) {
            count = adapter.followerCount + 1;
        } else {
            adapter.followerCount--;
            if (adapter.followerCount < 0) {
                count = 0;
            } else {
                count = adapter.followerCount;
            }
        }
        adapter.followerCount = count;
        // Only position 0 is redrawn with the new count.
        adapter.notifyItemChanged(0);
    }

    @Subscribe
    public void loginRequest(LoginRequestEvent event) {
        LoginRequestActivity.start(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with RESULT_OK act; any other result is ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 57:
                    // Request code 57 refetches the profile.
                    onRefresh();
                    break;
                case 56:
                    // Request code 56 opens the topic of the kept record event, if there is one.
                    if (pendingRecord != null) {
                        TopicDetailFragment.startWithTopic(getActivity(), pendingRecord.getTopicBean());
                    }
                    break;
            }
        }
    }
}
