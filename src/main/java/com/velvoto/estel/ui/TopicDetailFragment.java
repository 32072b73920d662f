/*
 * Shows one topic and its posts in a two-column grid with pull-to-refresh and paging. Launchers
 * put the topic uuid, and optionally the topic as JSON, in the fragment arguments; onCreate reads
 * them, and onViewCreated builds the toolbar, list and scroll listener before loading the first
 * page. Every load goes through loadTopic and the shared topicCallback, which parses the response
 * into a TopicPostPage and either replaces or extends the adapter's post lists. The adapter's
 * paging state supplies the next cursor and a loading flag set around each request, and bus events
 * received while the fragment is resumed open posts, start recording or go back.
 */
package com.velvoto.estel.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.BackEvent;
import com.velvoto.estel.bus.event.PostClickEvent;
import com.velvoto.estel.bus.event.RecordEvent;
import com.velvoto.estel.helper.CollectionUtils;
import com.velvoto.estel.helper.FragmentHelper;
import com.velvoto.estel.helper.ToastUtils;
import com.velvoto.estel.model.PagedUuidList;
import com.velvoto.estel.model.Post;
import com.velvoto.estel.model.Topic;
import com.velvoto.estel.model.TopicPostPage;
import com.velvoto.estel.model.User;
import com.velvoto.estel.api.ApiClient;
import com.velvoto.estel.net.ApiError;
import com.velvoto.estel.api.ApiUrls;
import com.velvoto.estel.net.callback.BeanCallback;
import com.velvoto.estel.net.callback.EntityCallback;
import com.velvoto.estel.adapter2.PagingState;
import com.velvoto.estel.adapter.TopicDetailAdapter;
import com.velvoto.estel.decoration.DividerDecoration;
import com.velvoto.estel.picker.span.TopicDetailSpanLookup;
import com.velvoto.estel.ui.base.BaseFragment;
import com.velvoto.estel.ui.post.PostActivity;
import com.velvoto.estel.ui.video.record.VideoRecordActivity;
import com.velvoto.estel.view.dialog.TopicShareDialog;
import com.velvoto.estel.view.widget.SwipeRefreshHelper;
import com.velvoto.okhttpclient.HttpClient;
import com.velvoto.okhttpclient.RequestParams;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class TopicDetailFragment extends BaseFragment implements SwipeRefreshHelper.RefreshListener {
    String topicUuid;
    Topic topic;
    TopicShareDialog shareDialog;
    GridLayoutManager layoutManager;
    private TopicDetailAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshHelper swipeRefreshHelper;
    /**
     * One callback serves both first-page and next-page loads; loadTopic sets its clear flag
     * before each request.
     */
    private final EntityCallback<TopicPostPage> topicCallback = new EntityCallback<TopicPostPage>() {
        @Override
        public TopicPostPage parseJson(JSONObject jsonResult) {
            // Each key is optional: a missing key leaves that part of the page unset, and a null
            // result yields an empty page.
            TopicPostPage page = new TopicPostPage();
            if (jsonResult != null) {
                if (jsonResult.containsKey("post_uuids")) {
                    PagedUuidList postList = new PagedUuidList();
                    postList.fillFrom(jsonResult.getJSONObject("post_uuids"));
                    page.postPage = postList;
                }
                if (jsonResult.containsKey("topic")) {
                    JSONObject topicObject = jsonResult.getJSONObject("topic");
                    page.topic = JSON.parseObject(topicObject.toString(), Topic.class);
                }
                if (jsonResult.containsKey("users")) {
                    List<User> userList = JSON.parseArray(jsonResult.getJSONArray("users").toString(), User.class);
                    // An empty users array leaves userMap unset rather than holding an empty map;
                    // posts are handled the same way below.
                    if (!CollectionUtils.isEmpty(userList)) {
                        page.userMap = CollectionUtils.toMap(userList);
                    }
                }
                if (jsonResult.containsKey("posts")) {
                    JSONArray postArray = jsonResult.getJSONArray("posts");
                    List<Post> post = JSON.parseArray(postArray.toString(), Post.class);
                    if (!CollectionUtils.isEmpty(post)) {
                        page.postMap = CollectionUtils.toMap(post);
                    }
                }
            }
            return page;
        }

        @Override
        public void deliverData(TopicPostPage data, boolean isRefreshing) {
            // The topic from each response replaces the one parsed from the arguments, so later
            // share actions use the server copy.
            topic = data.getTopic();
            getAdapter().setTopicBean(topic);

            // A refresh empties the adapter's blue and red post lists under its lock before adding, so
            // the first page is not appended after old rows. A next-page load only appends.
            if (isRefreshing) {
                TopicDetailAdapter topicAdapter = getAdapter();
                synchronized (topicAdapter.lock) {
                    topicAdapter.bluePosts.clear();
                    topicAdapter.redPosts.clear();
                }
                topicAdapter.appendPosts(data);
            } else {
                getAdapter().appendPosts(data);
            }
            // A single full rebind after either path, since a refresh can leave fewer rows than
            // before.
            getAdapter().notifyDataSetChanged();

            // Clears the loading flag set in onStart once the new rows are in place.
            getAdapter().getLoadMoreImpl().setListLoading(false);
        }

        @Override
        public void onStart() {
            getAdapter().getLoadMoreImpl().setListLoading(true);
        }

        @Override
        public void onFinish() {
            swipeRefreshHelper.stopRefreshDelayed();
        }

        @Override
        public void deliverResult(ApiError apiError) {
            // An error clears the loading flag as well, just as deliverData does on success.
            ToastUtils.showToast(apiError.getMsg());
            getAdapter().getLoadMoreImpl().setListLoading(false);
        }
    };
    /**
     * Only success gives feedback; a failed report shows nothing.
     */
    BeanCallback<String> reportCallback = new BeanCallback<String>() {

        @Override
        public Class<String> getBeanClass() {
            return String.class;
        }

        @Override
        public void deliverData(String data, boolean isRefreshing) {
            ToastUtils.showToast(R.string.report_success);
        }

        @Override
        public void deliverResult(ApiError apiError) {
        }
    };

    /**
     * Does nothing for a null topic. Passes the topic both as JSON, so onViewCreated can hand it
     * to the adapter before the first response, and as its uuid, which getTopicData requires;
     * animation type 1 is the value BaseActivity maps to the slide-from-right transition.
     */
    public static void startWithTopic(Activity activity, Topic topicBean) {
        if (topicBean != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("BaseActivity.INTENT_ANIMATION_TYPE", 1);
            Bundle arguments = new Bundle();
            arguments.putString("bundle_topic", JSON.toJSONString(topicBean));
            arguments.putString("bundle_topic_uuid", topicBean.getUuid());
            FragmentHelper.startFragmentActivity(activity, TopicDetailFragment.class.getName(), bundle, arguments);
        }
    }

    /**
     * Only the uuid is passed, so topic stays null until the first response; a null or empty uuid
     * makes onCreate finish the activity.
     */
    public static void startWithUuid(Activity activity, String topicUuid) {
        Bundle bundle = new Bundle();
        bundle.putInt("BaseActivity.INTENT_ANIMATION_TYPE", 1);
        Bundle arguments = new Bundle();
        arguments.putString("bundle_topic_uuid", topicUuid);
        FragmentHelper.startFragmentActivity(activity, TopicDetailFragment.class.getName(), bundle, arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!getTopicData()) {
            getActivity().finish();
        }
    }

    /**
     * Returns true only when the arguments hold a non-empty uuid; the topic JSON is optional and
     * is parsed only when present.
     */
    public boolean getTopicData() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            String uuid = bundle.getString("bundle_topic_uuid");
            if (!TextUtils.isEmpty(uuid)) {
                topicUuid = uuid;

                String topicJsonString = bundle.getString("bundle_topic");
                if (!TextUtils.isEmpty(topicJsonString)) {
                    topic = JSON.parseObject(topicJsonString, Topic.class);
                }

                return true;
            }
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_toolbar_with_swipe, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // onCreate closed the page for want of a uuid; there is nothing to load.
        if (topicUuid == null) {
            return;
        }
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.topic_detail);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        toolbar.inflateMenu(R.menu.menu_fragment_topic);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.share:
                        // The dialog is created on first use and reused for later shares.
                        if (shareDialog == null) {
                            shareDialog = new TopicShareDialog(getActivity());
                        }
                        shareDialog.showTopic(topic);
                        break;
                    case R.id.report:
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        String[] reports = App.getContext().getResources().getStringArray(R.array.report_menu);
                        builder.setTitle(R.string.report);
                        builder.setItems(reports, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                final int reportType = 3;
                                // which is the 0-based index of the tapped entry, so the first
                                // entry sends 1 and the third sends 3.
                                ApiClient.report(reportType, topicUuid, which + 1, reportCallback);
                            }
                        });
                        builder.create().show();
                }
                return true;
            }
        });

        SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshHelper = new SwipeRefreshHelper(swipeRefresh);
        swipeRefreshHelper.setOnRefreshListener(this);

        getAdapter().setTopicBean(topic);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // Two columns; the span lookup, built over the same adapter, decides how many columns each
        // row takes.
        layoutManager = new GridLayoutManager(getActivity(), 2);
        layoutManager.setSpanSizeLookup(new TopicDetailSpanLookup(getAdapter()));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerDecoration());
        recyclerView.setAdapter(getAdapter());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Load the next page once scrolling stops at the end of the list
                int itemCount = layoutManager.getItemCount();
                int firstVisible = layoutManager.findFirstVisibleItemPosition();
                int visibleCount = layoutManager.getChildCount();
                // Example: 20 items, first visible at 14 and 6 visible gives 20 >= 20, so a page
                // loads; with first visible at 13 it gives 19 and nothing happens. The itemCount >
                // 0 check keeps an empty list from triggering a load.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && itemCount > 0 && firstVisible + visibleCount >= itemCount) {
                    if (getAdapter().getLoadMoreImpl().canLoadMore()) {
                        // The flag is set before sending, so it is already on when the request
                        // starts.
                        getAdapter().getLoadMoreImpl().setListLoading(true);
                        loadTopic(false);
                    }
                }
            }
        });

        // The first page replaces whatever rows the adapter holds.
        loadTopic(true);
    }

    /**
     * Created lazily so the callbacks, the span lookup and the RecyclerView all share one
     * instance.
     */
    final TopicDetailAdapter getAdapter() {
        if (adapter == null) {
            adapter = new TopicDetailAdapter();
        }
        return adapter;
    }

    @Override
    public final void onRefresh() {
        loadTopic(true);
    }

    /**
     * clear true asks for the first page; false asks for the page after the stored cursor, for
     * example v1/topic/<uuid> with cursor=<id>. With no stored cursor, the next-page request
     * carries no cursor parameter.
     */
    final void loadTopic(boolean clear) {
        topicCallback.setClear(clear);
        PagingState loadMoreImpl = getAdapter().getLoadMoreImpl();

        RequestParams params = new RequestParams();
        String url = String.format("v1/topic/%s", topicUuid);
        if (!clear && !TextUtils.isEmpty(loadMoreImpl.getCursorId())) {
            params.put("cursor", loadMoreImpl.getCursorId());
        }
        HttpClient.get(ApiUrls.buildUrl(url), params, topicCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A canceled result, or any other request code, leaves the list unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 56) {
            loadTopic(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        MobclickAgent.onPageStart("TopicFragment");
        // Registering here and unregistering in onPause means the subscribers below receive events
        // only while the fragment is resumed.
        BusProvider.getBus().register(this);
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("TopicFragment");
        BusProvider.getBus().unregister(this);
        super.onPause();
    }

    @Subscribe
    public void back(BackEvent event) {
        getActivity().onBackPressed();
    }

    @Subscribe
    public void record(RecordEvent event) {
        VideoRecordActivity.launch(getActivity(), event);
    }

    @Subscribe
    public void showPost(PostClickEvent event) {
        // Opens the tapped post with the user and topic carried in the event.
        PostActivity.startWithPost(getActivity(), event.getPostBean(), event.getUserBean(), event.getTopicBean());
    }
}
