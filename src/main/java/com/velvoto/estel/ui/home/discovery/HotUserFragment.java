/*
 * Shows recommended users as a vertical list, with the same cache-then-network flow as the other
 * discovery tabs. loadCache reads the file named by getCacheFile, and the cache task delivers it
 * as a clearing load, then calls onRefresh, which requests the first page. Scrolling to the end
 * requests the next page with the stored cursor. The single callback refreshes or appends users in
 * the adapter and clears its loading flag on data or error.
 */
package com.velvoto.estel.ui.home.discovery;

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
import com.velvoto.estel.adapter.RecommendUserAdapter;
import com.velvoto.estel.net.ApiError;
import com.velvoto.estel.api.ApiUrls;
import com.velvoto.estel.net.callback.EntityCallback;
import com.velvoto.estel.helper.FileUtils;
import com.velvoto.estel.helper.ToastUtils;
import com.velvoto.estel.io.JsonFileTask;
import com.velvoto.estel.model.RecommendUserList;
import com.velvoto.estel.view.widget.SwipeRefreshHelper;
import com.velvoto.okhttpclient.HttpClient;
import com.velvoto.okhttpclient.RequestParams;

import java.io.File;

public final class HotUserFragment extends CachedListFragment<RecommendUserList> implements SwipeRefreshHelper.RefreshListener{
    LinearLayoutManager layoutManager;
    private RecommendUserAdapter adapter;
    private SwipeRefreshHelper swipeHelper;
    /**
     * Used for every network response and called directly by the cache task with clearing set.
     */
    private EntityCallback<RecommendUserList> callback = new EntityCallback<RecommendUserList>() {
        public final RecommendUserList parseJson(JSONObject jsonResponse) {
            return RecommendUserList.fromJson(jsonResponse);
        }

        public final void deliverData(RecommendUserList result, boolean isClearing) {
            // A null result leaves the list unchanged, while the loading flag below is still
            // cleared.
            if (result != null) {

                if (isClearing) {
                    // A clearing load replaces the users, and a paged load appends them.
                    getUserAdapter().refreshUsers(result);
                } else {
                    getUserAdapter().appendUsers(result);
                }

                // notify the adapter's observers that the data changed
                getUserAdapter().notifyDataSetChanged();
            }

            // Outside the null check, so every delivery ends the loading state that onStart set.
            getUserAdapter().getLoadMoreImpl().setListLoading(false);
        }

        public final void onStart() {
            getUserAdapter().getLoadMoreImpl().setListLoading(true);
        }

        public final void onFinish() {
            // Stops the pull-to-refresh spinner once the request is done.
            swipeHelper.stopRefreshDelayed();
        }

        public final void deliverResult(ApiError error) {
            // On error the shown users stay, and only the loading flag is reset so a later scroll
            // can request again.
            ToastUtils.showToast(error.getMsg());

            getUserAdapter().getLoadMoreImpl().setListLoading(false);
        }
    };

    protected final String getFragmentName() {
        return "HotUserFragment";
    }

    public static Fragment newInstance() {
        return new HotUserFragment();
    }

    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.include_swipe_view, container, false);
    }

    public final void onViewCreated(View view, Bundle savedInstanceState) {
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        this.swipeHelper = new SwipeRefreshHelper(swipeRefreshLayout);
        this.swipeHelper.setOnRefreshListener(this);

        this.recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        RecyclerView.ItemAnimator itemAnimator = this.recyclerView.getItemAnimator();
        // Change animations are off so that notifyDataSetChanged on each load redraws rows without
        // a cross-fade.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        // A plain list: unlike the feed and post tabs, no background colour, padding or item
        // spacing is set here.
        this.layoutManager = new LinearLayoutManager(getContext());
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setAdapter(getUserAdapter());
        // loads the next page once the list is scrolled to its end
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                final int itemCount = layoutManager.getItemCount();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                int visibleItemCount = layoutManager.getChildCount();
                // Example: 10 items, first visible 7, 3 visible gives 7 + 3 ≥ 10, so the next page
                // loads. The list is marked loading before the request goes out.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && itemCount > 0 && firstVisibleItem + visibleItemCount >= itemCount && getUserAdapter().getLoadMoreImpl().canLoadMore()) {
                    getUserAdapter().getLoadMoreImpl().setListLoading(true);

                    loadFeed(false);
                }
            }
        });


        // Starts the cache-then-network sequence. It does nothing if the adapter already holds
        // users, for example when the view is rebuilt.
        loadCache();
    }

    /**
     * Sets the clear flag and cache file on the shared callback before the request, so the
     * response is handled as a replacement or an append.
     */
    final void loadFeed(boolean isClearing) {
        this.callback.setCacheFile(getCacheFile());
        this.callback.setClear(isClearing);

        PagingState state = getUserAdapter().getLoadMoreImpl();
        RequestParams params = new RequestParams();
        // Example: a refresh sends no cursor, while a scroll-to-end with a stored cursor sends it.
        // An empty stored cursor sends no parameter.
        if (!isClearing && !TextUtils.isEmpty(state.getCursorId())) {
            params.put("cursor", state.getCursorId());
        }

        HttpClient.request(ApiUrls.getUrl("v1/user/recommend"), params, this.callback);
    }

    /**
     * Created lazily and kept on the fragment, so the callback, the cache task and the view share
     * one adapter.
     */
    protected final RecommendUserAdapter getUserAdapter() {
        if (adapter == null) {
            adapter = new RecommendUserAdapter();
        }

        return adapter;
    }

    protected final boolean isAdapterEmpty() {
        return getUserAdapter().isEmpty();
    }

    public final void onRefresh() {
        loadFeed(true);
    }

    protected final JsonFileTask<RecommendUserList> getLoadApiCacheTask() {
        return new JsonFileTask<RecommendUserList>() {
            public final RecommendUserList parseJson(JSONObject jsonObject) {
                return RecommendUserList.fromJson(jsonObject);
            }

            protected final void onPreExecute() {
                // Runs on the main thread before the file read and marks the list as loading.
                getUserAdapter().getLoadMoreImpl().setListLoading(true);
            }

            protected final void onPostExecute(ApiError<RecommendUserList> result) {
                if (result != null) {
                    // Cached users replace the list as a clearing load.
                    callback.deliverData(result.getData(), true);
                }

                getUserAdapter().getLoadMoreImpl().setListLoading(false);

                // Called whether or not a result came back, so a first-page network request always
                // follows the cache read.
                onRefresh();
            }
        };
    }

    protected final File getCacheFile() {
        return new File(FileUtils.getFilesDirectory(App.getContext(), false), " hot_user.cache");
    }
}
