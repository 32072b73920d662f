/*
 * Shows the signed-in user's notifications in a paged RecyclerView with pull-to-refresh.
 * loadNotifications(true) fetches the first page and replaces the list; loadNotifications(false)
 * fetches the next page using the adapter's cursor. Both go through the shared listCallback, which
 * parses the response into maps of posts, topics, users and notifications and appends them to the
 * adapter. After a first-page load it clears pushed notifications and posts NotifyCountEvent so
 * the home badge refreshes. The static hasUnread flag, set from HomeActivity, and a change of
 * signed-in user both force a reload when the view is recreated.
 */
package com.velvoto.estel.ui.home;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velvoto.estel.R;
import com.velvoto.estel.net.ApiError;
import com.velvoto.estel.api.ApiUrls;
import com.velvoto.estel.net.callback.EntityCallback;
import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.NotifyCountEvent;
import com.velvoto.estel.helper.CollectionUtils;
import com.velvoto.estel.helper.StringUtils;
import com.velvoto.estel.helper.ToastUtils;
import com.velvoto.estel.instances.AccountManager;
import com.velvoto.estel.adapter2.PagingState;
import com.velvoto.estel.adapter.NotificationAdapter;
import com.velvoto.estel.model.Notification;
import com.velvoto.estel.model.NotificationResponse;
import com.velvoto.estel.model.PagedUuidList;
import com.velvoto.estel.model.Post;
import com.velvoto.estel.model.Topic;
import com.velvoto.estel.model.User;
import com.velvoto.estel.ui.base.BaseFragment;
import com.velvoto.estel.view.widget.SwipeRefreshHelper;
import com.velvoto.okhttpclient.HttpClient;
import com.velvoto.okhttpclient.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class NotifyFragment extends BaseFragment implements SwipeRefreshHelper.RefreshListener {
    private SwipeRefreshHelper swipeRefresh;
    private View emptyView;

    private RecyclerView recyclerView;
    private NotificationAdapter adapter;
    /**
     * A field of the fragment, not the view, so it outlives view recreation and can detect a user
     * switch.
     */
    private String lastUserUuid;
    /**
     * Written by HomeActivity's unread-count callback and set here on a user switch; read when the
     * view is created.
     */
    public static boolean hasUnread;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notify, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh = new SwipeRefreshHelper(refreshLayout);
        swipeRefresh.setOnRefreshListener(this);

        emptyView = view.findViewById(R.id.empty_view);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // Stored in the field declared further down because the scroll listener reads it.
        layoutManager = new LinearLayoutManager(getActivity());

        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // Items changed in place are redrawn without the change cross-fade.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(getAdapter());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                int totalItemCount = layoutManager.getItemCount();
                int firstVisible = layoutManager.findFirstVisibleItemPosition();
                int visibleCount = layoutManager.getChildCount();
                // Load the next page once scrolling stops at the end of the list.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && totalItemCount > 0 && firstVisible + visibleCount >= totalItemCount) {
                    // E.g. 20 items, first visible 15, 5 on screen: 15 + 5 >= 20, so the next page
                    // is requested if the paging state allows it.
                    PagingState loadMoreImpl = getAdapter().getLoadMoreImpl();
                    if (loadMoreImpl.canLoadMore()) {
                        // Marked loading before the request is sent; the callback's onStart sets
                        // the flag again.
                        getAdapter().getLoadMoreImpl().setListLoading(true);
                        loadNotifications(false);
                    }
                }
            }
        });

        String userUuid = AccountManager.getInstance().getCurrentUserUuid();
        // Clears only on a switch between users; on first creation lastUserUuid is empty and
        // nothing is cleared. hasUnread is set so the check below reloads.
        if (!TextUtils.isEmpty(lastUserUuid) && !StringUtils.equalsNullSafe(userUuid, lastUserUuid)) {
            hasUnread = true;
            NotificationAdapter adapter = getAdapter();
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
        lastUserUuid = userUuid;
        // Otherwise the items already in the adapter are kept without a request.
        if (getAdapter().isEmpty() || hasUnread) {
            loadNotifications(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("NotifyFragment");
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("NotifyFragment");
        super.onPause();
    }

    /**
     * Created lazily and kept across view recreations, so the list survives tab switches.
     */
    public NotificationAdapter getAdapter() {
        if (adapter == null) {
            adapter = new NotificationAdapter();
        }
        return adapter;
    }

    @Override
    public void onRefresh() {
        loadNotifications(true);
    }

    /**
     * Shared by every request; the clear flag set by loadNotifications decides whether deliverData
     * replaces or appends.
     */
    private EntityCallback<NotificationResponse> listCallback = new EntityCallback<NotificationResponse>() {
        @Override
        public void deliverData(NotificationResponse data, boolean clear) {
            // Null data skips the list update but still clears the loading flag below.
            if (data != null) {
                if (clear) {
                    NotificationAdapter adapter = getAdapter();
                    adapter.clear();
                    adapter.appendNotifications(data);
                    // Only a first-page load clears pushed notifications and triggers a badge
                    // refresh.
                    MiPushClient.clearNotification(getActivity());
                    BusProvider.getBus().post(new NotifyCountEvent());
                } else {
                    getAdapter().appendNotifications(data);
                }

                getAdapter().notifyDataSetChanged();
                // The empty view shows only when the adapter ends up with no items.
                emptyView.setVisibility(getAdapter().getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }

            getAdapter().getLoadMoreImpl().setListLoading(false);
        }

        @Override
        public void onStart() {
            getAdapter().getLoadMoreImpl().setListLoading(true);
        }

        @Override
        public void onFinish() {
            swipeRefresh.stopRefresh();
        }

        @Override
        public NotificationResponse parseJson(JSONObject data) {
            // Keys missing from the response leave the matching field at its default.
            final NotificationResponse notificationResponse = new NotificationResponse();

            if (data != null) {
                if (data.containsKey("notification_uuids")) {
                    PagedUuidList pagedUuidList = new PagedUuidList();
                    // Paging info for the list; the adapter's paging state later supplies the
                    // cursor for the next page.
                    pagedUuidList.fillFrom(data.getJSONObject("notification_uuids"));
                    notificationResponse.notificationUuids = pagedUuidList;
                }

                if (data.containsKey("posts")) {
                    JSONArray posts = data.getJSONArray("posts");
                    // Each array is reserialized and parsed into model objects, then
                    // CollectionUtils.toMap turns it into a map; an empty array leaves the map
                    // unset.
                    List<Post> postList = JSON.parseArray(posts.toString(), Post.class);
                    if (!CollectionUtils.isEmpty(postList)) {
                        notificationResponse.postMap = CollectionUtils.toMap(postList);
                    }
                }

                if (data.containsKey("topics")) {
                    JSONArray topics = data.getJSONArray("topics");
                    List<Topic> topicList = JSON.parseArray(topics.toString(), Topic.class);
                    if (!CollectionUtils.isEmpty(topicList)) {
                        notificationResponse.topicMap = CollectionUtils.toMap(topicList);
                    }
                }

                if (data.containsKey("users")) {
                    JSONArray users = data.getJSONArray("users");
                    List<User> userList = JSON.parseArray(users.toString(), User.class);
                    if (!CollectionUtils.isEmpty(userList)) {
                        notificationResponse.userMap = CollectionUtils.toMap(userList);
                    }
                }

                if (data.containsKey("notifications")) {
                    JSONArray notifications = data.getJSONArray("notifications");
                    List<Notification> notificationList = JSON.parseArray(notifications.toString(), Notification.class);
                    if (!CollectionUtils.isEmpty(notificationList)) {
                        notificationResponse.notificationMap = CollectionUtils.toMap(notificationList);
                    }
                }
            }

            return notificationResponse;
        }

        @Override
        public void deliverResult(ApiError error) {
            // The swipe spinner is stopped in onFinish; here only the loading flag and the
            // empty view are updated.
            ToastUtils.showToast(error.getMsg());

            getAdapter().getLoadMoreImpl().setListLoading(false);
            emptyView.setVisibility(getAdapter().getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    };

    LinearLayoutManager layoutManager;

    /**
     * The clear flag must be set on the callback before the request, because the callback is
     * shared.
     */
    final void loadNotifications(boolean clear) {
        listCallback.setClear(clear);

        PagingState loadMoreImpl = getAdapter().getLoadMoreImpl();

        RequestParams params = new RequestParams();
        // The cursor is sent only for next-page loads that have one; first-page loads never send
        // it.
        if (!clear && !TextUtils.isEmpty(loadMoreImpl.getCursorId())) {
            params.put("cursor", loadMoreImpl.getCursorId());
        }

        HttpClient.get(ApiUrls.getUrl("v1/notification/list"), params, listCallback);
    }
}
