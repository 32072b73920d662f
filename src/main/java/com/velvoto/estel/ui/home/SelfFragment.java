/*
 * Shows the signed-in account's profile above two paged lists, posts (list type 0) and topics
 * (list type 1), in a two-column grid whose adapter switches between them. On view creation it
 * either replays the cached profile and then refreshes, or, if the account changed since the last
 * view, clears both lists and refreshes straight away. Three callbacks feed network results into
 * the one shared adapter. They raise and clear the loading flag on each list's load-more helper
 * and stop the swipe indicator when a request ends. userUuid is the shared key for every request,
 * and the scroll listener pages whichever list is current.
 */
package com.velvoto.estel.ui.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.helper.FileUtils;
import com.velvoto.estel.helper.StringUtils;
import com.velvoto.estel.helper.ToastUtils;
import com.velvoto.estel.instances.AccountManager;
import com.velvoto.estel.io.JsonFileTask;
import com.velvoto.estel.model.PostList;
import com.velvoto.estel.model.TopicFeed;
import com.velvoto.estel.model.User;
import com.velvoto.estel.model.UserProfile;
import com.velvoto.estel.api.ApiClient;
import com.velvoto.estel.net.ApiError;
import com.velvoto.estel.net.callback.EntityCallback;
import com.velvoto.estel.adapter.ProfileAdapter;
import com.velvoto.estel.decoration.ItemSpaceDecoration;
import com.velvoto.estel.picker.span.ProfileSpanLookup;
import com.velvoto.estel.ui.home.discovery.CachedListFragment;
import com.velvoto.estel.ui.profile.ProfileSettingFragment;
import com.velvoto.estel.view.widget.SwipeRefreshHelper;

import java.io.File;

public class SelfFragment extends CachedListFragment<UserProfile> implements SwipeRefreshHelper.RefreshListener {
    GridLayoutManager layoutManager;
    /**
     * Keeps its value when the view is recreated on the same fragment instance, so onViewCreated
     * can compare it with the signed-in account to detect a switch.
     */
    String userUuid;
    private ProfileAdapter adapter;
    private SwipeRefreshHelper swipeRefreshHelper;
    private User user;
    /**
     * Appends one page of posts. The page is appended even while the topic list is showing, but
     * notifyDataSetChanged() runs only when list type 0 is current. The loading flag is cleared whether
     * or not data came back.
     */
    EntityCallback<PostList> postLoadCallback = new EntityCallback<PostList>() {
        @Override
        public PostList parseJson(JSONObject response) {
            return PostList.fromJson(response);
        }

        @Override
        public void deliverData(PostList data, boolean hitCache) {
            if (data != null) {
                getAdapter().appendPosts(data);
                if (getAdapter().getListType() == 0) {
                    getAdapter().notifyDataSetChanged();
                }
            }
            getAdapter().getPostLoadMoreImpl().setListLoading(false);
        }

        @Override
        public void onStart() {
            getAdapter().getPostLoadMoreImpl().setListLoading(true);
        }

        @Override
        public void onFinish() {
            swipeRefreshHelper.stopRefresh();
        }

        @Override
        public void deliverResult(ApiError result) {
            ToastUtils.showToast(result.getMsg());
            getAdapter().getPostLoadMoreImpl().setListLoading(false);
        }
    };
    /**
     * Topic counterpart of postLoadCallback. It calls notifyDataSetChanged() only while list type 1 is
     * current.
     */
    EntityCallback<TopicFeed> topicLoadCallback = new EntityCallback<TopicFeed>() {
        @Override
        public TopicFeed parseJson(JSONObject response) {
            return TopicFeed.fromJson(response);
        }

        @Override
        public void deliverData(TopicFeed data, boolean hitCache) {
            if (data != null) {
                getAdapter().appendTopics(data);
                if (getAdapter().getListType() == 1) {
                    getAdapter().notifyDataSetChanged();
                }
            }
            getAdapter().getTopicLoadMoreImpl().setListLoading(false);
        }

        @Override
        public void onStart() {
            getAdapter().getTopicLoadMoreImpl().setListLoading(true);
        }

        @Override
        public void onFinish() {
            swipeRefreshHelper.stopRefresh();
        }

        @Override
        public void deliverResult(ApiError result) {
            ToastUtils.showToast(result.getMsg());
            getAdapter().getTopicLoadMoreImpl().setListLoading(false);
        }
    };
    /**
     * Loads the profile header. While it runs, both lists' loading flags are held up so neither
     * list can page until the profile arrives or fails.
     */
    private EntityCallback<UserProfile> profileLoadCallback = new EntityCallback<UserProfile>() {
        @Override
        public UserProfile parseJson(JSONObject response) {
            return UserProfile.fromJson(response);
        }

        @Override
        public void deliverData(UserProfile data, boolean hitCache) {
            if (data != null) {
                getAdapter().updateProfile(data);
                getAdapter().notifyDataSetChanged();

                // Takes the user back from the adapter after updateProfile, so the field reflects
                // the parsed profile and not the account object read in onViewCreated.
                user = getAdapter().getProfileUser();
                if (user != null) {
                    User currentUser = AccountManager.getInstance().getCurrentUser();
                    // The fresh user is written back to AccountManager only when the profile being
                    // shown is the signed-in account's own, compared by uuid with a null-safe
                    // equality.
                    if (currentUser != null && StringUtils.equalsNullSafe(userUuid, currentUser.getUuid())) {
                        AccountManager.getInstance().saveUser(user);
                    }
                }
            }

            // Both flags are cleared whether or not data came back, so a null response still
            // re-enables paging.
            getAdapter().getPostLoadMoreImpl().setListLoading(false);
            getAdapter().getTopicLoadMoreImpl().setListLoading(false);
        }

        @Override
        public void onStart() {
            getAdapter().getPostLoadMoreImpl().setListLoading(true);
            getAdapter().getTopicLoadMoreImpl().setListLoading(true);
        }

        @Override
        public void onFinish() {
            // swipeRefreshHelper is assigned in onViewCreated, so every callback here relies on
            // that having run before a request finishes.
            swipeRefreshHelper.stopRefresh();
        }

        @Override
        public void deliverResult(ApiError result) {
            ToastUtils.showToast(result.getMsg());

            getAdapter().getPostLoadMoreImpl().setListLoading(false);
            getAdapter().getTopicLoadMoreImpl().setListLoading(false);
        }
    };

    @Override
    protected String getFragmentName() {
        return SelfFragment.class.getSimpleName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_self, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // userChanged is true only when an earlier uuid was known and differs from the current
        // one. For example, null then "a" gives false (first view), and "a" then "b" gives true.
        // With no signed-in user, userUuid keeps its old value.
        boolean userChanged = false;
        user = AccountManager.getInstance().getCurrentUser();
        if (user != null) {
            String newUserUuid = user.getUuid();

            userChanged = !TextUtils.isEmpty(userUuid) && !StringUtils.equalsNullSafe(userUuid, newUserUuid);
            userUuid = newUserUuid;
            // The adapter may already exist with an older or null uuid captured in getAdapter(),
            // so it is updated here on every view creation.
            getAdapter().setUserUuid(userUuid);
        }

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_fragment_self);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.setting) {
                    ProfileSettingFragment.start(getActivity());
                }
                // Returns true for every item, so the toolbar treats any menu click as handled
                // even when it is not the setting item.
                return true;
            }
        });

        SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshHelper = new SwipeRefreshHelper(swipeRefresh);
        swipeRefreshHelper.setOnRefreshListener(this);

        // Set before the adapter is attached; user is null here when nobody is signed in.
        getAdapter().setProfileUser(user);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setBackgroundColor(App.getContext().getResources().getColor(R.color.primary_gray_dark));

        // Two spans per row; ProfileSpanLookup, built on the same adapter, decides how many spans
        // each position takes.
        layoutManager = new GridLayoutManager(getContext(), 2);
        layoutManager.setSpanSizeLookup(new ProfileSpanLookup(getAdapter()));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new ItemSpaceDecoration());

        recyclerView.setAdapter(getAdapter());

        // Change animations are turned off so rows rebound after notifyDataSetChanged() do not
        // cross-fade.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        // Paging fires only when scrolling settles, there is at least one item, the end is in view
        // and the current list's canLoadMore() allows it. For example, with totalCount 20,
        // firstVisible 14 and childCount 6, 14 + 6 >= 20, so the next page loads.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                int totalCount = layoutManager.getItemCount();
                int firstVisible = layoutManager.findFirstVisibleItemPosition();
                int childCount = layoutManager.getChildCount();

                if (getAdapter().getListType() == 0) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && totalCount > 0 && firstVisible + childCount >= totalCount && getAdapter().getPostLoadMoreImpl().canLoadMore()) {
                        // The flag is raised synchronously before the request, ahead of the
                        // callback's onStart, so it is already set when the fetch begins.
                        getAdapter().getPostLoadMoreImpl().setListLoading(true);
                        ApiClient.fetchPosts(userUuid, getAdapter().getPostLoadMoreImpl(), postLoadCallback);
                    }
                } else {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && totalCount > 0 && firstVisible + childCount >= totalCount && getAdapter().getTopicLoadMoreImpl().canLoadMore()) {
                        getAdapter().getTopicLoadMoreImpl().setListLoading(true);
                        ApiClient.fetchTopics(userUuid, getAdapter().getTopicLoadMoreImpl(), topicLoadCallback);
                    }
                }
            }
        });

        // The cache file name is the same for every account, so after a switch the cache is
        // skipped and both lists are emptied before the network reload.
        if (userChanged) {
            getAdapter().posts.clear();
            getAdapter().topics.clear();
            getAdapter().notifyDataSetChanged();
            onRefresh();
        } else {
            loadCache();
        }
    }

    /**
     * Reads self.cache at startup. Any profile found is delivered with hitCache true. onRefresh
     * then always fetches a fresh copy, so cached data is shown only until the network answers.
     */
    @Override
    protected JsonFileTask<UserProfile> getLoadApiCacheTask() {
        return new JsonFileTask<UserProfile>() {
            @Override
            public UserProfile parseJson(JSONObject response) {
                return UserProfile.fromJson(response);
            }

            @Override
            protected void onPostExecute(ApiError<UserProfile> apiError) {
                // A non-null result can still carry null data. deliverData accepts null and then
                // only clears the loading flags.
                if (apiError != null) {
                    UserProfile profile = apiError.getData();
                    profileLoadCallback.deliverData(profile, true);
                }
                getAdapter().getPostLoadMoreImpl().setListLoading(false);
                getAdapter().getTopicLoadMoreImpl().setListLoading(false);

                // Runs whether or not the cache held anything, so a network fetch always follows
                // the cache read.
                onRefresh();
            }

            @Override
            protected void onPreExecute() {
                getAdapter().getPostLoadMoreImpl().setListLoading(true);
                getAdapter().getTopicLoadMoreImpl().setListLoading(true);
            }
        };
    }

    @Override
    protected File getCacheFile() {
        // A single fixed file name under the app files directory, not separated per account.
        return new File(FileUtils.getFilesDirectory(App.getContext(), false), "self.cache");
    }

    /**
     * Created lazily on the first call, which may come before userUuid is set, so the constructor
     * can receive null. onViewCreated corrects this through setUserUuid.
     */
    protected final ProfileAdapter getAdapter() {
        if (adapter == null) {
            adapter = new ProfileAdapter(userUuid);
        }
        return adapter;
    }

    @Override
    protected final boolean isAdapterEmpty() {
        return getAdapter().isEmpty();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == Activity.RESULT_OK) {
            // Only a successful result carrying request code 57 reloads the profile. Other codes
            // and cancelled results are ignored.
            if (requestCode == 57) {
                onRefresh();
            }
        }
    }

    @Override
    public final void onRefresh() {
        // Points the callback at the same self.cache file returned by getCacheFile before every
        // request, so each profile fetch, whether by swipe, activity result or after a cache read,
        // uses that file.
        profileLoadCallback.setCacheFile(getCacheFile());
        profileLoadCallback.setClear(true);
        ApiClient.fetchProfile(userUuid, profileLoadCallback);
    }
}
