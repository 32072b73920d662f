/*
 * Shows the latest topics in a pull-to-refresh list that is filled first from a cache file and
 * then from the network, paging with a cursor. onViewCreated wires up the refresh helper, the list
 * and its scroll listener, then calls loadCache. The cache task shows any cached feed and then
 * calls onRefresh, which requests the first page. Every network result flows through the one
 * loadCallback, which replaces or appends to the lazily created TopicAdapter and sets or clears
 * its paging state's loading flag. An idle scroll to the end requests the next page with the
 * stored cursor, and a login detected in onResume reloads from the start.
 */
package com.velvoto.estel.ui.home.discovery;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.adapter2.PagingState;
import com.velvoto.estel.adapter.TopicAdapter;
import com.velvoto.estel.net.ApiError;
import com.velvoto.estel.api.ApiUrls;
import com.velvoto.estel.net.callback.EntityCallback;
import com.velvoto.estel.helper.DimenUtils;
import com.velvoto.estel.helper.FileUtils;
import com.velvoto.estel.helper.LoginStateMonitor;
import com.velvoto.estel.helper.ToastUtils;
import com.velvoto.estel.io.JsonFileTask;
import com.velvoto.estel.model.TopicFeed;
import com.velvoto.estel.view.widget.SwipeRefreshHelper;
import com.velvoto.okhttpclient.HttpClient;
import com.velvoto.okhttpclient.RequestParams;

import java.io.File;

/**
 * Both the pull-to-refresh listener and the login listener end in loadTopics(true), so either one
 * restarts the list from the first page.
 */
public final class LatestTopicFragment extends CachedListFragment<TopicFeed>
        implements LoginStateMonitor.LoginStateListener, SwipeRefreshHelper.RefreshListener {
    @Override
    protected final String getFragmentName() {
        return "LatestTopicFragment";
    }

    public static Fragment newInstance() {
        return new LatestTopicFragment();
    }

    private SwipeRefreshHelper refreshHelper;
    private TopicAdapter adapter;
    private LoginStateMonitor loginStateMonitor;
    /**
     * Held as a field so LoadMoreScrollListener can read item counts and visible positions from
     * it.
     */
    LinearLayoutManager layoutManager;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.include_swipe_view, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // Created here with this fragment as the listener, before onResume calls
        // checkLoginStateChange on it.
        loginStateMonitor = new LoginStateMonitor(this);

        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        refreshHelper = new SwipeRefreshHelper(refreshLayout);
        refreshHelper.setOnRefreshListener(this);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setBackgroundColor(App.getContext().getResources().getColor(R.color.primary_gray_dark));
        int spacingSize = DimenUtils.getDimensionPixelSize(App.getContext(), R.dimen.mtrl_space_16);
        layoutManager = new LinearLayoutManager(getContext());
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // Only SimpleItemAnimator exposes the change-animation switch, hence the type check before
        // the cast.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        recyclerView.setLayoutManager(layoutManager);
        // The top padding equals the per-item bottom gap, so the first card has as much space
        // above it as there is between cards; with clipToPadding off, rows still draw into that
        // padding while scrolling.
        recyclerView.setPadding(0,spacingSize,0,0);
        recyclerView.setClipToPadding(false);
        recyclerView.setClipChildren(false);
        recyclerView.addItemDecoration(new SpacingItemDecoration(spacingSize));
        recyclerView.setAdapter(getAdapter());
        recyclerView.addOnScrollListener(new LoadMoreScrollListener());
        // Starts the cache-then-network sequence; see getLoadApiCacheTask for how the cache result
        // leads into onRefresh.
        loadCache();
    }

    @Override
    public final void onRefresh() {
        loadTopics(true);
    }

    /**
     * Created on first use so the callbacks, isAdapterEmpty and the list all share one instance,
     * even if a callback runs before onViewCreated sets the adapter.
     */
    protected final TopicAdapter getAdapter() {
        if (adapter == null) {
            adapter = new TopicAdapter();
        }
        return adapter;
    }

    @Override
    public final void onLoggedIn() {
        loadTopics(true);
    }

    @Override
    protected final boolean isAdapterEmpty() {
        return getAdapter().isEmpty();
    }

    @Override
    public final void onResume() {
        super.onResume();
        loginStateMonitor.checkLoginStateChange();
    }

    /**
     * One callback object serves every request, so the setCacheFile and setClear calls in
     * loadTopics configure whichever request goes out next.
     */
    private final EntityCallback<TopicFeed> loadCallback = new EntityCallback<TopicFeed>() {
        @Override
        public final TopicFeed parseJson(JSONObject jsonObject) {
            return TopicFeed.fromJson(jsonObject);
        }

        @Override
        public final void deliverData(TopicFeed data, boolean clear) {
            // clear is true for refreshes, logins and the cache load, and false for pages appended
            // by scrolling.
            if (clear) {
                getAdapter().setTopics(data);
            } else {
                getAdapter().addTopics(data);
            }
            getAdapter().notifyDataSetChanged();
            getAdapter().getLoadMoreImpl().setListLoading(false);
        }

        @Override
        public final void onStart() {
            // The loading flag is set when a request starts and is cleared on data in deliverData
            // or on an error in deliverResult.
            getAdapter().getLoadMoreImpl().setListLoading(true);
        }

        @Override
        public final void onFinish() {
            // Runs after success and after failure, so the refresh spinner always stops.
            refreshHelper.stopRefreshDelayed();
        }

        @Override
        public final void deliverResult(ApiError apiError) {
            ToastUtils.showToast(apiError.getMsg());
            getAdapter().getLoadMoreImpl().setListLoading(false);
        }
    };

    /**
     * Example: loadTopics(false) with stored cursor "abc" sends cursor=abc, while loadTopics(true)
     * sends no cursor and so asks for the first page; with an empty cursor both send no cursor.
     */
    final void loadTopics(boolean clear) {
        loadCallback.setCacheFile(getCacheFile());
        loadCallback.setClear(clear);
        PagingState loadMoreImpl = getAdapter().getLoadMoreImpl();

        RequestParams params = new RequestParams();
        if (!clear && !TextUtils.isEmpty(loadMoreImpl.getCursorId())) {
            params.put("cursor", loadMoreImpl.getCursorId());
        }
        HttpClient.get(ApiUrls.getUrl("v1/topic/latest"), params, loadCallback);
    }

    /**
     * Adds a gap below every item; together with the list's top padding this spaces the cards
     * evenly.
     */
    private final class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        final int space;

        public SpacingItemDecoration(int spacingSize) {
            space = spacingSize;
        }

        @Override
        public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Overwrites whatever the superclass set: zero on the left, top and right, and space
            // at the bottom.
            outRect.set(0, 0, 0, space);
        }
    }

    private final class LoadMoreScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            int itemCount = layoutManager.getItemCount();
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            int visibleItemCount = layoutManager.getChildCount();

            // Paging is checked only when scrolling stops.
            boolean isIdle = newState == RecyclerView.SCROLL_STATE_IDLE;
            // itemCount > 0 keeps an empty list from paging. Example: itemCount 20,
            // firstVisibleItem 15, visibleItemCount 5 gives 20 >= 20, so the next page loads.
            if (isIdle && itemCount > 0 && (firstVisibleItem + visibleItemCount >= itemCount)) {
                // Marks the list as loading at once, before the callback's onStart runs for this
                // request.
                if (getAdapter().getLoadMoreImpl().canLoadMore()) {
                    getAdapter().getLoadMoreImpl().setListLoading(true);
                    loadTopics(false);
                }
            }
            super.onScrollStateChanged(recyclerView, newState);
        }
    }

    @Override
    public final JsonFileTask<TopicFeed> getLoadApiCacheTask() {
        return new JsonFileTask<TopicFeed>() {

            @Override
            public final TopicFeed parseJson(JSONObject entityJsonObject) {
                return TopicFeed.fromJson(entityJsonObject);
            }

            @Override
            protected final void onPostExecute(ApiError<TopicFeed> apiError) {
                // A null result means no cached feed is shown; in either case the list leaves the
                // loading state and a network refresh follows, which replaces the cached topics
                // with fresh ones.
                if (apiError != null) {
                    loadCallback.deliverData(apiError.getData(), true);
                }
                getAdapter().getLoadMoreImpl().setListLoading(false);
                onRefresh();
            }

            @Override
            protected final void onPreExecute() {
                getAdapter().getLoadMoreImpl().setListLoading(true);
            }
        };
    }

    @Override
    protected final File getCacheFile() {
        // This is the same file that loadTopics hands to loadCallback, so network results and the
        // cache task share one location.
        return new File(FileUtils.getFilesDirectory(App.getContext(), false), "latest_topic.cache");
    }
}
