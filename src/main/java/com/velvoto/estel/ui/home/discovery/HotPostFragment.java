/*
 * Shows hot posts in a two-column staggered grid that pages by cursor. As in the feed tab, the
 * view first fills from hot_post.cache through loadCache. The cache task then triggers a clearing
 * network load, pull-to-refresh repeats it, and scrolling to the end appends the next page. One
 * callback field handles every response: it replaces or appends adapter data, clears the adapter's
 * loading flag and stops the refresh spinner. Unlike the feed tab, it has no login handling.
 */
package com.velvoto.estel.ui.home.discovery;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.adapter2.PagingState;
import com.velvoto.estel.adapter.DiscoveryAdapter;
import com.velvoto.estel.net.ApiError;
import com.velvoto.estel.api.ApiUrls;
import com.velvoto.estel.net.callback.EntityCallback;
import com.velvoto.estel.helper.DimenUtils;
import com.velvoto.estel.helper.FileUtils;
import com.velvoto.estel.helper.ToastUtils;
import com.velvoto.estel.io.JsonFileTask;
import com.velvoto.estel.model.DiscoveryResponse;
import com.velvoto.estel.view.widget.SwipeRefreshHelper;
import com.velvoto.okhttpclient.HttpClient;
import com.velvoto.okhttpclient.RequestParams;

import java.io.File;

public final class HotPostFragment extends CachedListFragment<DiscoveryResponse> implements SwipeRefreshHelper.RefreshListener {
    StaggeredGridLayoutManager layoutManager;
    private DiscoveryAdapter adapter;
    private SwipeRefreshHelper swipeHelper;
    /**
     * Shared by network requests and by the cache task, which calls deliverData directly with
     * clearing set.
     */
    private EntityCallback<DiscoveryResponse> callback = new EntityCallback<DiscoveryResponse>() {
        public final DiscoveryResponse parseJson(JSONObject jsonResponse) {
            return DiscoveryResponse.parseDiscovery(jsonResponse);
        }

        public final void deliverData(DiscoveryResponse response, boolean isClearing) {
            // A null response leaves the grid unchanged, but the loading flag below is still
            // cleared.
            if (response != null) {

                if (isClearing) {
                    // A clearing load replaces all posts, and a paged load adds to them.
                    getPostAdapter().setDiscoveries(response);
                } else {
                    getPostAdapter().addDiscoveries(response);
                }

                // notify the adapter's observers that the data changed
                getPostAdapter().notifyDataSetChanged();
            }

            // Outside the null check, so even an empty result ends the loading state that onStart
            // set.
            getPostAdapter().getLoadMoreImpl().setListLoading(false);
        }

        public final void onStart() {
            getPostAdapter().getLoadMoreImpl().setListLoading(true);
        }

        public final void onFinish() {
            // Stops the pull-to-refresh spinner once the request is done.
            swipeHelper.stopRefreshDelayed();
        }

        public final void deliverResult(ApiError error) {
            // On error the shown posts stay, and only the loading flag is reset so a later scroll
            // can request again.
            ToastUtils.showToast(error.getMsg());

            getPostAdapter().getLoadMoreImpl().setListLoading(false);
        }
    };

    protected final String getFragmentName() {
        return "HotPostFragment";
    }

    public static Fragment newInstance() {
        return new HotPostFragment();
    }

    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.include_swipe_view, container, false);
    }

    public final void onViewCreated(View view, Bundle savedInstanceState) {
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        this.swipeHelper = new SwipeRefreshHelper(swipeRefreshLayout);
        this.swipeHelper.setOnRefreshListener(this);

        this.recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        this.recyclerView.setBackgroundColor(App.getContext().getResources().getColor(R.color.primary_gray_dark));

        RecyclerView.ItemAnimator itemAnimator = this.recyclerView.getItemAnimator();
        // Turning off change animations lets notifyDataSetChanged redraw cells without a
        // cross-fade on every load.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        // Two vertical columns whose items keep their own heights, so rows need not line up across
        // columns.
        this.layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Half this size goes on each side of the grid and half on each side of every item. The
        // outer edges and the gap between the two columns therefore both equal the full size.
        // Example: with 8 px, the left edge gets 4 px of list padding plus 4 px of item offset,
        // and two neighbouring items are 4 + 4 = 8 px apart.
        final int padding = DimenUtils.getDimensionPixelSize(R.dimen.mtrl_space_8);

        // The top gets the full size, and each item adds the full size below itself, so vertical
        // gaps match the horizontal ones.
        this.recyclerView.setPadding(padding / 2, padding, padding / 2, 0);
        // Lets content scroll through the padding rather than being cut at it.
        this.recyclerView.setClipToPadding(false);
        this.recyclerView.setClipChildren(false);
        this.recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                outRect.set(padding / 2, 0, padding / 2, padding);
            }
        });
        this.recyclerView.setAdapter(getPostAdapter());
        // loads the next page once the list is scrolled to its end
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                final int itemCount = layoutManager.getItemCount();
                // Sized for two entries. findFirstVisibleItemPositions throws if the span count needs more, so a
                // change there must also change this size.
                int[] firstVisibleItem = new int[2];

                // first visible position of every span
                layoutManager.findFirstVisibleItemPositions(firstVisibleItem);

                int visibleItemCount = layoutManager.getChildCount();
                // Uses the first column's first visible position plus the number of attached
                // children. Example: 30 items, a first position of 24 and 6 children give 24 + 6 ≥
                // 30, so the loading flag is set and the next page is requested.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && itemCount > 0 && firstVisibleItem[0] + visibleItemCount >= itemCount && getPostAdapter().getLoadMoreImpl().canLoadMore()) {
                    getPostAdapter().getLoadMoreImpl().setListLoading(true);

                    loadFeed(false);
                }
            }
        });

        // Starts the cache-then-network sequence. It does nothing if the adapter already holds
        // posts.
        loadCache();
    }

    /**
     * Prepares the shared callback with the clear flag and cache file, then sends one request. The
     * cursor is added only when appending with a stored, non-empty cursor.
     */
    final void loadFeed(boolean isClearing) {
        this.callback.setCacheFile(getCacheFile());
        this.callback.setClear(isClearing);

        PagingState state = getPostAdapter().getLoadMoreImpl();
        RequestParams params = new RequestParams();
        if (!isClearing && !TextUtils.isEmpty(state.getCursorId())) {
            params.put("cursor", state.getCursorId());
        }

        HttpClient.request(ApiUrls.getUrl("v1/discovery/post"), params, this.callback);
    }

    /**
     * Created lazily and kept on the fragment, so the callback, the cache task and the view share
     * one adapter.
     */
    protected final DiscoveryAdapter getPostAdapter() {
        if (adapter == null) {
            adapter = new DiscoveryAdapter();
        }

        return adapter;
    }

    protected final boolean isAdapterEmpty() {
        return getPostAdapter().isEmpty();
    }

    public final void onRefresh() {
        loadFeed(true);
    }

    protected final JsonFileTask<DiscoveryResponse> getLoadApiCacheTask() {
        return new JsonFileTask<DiscoveryResponse>() {
            public final DiscoveryResponse parseJson(JSONObject jsonObject) {
                return DiscoveryResponse.parseDiscovery(jsonObject);
            }

            // Runs on the main thread before the file read and marks the grid as loading.
            protected final void onPreExecute() {
                getPostAdapter().getLoadMoreImpl().setListLoading(true);
            }

            protected final void onPostExecute(ApiError<DiscoveryResponse> result) {
                if (result != null) {
                    // Cached data goes through unchanged as a clearing load. deliverData's null
                    // check covers a result whose data is null.
                    callback.deliverData(result.getData(), true);
                }

                getPostAdapter().getLoadMoreImpl().setListLoading(false);

                // Called whether or not a result came back, so a first-page network request always
                // follows the cache read.
                onRefresh();
            }
        };
    }

    protected final File getCacheFile() {
        return new File(FileUtils.getFilesDirectory(App.getContext(), false), "hot_post.cache");
    }
}
