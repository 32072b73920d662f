/*
 * Shows the detail screen for one post, identified by its UUID. The screen binds any post, user
 * and topic passed as JSON extras straight away, then fetches the full detail from the server and
 * binds it again. The detail callback overwrites the post, topic and postUser fields that
 * refreshPostInfo reads, so every reload (on start, after login, or after a result with request
 * code 58) re-binds the toolbar, video, info and comment sections together. While the screen is
 * resumed it is registered on the event bus, and its subscriber methods turn taps raised by the
 * holders into API calls (like, dislike, report, delete), dialogs or navigation. Full-screen
 * playback works by switching the requested orientation; onConfigurationChanged adjusts the window
 * flags and the video layout to match.
 */
package com.velvoto.estel.ui.post;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.api.ApiClient;
import com.velvoto.estel.net.ApiError;
import com.velvoto.estel.api.ApiUrls;
import com.velvoto.estel.net.callback.BeanCallback;
import com.velvoto.estel.net.callback.EntityCallback;
import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.BackEvent;
import com.velvoto.estel.bus.event.CommentClickEvent;
import com.velvoto.estel.bus.event.CommentListEvent;
import com.velvoto.estel.bus.event.DeleteEvent;
import com.velvoto.estel.bus.event.FullScreenEvent;
import com.velvoto.estel.bus.event.LoginRequestEvent;
import com.velvoto.estel.bus.event.PostClickEvent;
import com.velvoto.estel.bus.event.RecordEvent;
import com.velvoto.estel.bus.event.ReportEvent;
import com.velvoto.estel.bus.event.ShareEvent;
import com.velvoto.estel.bus.event.TopicClickEvent;
import com.velvoto.estel.bus.event.UserClickEvent;
import com.velvoto.estel.bus.event.stat.MobEvent;
import com.velvoto.estel.helper.CollectionUtils;
import com.velvoto.estel.helper.AppUtils;
import com.velvoto.estel.helper.DimenUtils;
import com.velvoto.estel.helper.LoginStateMonitor;
import com.velvoto.estel.helper.NetworkUtils;
import com.velvoto.estel.helper.ToastUtils;
import com.velvoto.estel.instances.AccountManager;
import com.velvoto.estel.instances.PreferenceStore;
import com.velvoto.estel.model.Comment;
import com.velvoto.estel.model.Post;
import com.velvoto.estel.model.PostDetail;
import com.velvoto.estel.model.PostWrapper;
import com.velvoto.estel.model.StatusResponse;
import com.velvoto.estel.model.StatusResult;
import com.velvoto.estel.model.Topic;
import com.velvoto.estel.model.User;
import com.velvoto.estel.model.base.CommentItem;
import com.velvoto.estel.model.base.FeedItem;
import com.velvoto.estel.model.base.HeaderItem;
import com.velvoto.estel.adapter.PkListAdapter;
import com.velvoto.estel.adapter.PostAdapter;
import com.velvoto.estel.ui.TopicDetailFragment;
import com.velvoto.estel.ui.base.BaseActivity;
import com.velvoto.estel.ui.login.LoginRequestActivity;
import com.velvoto.estel.ui.post.detail.CommentPanel;
import com.velvoto.estel.ui.post.detail.PostInfoHolder;
import com.velvoto.estel.ui.post.detail.PostMenuHolder;
import com.velvoto.estel.ui.post.detail.PostTitleHolder;
import com.velvoto.estel.ui.post.detail.PostVideoHolder;
import com.velvoto.estel.ui.post.detail.TabHolder;
import com.velvoto.estel.ui.profile.ProfileFragment;
import com.velvoto.estel.ui.video.record.VideoRecordActivity;
import com.velvoto.estel.view.dialog.PostShareDialog;
import com.velvoto.estel.view.widget.PostScrollView;
import com.velvoto.okhttpclient.HttpClient;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * Implements the login listener so that the LoginStateMonitor created in onCreate can call
 * onLoggedIn when it sees the login state change.
 */
public class PostActivity extends BaseActivity implements LoginStateMonitor.LoginStateListener {
    /**
     * Required identifier: onCreate finishes the screen without it, and every API path built here
     * and the comment list screen use it.
     */
    private String postUuid;
    /**
     * Post, topic and postUser stay null until loaded when the screen is started with only a UUID.
     * postCallback replaces all three, and likeCallback replaces post alone.
     */
    private Post post;
    private Topic topic;
    private User postUser;

    /**
     * Created on the first share event and reused for every later one.
     */
    private PostShareDialog shareDialog;
    private LoginStateMonitor loginStateMonitor;

    private PostScrollView scrollView;

    private PostMenuHolder toolbarLayout;
    private PostVideoHolder videoLayout;
    private PostInfoHolder postInfoLayout;
    private CommentPanel commentLayout;
    private TabHolder pkLayout;
    private PostTitleHolder relativePostHolder;

    /**
     * Puts the post, and the user and topic when they are non-null, into the intent as JSON
     * strings, and adds the post's UUID as the key field. The post itself must be non-null because
     * its UUID is read directly. Animation type 1 goes under the key that BaseActivity reads.
     */
    public static void startWithPost(Activity activity, Post post, User user, Topic topic) {
        Intent intent = new Intent(activity, PostActivity.class);
        intent.putExtra("bundle_post", JSON.toJSONString(post));
        intent.putExtra("bundle_post_uuid", post.getUuid());
        if (user != null) {
            intent.putExtra("bundle_user", JSON.toJSONString(user));
        }
        if (topic != null) {
            intent.putExtra("bundle_topic", JSON.toJSONString(topic));
        }
        intent.putExtra("BaseActivity.INTENT_ANIMATION_TYPE", 1);
        activity.startActivity(intent);
    }

    /**
     * Passes only the UUID, so until loadPost answers, the toolbar and video sections stay unbound
     * because post and topic are null.
     */
    public static void startWithUuid(Activity activity, String postUuid) {
        Intent intent = new Intent(activity, PostActivity.class);
        intent.putExtra("bundle_post_uuid", postUuid);
        intent.putExtra("BaseActivity.INTENT_ANIMATION_TYPE", 1);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);

        boolean hasData = false;

        // These locals shadow the fields of the same names, which is why the assignments below use
        // this.
        String postUuid = getIntent().getStringExtra("bundle_post_uuid");
        String post = getIntent().getStringExtra("bundle_post");
        String user = getIntent().getStringExtra("bundle_user");
        String topic = getIntent().getStringExtra("bundle_topic");

        // Only the UUID decides whether the screen opens. The other three extras are parsed
        // independently, and any that are missing or empty leave their field null.
        if (!TextUtils.isEmpty(postUuid)) {
            this.postUuid = postUuid;

            if (!TextUtils.isEmpty(post)) {
                this.post = JSON.parseObject(post, Post.class);
            }
            if (!TextUtils.isEmpty(user)) {
                this.postUser = JSON.parseObject(user, User.class);
            }
            if (!TextUtils.isEmpty(topic)) {
                this.topic = JSON.parseObject(topic, Topic.class);
            }

            hasData = true;
        }

        // Calling finish inside onCreate skips the remaining lifecycle callbacks, so onResume
        // never touches the holders, which are not created on this branch.
        if (!hasData) {
            finish();
        } else {
            loginStateMonitor = new LoginStateMonitor(this);

            scrollView = (PostScrollView) findViewById(R.id.scroll_view);
            toolbarLayout = new PostMenuHolder(findViewById(R.id.toolbar));
            videoLayout = new PostVideoHolder(findViewById(R.id.post_video_layout));
            postInfoLayout = new PostInfoHolder(findViewById(R.id.post_info_layout));
            // The comment panel keeps its own copy of the UUID; commentClick later passes
            // commentLayout.postUuid when deleting a comment.
            commentLayout = new CommentPanel(findViewById(R.id.post_comment_layout), this.postUuid);
            pkLayout = new TabHolder(findViewById(R.id.post_pk_layout));
            relativePostHolder = new PostTitleHolder(findViewById(R.id.post_relative_layout));

            // Binds the intent data before any network call so cached content appears at once; a
            // later server response rebinds over it.
            refreshPostInfo();

            // The toolbar holder receives scroll changes and the video holder receives measure
            // callbacks. Both need the holders built above.
            scrollView.setOnScrollChangeListener(toolbarLayout);
            scrollView.setMeasureListener(videoLayout);

            loadPost();
        }
    }

    /**
     * Rebinds every section from the current post, postUser and topic fields. It runs once in
     * onCreate and again after each detail response, so each step must tolerate being repeated.
     */
    private void refreshPostInfo() {
        // bind toolbar
        if (post != null) {
            // Clearing first keeps repeated refreshes from adding the items twice, and drops the
            // editable items once the post is no longer editable (e.g. after signing out).
            toolbarLayout.menuView.getMenu().clear();
            // Which menu is used follows post.isEditable(). Standpoint 1 selects blue; every other
            // value selects red.
            toolbarLayout.menuInflater.inflate(post.isEditable() ? R.menu.menu_activity_post_editable
                    : R.menu.menu_activity_post, toolbarLayout.menuView.getMenu());
            toolbarLayout.backgroundColor = App.getContext().getResources()
                    .getColor(post.getStandpoint() == 1 ? R.color.primary_blue : R.color.primary_red);
        }

        // bind video layout
        if (post != null && topic != null) {
            // auto play only on the first bind, on wifi, when the user enabled it
            if (videoLayout.post == null && NetworkUtils.isWifi()
                    && PreferenceStore.getInstance().getBoolean("wifi_auto_play")) {
                videoLayout.setVideoUri(post.getVideo_url());
            }
            // Assigned only after the auto-play check, so that check sees a null post on the first
            // bind alone.
            videoLayout.post = post;
            videoLayout.topic = topic;
            // The cover is requested at full screen width and the placeholder at half width, both
            // as webp. On a screen 1080 pixels wide, that means 1080 for the cover and 540 for the
            // placeholder.
            String coverUrl = AppUtils.buildImageUrl(videoLayout.post.getCover_uuid(), App.getScreenWidth(), "webp");
            videoLayout.setPlaceholderImage(
                    AppUtils.buildImageUrl(videoLayout.post.getCover_uuid(), App.getScreenWidth() / 2, "webp"));
            videoLayout.coverView.setImageURI(Uri.parse(coverUrl));
            // Standpoint 1 shows the topic's text_1, and any other value shows text_2, matching
            // the colour choice above.
            videoLayout.standpointView.setText(String.format(App.getContext().getString(R.string.topic_standpoint_format),
                    videoLayout.post.getStandpoint() == 1 ? videoLayout.topic.getText_1() : videoLayout.topic.getText_2()));
            videoLayout.titleView.setText(String.format(App.getContext().getString(R.string.topic_title_format),
                    videoLayout.topic.getTitle()));
            videoLayout.progressBar.setProgressDrawable(App.getContext().getResources()
                    .getDrawable(videoLayout.post.getStandpoint() == 1 ? R.drawable.progress_video_blue
                            : R.drawable.progress_video_red));
        }

        // bind post
        postInfoLayout.bind(post, postUser, topic);

        // bind comment
        commentLayout.bindPost(post);
    }

    /**
     * Issues a GET for v1/post/{uuid}, which postCallback handles. Callers are onCreate,
     * onLoggedIn and onActivityResult.
     */
    private void loadPost() {
        HttpClient.get(ApiUrls.buildUrl(String.format("v1/post/%s", postUuid)), postCallback);
    }

    /**
     * Registering on the bus here and unregistering in onPause means the subscriber methods below
     * receive events only while the screen is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("PostActivity");
        BusProvider.getBus().register(this);

        videoLayout.videoPlayer.openIfNeeded();

        // A login change while away triggers onLoggedIn() through the listener.
        loginStateMonitor.checkLoginStateChange();
    }

    /**
     * Analytics, bus registration and the player are wound down before super.onPause, which
     * reverses the order used in onResume.
     */
    @Override
    protected void onPause() {
        MobclickAgent.onPageEnd("PostActivity");
        MobclickAgent.onPause(this);
        BusProvider.getBus().unregister(this);

        videoLayout.videoPlayer.pause();

        super.onPause();
    }

    /**
     * The first switch sets the window flags and the second sets the video layout. An orientation
     * that is neither portrait nor landscape leaves both unchanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
        }

        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                // Portrait restores a 4:3 frame and shows the title and standpoint labels;
                // landscape passes 0,0 and hides both labels.
                videoLayout.layout.setAspectRatio(4, 3);
                videoLayout.titleView.setVisibility(View.VISIBLE);
                videoLayout.standpointView.setVisibility(View.VISIBLE);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                videoLayout.layout.setAspectRatio(0, 0);
                videoLayout.titleView.setVisibility(View.GONE);
                videoLayout.standpointView.setVisibility(View.GONE);
                break;
        }

        // On turning to landscape, the comment box loses the keyboard and its focus.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            DimenUtils.hideKeyboard(commentLayout.editText);
            commentLayout.editText.clearFocus();
        }

        // The scroll view is told about the change last, after the video layout has already been
        // resized.
        scrollView.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // While the requested orientation is anything other than portrait, back sets portrait
        // instead of leaving. Only a press made in portrait reaches the default handling.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onLoggedIn() {
        loadPost();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 58 with RESULT_OK causes a reload; every other code or result is
        // ignored.
        if (requestCode == 58 && resultCode == RESULT_OK) {
            loadPost();
        }
    }

    /**
     * Turns the response into a PostDetail in parseJson, and deliverData then binds it. The fields
     * are replaced first because refreshPostInfo reads them.
     */
    private EntityCallback<PostDetail> postCallback = new EntityCallback<PostDetail>() {
        @Override
        public PostDetail parseJson(JSONObject response) {
            return PostDetail.fromJson(response);
        }

        @Override
        public void deliverData(PostDetail data, boolean fromCache) {
            post = data.getPost();
            topic = data.getTopic();
            postUser = data.getPostUser();

            refreshPostInfo();

            // bind comments
            List<CommentItem> commentList = data.getCommentList();
            // A null or empty list leaves the panel's current comments in place; a non-empty list
            // replaces them completely.
            if (!CollectionUtils.isEmpty(commentList)) {
                commentLayout.comments.clear();
                commentLayout.comments.addAll(commentList);
                commentLayout.refreshComments();
            }

            // bind pk posts
            List<FeedItem> multiPkPostList = data.getMultiPkPostList();
            List<HeaderItem> headerSessions = data.getHeaderSessions();
            // The pk section is shown only when both the items and the headers are non-empty, and
            // it is hidden otherwise. Clearing before adding replaces old data rather than
            // appending to it.
            if (!CollectionUtils.isEmpty(multiPkPostList) && !CollectionUtils.isEmpty(headerSessions)) {
                pkLayout.rootView.setVisibility(View.VISIBLE);
                PkListAdapter pkAdapter = pkLayout.pkAdapter;
                pkAdapter.items.clear();
                pkAdapter.headers.clear();
                pkAdapter.items.addAll(multiPkPostList);
                pkAdapter.headers.addAll(headerSessions);
                pkLayout.pkAdapter.notifyDataSetChanged();
            } else {
                pkLayout.rootView.setVisibility(View.GONE);
            }

            // bind relative posts
            List<FeedItem> relativePostList = data.getRelativePostList();
            String relativePostTitle = data.getRelativePostTitle();
            // Related posts are hidden when their list is empty. Their title is shown only when it
            // is non-empty.
            if (!CollectionUtils.isEmpty(relativePostList)) {
                relativePostHolder.itemView.setVisibility(View.VISIBLE);
                PostAdapter postAdapter = relativePostHolder.adapter;
                postAdapter.posts.clear();
                postAdapter.posts.addAll(relativePostList);
                relativePostHolder.adapter.notifyDataSetChanged();
                if (!TextUtils.isEmpty(relativePostTitle)) {
                    relativePostHolder.titleView.setVisibility(View.VISIBLE);
                    relativePostHolder.titleView.setText(relativePostTitle);
                } else {
                    relativePostHolder.titleView.setVisibility(View.GONE);
                }
            } else {
                relativePostHolder.itemView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onFinish() {
        }

        // A 404 means the post is gone, so the screen shows a toast and closes; any other error
        // only shows the server's message.
        @Override
        public void deliverResult(ApiError result) {
            if (result.getCode() == 404) {
                ToastUtils.showToast(App.getContext().getString(R.string.post_is_deleted));
                finish();
            } else {
                ToastUtils.showToast(result.getMsg());
            }
        }
    };

    /**
     * One callback serves like, unlike, dislike and undislike. It rebinds only the info section,
     * using the returned post with the existing user and topic.
     */
    private BeanCallback<PostWrapper> likeCallback = new BeanCallback<PostWrapper>() {

        @Override
        public Class<PostWrapper> getBeanClass() {
            return PostWrapper.class;
        }

        @Override
        public void deliverData(PostWrapper data, boolean fromCache) {
            post = data.getPost();
            postInfoLayout.bind(post, postUser, topic);
        }

        @Override
        public void deliverResult(ApiError result) {
            ToastUtils.showToast(result.getMsg());
        }
    };

    /**
     * Routing the event through onBackPressed applies the same orientation-first rule as the
     * system back key.
     */
    @Subscribe
    public void backPressed(BackEvent event) {
        onBackPressed();
    }

    /**
     * Toggles between the two orientations; any requested value other than portrait switches to
     * portrait.
     */
    @Subscribe
    public void fullScreen(FullScreenEvent event) {
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Status 1 posts to unlike, and any other status posts to like. With status 1, for example,
     * the request goes to v1/post/{uuid}/unlike.
     */
    @Subscribe
    public void toggleLikePost(StatusResult event) {
        boolean likeStatus = event.getStatus() == 1;

        HttpClient.post(
                ApiUrls.buildUrl(String.format(likeStatus ? "v1/post/%s/unlike" : "v1/post/%s/like", postUuid)),
                likeCallback);
    }

    /**
     * Status 2 posts to undislike, and any other status posts to dislike. Both paths use
     * likeCallback.
     */
    @Subscribe
    public void toggleDislikePost(StatusResponse event) {
        boolean dislikeStatus = event.getStatus() == 2;

        HttpClient.post(
                ApiUrls.buildUrl(String.format(dislikeStatus ? "v1/post/%s/undislike" : "v1/post/%s/dislike", postUuid)),
                likeCallback);
    }

    @Subscribe
    public void record(RecordEvent event) {
        VideoRecordActivity.launch(this, event);
    }

    /**
     * Opens another instance of this screen for the clicked post, which therefore needs a non-null
     * post bean.
     */
    @Subscribe
    public void showPost(PostClickEvent event) {
        startWithPost(this, event.getPostBean(), event.getUserBean(), event.getTopicBean());
    }

    @Subscribe
    public void showUser(UserClickEvent event) {
        ProfileFragment.startWithUser(this, event.getUserBean());
    }

    @Subscribe
    public void showTopic(TopicClickEvent event) {
        TopicDetailFragment.startWithTopic(this, event.getTopicBean());
    }

    @Subscribe
    public void showCommentList(CommentListEvent event) {
        CommentListFragment.start(this, postUuid);
    }

    /**
     * Reuses the one dialog and shows the post and topic carried by the event, not this screen's
     * fields.
     */
    @Subscribe
    public void sharePost(ShareEvent event) {
        if (shareDialog == null) {
            shareDialog = new PostShareDialog(this);
        }
        shareDialog.showPost(event.getPostBean(), event.getTopicBean());
    }

    /**
     * Reports this screen's post by its UUID and ignores the contents of the event.
     */
    @Subscribe
    public void reportClick(ReportEvent event) {
        // 1: report the post
        reportPost(1, postUuid);
    }

    @Subscribe
    public void loginRequest(LoginRequestEvent event) {
        LoginRequestActivity.start(this);
    }

    /**
     * Users who are not logged in get the login screen instead of the menu. Otherwise the menu
     * array depends on whether the comment is editable, with index 0 for reply, 1 for report and 2
     * for delete; which of these appear depends on the array chosen.
     */
    @Subscribe
    public void commentClick(CommentClickEvent event) {
        if (!AccountManager.getInstance().isLoggedIn()) {
            LoginRequestActivity.start(this);
        } else {
            final CommentItem commentItem = event.getCommentExtendBean();
            final Comment comment = commentItem.getComment();
            final User user = commentItem.getUser();
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            String[] array = App.getContext().getResources()
                    .getStringArray(comment.getEditable() ? R.array.comment_editable_menu : R.array.comment_menu);
            dialog.setItems(array, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            // Sets both the user being replied to and the comment's UUID before
                            // the keyboard opens.
                            commentLayout.editText.setReply(user, comment.getUuid());
                            DimenUtils.showKeyboard(commentLayout.editText);
                            break;
                        case 1:
                            // 2: report a comment
                            reportPost(2, comment.getUuid());
                            break;
                        case 2:
                            // The item is stored on the panel's shared delete callback before the
                            // request is sent, so that callback is tied to this comment.
                            commentLayout.deleteCommentCallback.setTag(commentItem);
                            ApiClient.deleteComment(commentLayout.postUuid, comment.getUuid(), commentLayout.deleteCommentCallback);
                            break;
                    }
                }
            });
            dialog.create().show();
        }
    }

    /**
     * Shows the list of report reasons and sends the chosen one for the given target type and
     * UUID. Success shows a toast, and errors are silently ignored.
     */
    private void reportPost(final int reportType, final String uuid) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        String[] reportTypeArray = App.getContext().getResources().getStringArray(R.array.report_menu);
        dialog.setTitle(R.string.report);
        dialog.setItems(reportTypeArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BeanCallback<String> callback = new BeanCallback<String>() {
                    @Override
                    public Class<String> getBeanClass() {
                        return String.class;
                    }

                    @Override
                    public void deliverData(String data, boolean fromCache) {
                        ToastUtils.showToast(R.string.report_success);
                    }

                    @Override
                    public void deliverResult(ApiError result) {
                    }
                };
                // The reason sent is the tapped position plus one, so tapping the first entry
                // sends 1.
                ApiClient.report(reportType, uuid, which + 1, callback);
            }
        });
        dialog.create().show();
    }

    /**
     * Asks for confirmation first; cancel only dismisses the dialog. On OK it posts to
     * v1/post/{uuid}/del, then closes the screen on success or shows the server's message on
     * failure.
     */
    @Subscribe
    public void deleteClick(DeleteEvent event) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.Dialog_Alert);
        dialog.setMessage(R.string.post_delete_message);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BeanCallback<String> callback = new BeanCallback<String>() {
                    @Override
                    public Class<String> getBeanClass() {
                        return String.class;
                    }

                    @Override
                    public void deliverData(String data, boolean fromCache) {
                        ToastUtils.showToast(R.string.post_is_deleted);
                        PostActivity.this.finish();
                    }

                    @Override
                    public void deliverResult(ApiError result) {
                        ToastUtils.showToast(result.getMsg());
                    }
                };
                HttpClient.post(ApiUrls.buildUrl(String.format("v1/post/%s/del", postUuid)), callback);
            }
        });
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.create().show();
    }

    /**
     * Forwards the event's id to the analytics agent unchanged.
     */
    @Subscribe
    public void mobClick(MobEvent event) {
        MobclickAgent.onEvent(this, event.getEventId());
    }
}
