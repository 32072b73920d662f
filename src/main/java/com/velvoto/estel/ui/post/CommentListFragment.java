/*
 * Shows one post's comments in a pull-to-refresh list that loads more pages as the user scrolls,
 * and lets a logged-in user post, reply to, report or delete comments. The post id comes in
 * through the fragment arguments set by start. loadComments passes the adapter's load-more state
 * to ApiClient.fetchList, and listCallback then either replaces the list or appends the page.
 * Sending and deleting store their context on a callback with setTag before the request, and the
 * callback reads it back with getTag when the response arrives. Comment and user taps arrive as
 * bus events, which are received only between onResume and onPause.
 */
package com.velvoto.estel.ui.post;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.adapter.CommentAdapter;
import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.CommentClickEvent;
import com.velvoto.estel.bus.event.UserClickEvent;
import com.velvoto.estel.helper.DimenUtils;
import com.velvoto.estel.helper.FragmentHelper;
import com.velvoto.estel.helper.ToastUtils;
import com.velvoto.estel.instances.AccountManager;
import com.velvoto.estel.model.Comment;
import com.velvoto.estel.model.CommentResponse;
import com.velvoto.estel.model.FeedItem;
import com.velvoto.estel.model.User;
import com.velvoto.estel.model.base.CommentItem;
import com.velvoto.estel.api.ApiClient;
import com.velvoto.estel.net.ApiError;
import com.velvoto.estel.net.callback.BeanCallback;
import com.velvoto.estel.net.callback.EntityCallback;
import com.velvoto.estel.ui.base.BaseFragment;
import com.velvoto.estel.ui.login.LoginRequestActivity;
import com.velvoto.estel.ui.profile.ProfileFragment;
import com.velvoto.estel.view.widget.CommentEditText;
import com.velvoto.estel.view.widget.SwipeRefreshHelper;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

/**
 * Implementing RefreshListener is what routes a swipe-down gesture to onRefresh once the helper is
 * set up in onViewCreated.
 */
public class CommentListFragment extends BaseFragment implements SwipeRefreshHelper.RefreshListener {
    private RecyclerView recyclerView;
    private CommentAdapter adapter;
    /**
     * Set only by getIntentData; every list, post and delete request depends on it.
     */
    String postUuid;
    LinearLayoutManager layoutManager;
    private TextView emptyView;
    private SwipeRefreshHelper refreshHelper;
    View forbiddenView;
    CommentEditText editText;
    private TextView sendButton;
    /**
     * One callback serves the first load, pull-to-refresh and paging; loadComments calls setClear
     * on it before each fetch.
     */
    private EntityCallback<CommentResponse> listCallback = new EntityCallback<CommentResponse>() {
        @Override
        public CommentResponse parseJson(JSONObject jsonObject) {
            return CommentResponse.parseCommentList(jsonObject);
        }

        @Override
        public void deliverData(CommentResponse commentResponse, boolean clear) {
            // When clear is true (first load or refresh) the page replaces the list; when false
            // (paging) it is appended to the rows already shown.
            if (clear) {
                getAdapter().setComments(commentResponse);
            }else {
                getAdapter().addComments(commentResponse);
            }
            getAdapter().notifyDataSetChanged();
            // Clears the loading flag that onStart or the scroll listener set, so a later idle
            // scroll at the bottom can ask for the next page.
            getAdapter().getLoadMoreImpl().setListLoading(false);
            // The empty view is shown only when the adapter still holds nothing after this page.
            emptyView.setVisibility(getAdapter().isEmpty()? View.VISIBLE: View.GONE);
        }

        @Override
        public void onStart() {
            getAdapter().getLoadMoreImpl().setListLoading(true);
        }

        @Override
        public void onFinish() {
            refreshHelper.stopRefreshDelayed();
        }

        @Override
        public void deliverResult(ApiError apiError) {
            // The error path also clears the loading flag and rechecks emptiness, because rows
            // from earlier pages stay in place.
            getAdapter().getLoadMoreImpl().setListLoading(false);
            emptyView.setVisibility(getAdapter().isEmpty()? View.VISIBLE: View.GONE);
            ToastUtils.showToast(apiError.getMsg());
        }
    };
    BeanCallback<FeedItem> commentCallback = new BeanCallback<FeedItem>() {
        @Override
        public void deliverData(FeedItem feedItem, boolean isFromCache) {
            // The new row is built from the comment and author that the server returns, not from
            // the local edit text.
            CommentItem newComment = new CommentItem(feedItem.getComment(), feedItem.getUser());
            // The tag holds whatever the send click took from editText.getReplyUser(); it is cast
            // to User and attached only when it is non-null.
            if (getTag() != null) {
                newComment.setReplyUser((User) getTag());
            }
            // The new comment goes first, and the list scrolls to position 0 so the user sees it.
            getAdapter().addFirst(newComment);
            recyclerView.scrollToPosition(0);
            emptyView.setVisibility(View.GONE);
            // Lets the starting activity know the comment count changed. Delete does the same,
            // unless the screen was left while the request was in flight.
            if (getActivity() != null) {
                getActivity().setResult(Activity.RESULT_OK);
            }
        }

        @Override
        public Class<FeedItem> getBeanClass() {
            return FeedItem.class;
        }

        @Override
        public void onStart() {
            super.onStart();
            // Disabling send while the request runs stops double taps from posting the same
            // comment twice; onFinish turns it back on.
            sendButton.setEnabled(false);
        }

        @Override
        public void onFinish() {
            super.onFinish();
            sendButton.setEnabled(true);
        }

        @Override
        public void deliverResult(ApiError apiError) {
            ToastUtils.showToast(apiError.getMsg());
        }
    };
    private BeanCallback<String> deleteCallback = new BeanCallback<String>() {
        @Override
        public void deliverData(String s, boolean isFromCache) {
            // The tag is the CommentItem that the menu's delete choice stored just before the
            // request started.
            CommentItem commentItem = (CommentItem) getTag();
            getAdapter().remove(commentItem);
            // Once the last comment is removed, the list is refreshed and the empty view is shown
            // in its place.
            if (getAdapter().isEmpty()) {
                getAdapter().notifyDataSetChanged();
                emptyView.setVisibility(View.VISIBLE);
            }
            if (getActivity() != null) {
                getActivity().setResult(Activity.RESULT_OK);
            }
        }

        @Override
        public Class<String> getBeanClass() {
            return String.class;
        }

        @Override
        public void deliverResult(ApiError apiError) {
            ToastUtils.showToast(apiError.getMsg());
        }
    };

    /**
     * Puts the post id under "bundle_post_uuid", the key getIntentData reads back, and starts the
     * host activity for a result with request code 58, so the RESULT_OK set after a post or delete
     * reaches the caller.
     */
    public static void start(Activity context, String postUuid) {
        Bundle animOpts = new Bundle();
        animOpts.putInt("BaseActivity.INTENT_ANIMATION_TYPE", 1);
        Bundle arguments = new Bundle();
        arguments.putString("bundle_post_uuid", postUuid);
        FragmentHelper.startFragmentActivityForResult(context, 58, CommentListFragment.class.getName(), animOpts, arguments);
    }

    /**
     * Returns true only when the arguments carry a non-empty id; null arguments, a missing key or
     * "" leave postUuid unset and return false.
     */
    public boolean getIntentData() {
        boolean result = false;
        Bundle arguments = getArguments();
        if (arguments != null) {
            String postUuid = arguments.getString("bundle_post_uuid");
            if (!TextUtils.isEmpty(postUuid)) {
                this.postUuid = postUuid;
                result = true;
            }
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a post id there is nothing to load, so the host activity is finished.
        if (!getIntentData()) {
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_comment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        forbiddenView = view.findViewById(R.id.comment_forbidden_view);
        forbiddenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the overlay sends a logged-out user to login, and simply hides the
                // overlay for a logged-in one; onResume checks this again.
                if (!AccountManager.getInstance().isLoggedIn()) {
                    LoginRequestActivity.start(getActivity());
                }else {
                    forbiddenView.setVisibility(View.GONE);
                }
            }
        });
        editText = (CommentEditText) view.findViewById(R.id.comment_edit_text);
        sendButton = (TextView) view.findViewById(R.id.comment_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text only shows a toast, and no request is sent.
                String commentText = editText.getCommentText();
                if (TextUtils.isEmpty(commentText)) {
                    ToastUtils.showToast(R.string.comment_add_null);
                }else {
                    // The reply user is stored on the callback before the request, because
                    // clearReply runs right after and resets the edit text long before the
                    // response comes back.
                    commentCallback.setTag(editText.getReplyUser());
                    ApiClient.postComment(postUuid, editText.getReplyCommentUuid(), commentText, commentCallback);
                    editText.clearReply();
                }
            }
        });

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        refreshHelper = new SwipeRefreshHelper(swipeRefreshLayout);
        refreshHelper.setOnRefreshListener(this);

        emptyView = (TextView) view.findViewById(R.id.empty_view);
        emptyView.setText(R.string.no_comments);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // getAdapter returns the same lazily created instance here and in every callback, so all
        // of them act on the rows the RecyclerView displays.
        recyclerView.setAdapter(getAdapter());

        // Loads the next page once scrolling stops at the end of the list
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                int visibleItemCount = layoutManager.getChildCount();

                // Example: with 20 items, the first visible at position 15 and 5 visible children,
                // 15 + 5 >= 20 holds, so the next page loads once scrolling stops, as long as the
                // load-more state allows it.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && totalItemCount > 0
                        && (firstVisibleItem + visibleItemCount >= totalItemCount)
                        && getAdapter().getLoadMoreImpl().canLoadMore()) {
                    // The list is marked as loading before the request starts, not only in the
                    // callback's onStart.
                    getAdapter().getLoadMoreImpl().setListLoading(true);
                    loadComments(false);
                }
            }
        });

        // The first load uses clear=true, so the adapter starts from the server's first page.
        loadComments(true);
    }

    public CommentAdapter getAdapter() {
        if (adapter == null) {
            adapter = new CommentAdapter();
        }
        return adapter;
    }

    @Override
    public final void onRefresh() {
        // A refresh reloads from the start and replaces the current rows instead of appending to
        // them.
        loadComments(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("CommentListFragment");
        // The bus registration is paired with unregister in onPause, so comment and user taps are
        // only handled while the screen is in the foreground.
        BusProvider.getBus().register(this);
        // The overlay's visibility is checked again on each resume, so it goes away after the user
        // comes back from a successful login.
        forbiddenView.setVisibility(AccountManager.getInstance().isLoggedIn()? View.GONE: View.VISIBLE);
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("CommentListFragment");
        BusProvider.getBus().unregister(this);
        super.onPause();
    }

    final void loadComments(boolean clear) {
        // For example, postUuid "abc" gives the relative path "v1/post/abc/comment".
        String url = String.format("v1/post/%s/comment", postUuid);
        listCallback.setClear(clear);
        ApiClient.fetchList(url, getAdapter().getLoadMoreImpl(), clear, listCallback);
    }

    @Subscribe
    public void commentClick(CommentClickEvent event) {
        // Tapping a comment while logged out opens the login screen instead of the menu.
        if (!AccountManager.getInstance().isLoggedIn()) {
            LoginRequestActivity.start(getActivity());
        }else {
            final CommentItem commentItem = event.getCommentExtendBean();
            final Comment comment = commentItem.getComment();
            final User user = commentItem.getUser();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            Resources resources = App.getContext().getResources();
            // Editable comments get a different menu array, and the handler below picks the action
            // by item position in whichever array was shown.
            builder.setItems(resources.getStringArray(comment.getEditable()? R.array.comment_editable_menu: R.array.comment_menu), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            // Reply only sets the reply target on the edit text and opens the
                            // keyboard; the send button later reads both back.
                            editText.setReply(user, comment.getUuid());
                            DimenUtils.showKeyboard(editText);
                            break;
                        case 1:
                            AlertDialog.Builder reportBuilder = new AlertDialog.Builder(getActivity());
                            Resources resources = App.getContext().getResources();
                            final String[] reasons = resources.getStringArray(R.array.report_menu);
                            reportBuilder.setTitle(R.string.report);
                            reportBuilder.setItems(reasons, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The reason index is zero-based, so it is shifted up by one;
                                    // the first reason (index 0) is sent as 1. Each report gets
                                    // its own new callback.
                                    ApiClient.report(2, comment.getUuid(), which + 1, new BeanCallback<String>() {
                                        @Override
                                        public void deliverData(String s, boolean isFromCache) {
                                            ToastUtils.showToast(R.string.report_success);
                                        }

                                        @Override
                                        public Class<String> getBeanClass() {
                                            return String.class;
                                        }

                                        @Override
                                        public void deliverResult(ApiError apiError) {
                                            ToastUtils.showToast(apiError.getMsg());
                                        }
                                    });
                                }
                            });
                            reportBuilder.create().show();
                            break;
                        case 2:
                            // The item is stored in deleteCallback's tag so that, on success,
                            // exactly that row can be removed from the adapter.
                            deleteCallback.setTag(commentItem);
                            ApiClient.deleteComment(postUuid, comment.getUuid(), deleteCallback);
                            break;
                        // Any other position does nothing.
                        default:
                            break;
                    }
                }

            });
            builder.create().show();
        }
    }

    @Subscribe
    public void showUser(UserClickEvent event) {
        // Tapping a user opens their profile with the user object carried by the event.
        ProfileFragment.startWithUser(getActivity(), event.getUserBean());
    }
}
