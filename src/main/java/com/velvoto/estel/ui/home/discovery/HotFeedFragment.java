/*
 * Shows the hot topic feed as a vertical list that pages by cursor. When the view is created,
 * loadCache reads hot_feed.cache into the adapter, and the cache task then requests the first page
 * over HTTP. Pull-to-refresh and a login change repeat that clearing request, and scrolling to the
 * end appends the next page. Every response goes through the single callback field. It sets the
 * loading flag in the adapter's paging state at start and clears it on data or error.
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
import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.NewPostGuideEvent;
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

public final class HotFeedFragment extends CachedListFragment<TopicFeed> implements LoginStateMonitor.LoginStateListener, SwipeRefreshHelper.RefreshListener {
    LinearLayoutManager layoutManager;
    private TopicAdapter topicAdapter;
    private SwipeRefreshHelper swipeHelper;
    private LoginStateMonitor loginStateMonitor;
    /**
     * One instance serves refresh and paging requests. loadFeed sets its cache file and clear flag
     * before each request, and the cache task also calls its deliverData directly.
     */
    private final EntityCallback<TopicFeed> callback = new EntityCallback<TopicFeed>() {
        public final TopicFeed parseJson(JSONObject jsonResponse) {
            return TopicFeed.fromJson(jsonResponse);
        }

        public final void deliverData(TopicFeed result, boolean isClearing) {
            // A clearing load replaces the list and is the only path that can post the new-post
            // guide event. Appended pages only add topics.
            if (isClearing) {
                if (result.isShow_new_post_guide()) {
                    BusProvider.getBus().post(new NewPostGuideEvent());
                }

                getTopicAdapter().setTopics(result);
            } else {
                getTopicAdapter().addTopics(result);
            }

            // notify the adapter's observers that the data changed
            getTopicAdapter().notifyDataSetChanged();
            // Cleared here as well as in deliverResult, so both success and error end the loading
            // state that onStart set.
            getTopicAdapter().getLoadMoreImpl().setListLoading(false);
        }

        public final void onStart() {
            getTopicAdapter().getLoadMoreImpl().setListLoading(true);
        }

        public final void onFinish() {
            // Stops the pull-to-refresh spinner once the request is done.
            swipeHelper.stopRefreshDelayed();
        }

        public final void deliverResult(ApiError error) {
            // On error the shown topics stay as they are, and only the loading flag is reset so a
            // later scroll can request again.
            ToastUtils.showToast(error.getMsg());

            getTopicAdapter().getLoadMoreImpl().setListLoading(false);
        }
    };

    public static Fragment newInstance() {
        return new HotFeedFragment();
    }

    protected final String getFragmentName() {
        return "HotFeedFragment";
    }

    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.include_swipe_view, container, false);
    }

    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // Created here so that onResume, which runs after onViewCreated, has a monitor to check.
        // This fragment receives its onLoggedIn.
        this.loginStateMonitor = new LoginStateMonitor(this);

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        this.swipeHelper = new SwipeRefreshHelper(swipeRefreshLayout);
        this.swipeHelper.setOnRefreshListener(this);

        // One size serves as both the list's top padding and the gap under each item. The first
        // item therefore sits one gap below the top, and consecutive items are one gap apart.
        final int padding = DimenUtils.getDimensionPixelSize(App.getContext(), R.dimen.mtrl_space_16);

        this.recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        this.recyclerView.setBackgroundColor(App.getContext().getResources().getColor(R.color.primary_gray_dark));
        this.layoutManager = new LinearLayoutManager(getContext());

        RecyclerView.ItemAnimator itemAnimator = this.recyclerView.getItemAnimator();
        // Change animations are off so that notifyDataSetChanged on every load redraws rows
        // without a cross-fade.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setPadding(0, padding, 0, 0);
        // With clipping off, content scrolls through the top padding instead of leaving a fixed
        // blank strip.
        this.recyclerView.setClipToPadding(false);
        this.recyclerView.setClipChildren(false);
        this.recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                // Only a bottom offset is set: each item gets space below it and none at its sides
                // or top.
                outRect.set(0, 0, 0, padding);
            }
        });
        this.recyclerView.setAdapter(getTopicAdapter());
        // loads the next page once the list is scrolled to its end
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                final int itemCount = layoutManager.getItemCount();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                int visibleItemCount = layoutManager.getChildCount();
                // Example: 20 items, first visible 15, 5 visible gives 15 + 5 ≥ 20, so the next
                // page loads. The list is marked loading before the request is sent.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && itemCount > 0 && firstVisibleItem + visibleItemCount >= itemCount && getTopicAdapter().getLoadMoreImpl().canLoadMore()) {
                    getTopicAdapter().getLoadMoreImpl().setListLoading(true);

                    loadFeed(false);
                }
            }
        });

        // Starts the cache-then-network sequence. It does nothing if the adapter already holds
        // topics, such as when the view is rebuilt while this fragment and its adapter survive.
        loadCache();
    }

    /**
     * Created lazily and kept on the fragment, so the callback, the cache task and the view all
     * reach the same adapter whenever they run.
     */
    protected final TopicAdapter getTopicAdapter() {
        if (topicAdapter == null) {
            topicAdapter = new TopicAdapter();
        }

        return topicAdapter;
    }

    public final void onLoggedIn() {
        // A login change reloads from the first page, replacing whatever was shown.
        loadFeed(true);
    }

    protected final boolean isAdapterEmpty() {
        return getTopicAdapter().isEmpty();
    }

    /**
     * Checked on every resume. A changed login state triggers a full reload through
     * onLoggedIn.
     */
    public final void onResume() {
        super.onResume();

        this.loginStateMonitor.checkLoginStateChange();
    }

    public final void onRefresh() {
        loadFeed(true);
    }

    final void loadFeed(boolean isClearing) {
        // Gives the callback the same file that loadCache reads from.
        this.callback.setCacheFile(getCacheFile());
        this.callback.setClear(isClearing);

        PagingState state = getTopicAdapter().getLoadMoreImpl();
        RequestParams params = new RequestParams();
        // A cursor is sent only when appending. Example: a refresh sends no cursor even if one is
        // stored, and a scroll-to-end with a stored id sends cursor set to that id. An empty
        // stored cursor sends no parameter at all.
        if (!isClearing && !TextUtils.isEmpty(state.getCursorId())) {
            params.put("cursor", state.getCursorId());
        }

        HttpClient.request(ApiUrls.getUrl("v1/topic/hot"), params, this.callback);
    }

    protected final JsonFileTask<TopicFeed> getLoadApiCacheTask() {
        return new JsonFileTask<TopicFeed>() {
            // Runs on the main thread before the file is read, marking the list as loading while
            // the cache is read.
            protected final void onPreExecute() {
                getTopicAdapter().getLoadMoreImpl().setListLoading(true);
            }

            public final TopicFeed parseJson(JSONObject jsonObject) {
                return TopicFeed.fromJson(jsonObject);
            }

            protected final void onPostExecute(ApiError<TopicFeed> result) {
                if (result != null) {
                    TopicFeed cachedFeed = result.getData();
                    // The guide flag is forced off so that showing cached data never posts
                    // NewPostGuideEvent. Only a fresh clearing response can post it.
                    cachedFeed.setShow_new_post_guide(false);
                    // Delivered as a clearing load, so the cached topics replace the list.
                    callback.deliverData(cachedFeed, true);
                }

                getTopicAdapter().getLoadMoreImpl().setListLoading(false);

                // Called whether or not a result came back, so the cache read always ends in a
                // network request for the first page.
                onRefresh();
            }
        };
    }

    protected final File getCacheFile() {
        // Each tab uses its own file name in the same directory, so the tabs' caches don't
        // overwrite each other.
        return new File(FileUtils.getFilesDirectory(App.getContext(), false), "hot_feed.cache");
    }
}
