/*
 * Shows a post's comment input, comment count and a preview of at most three recent comments, and
 * sends new comments to the server. A click on send reads the text and reply target from the edit
 * text, stores the reply user as the add callback's tag and posts the comment. On success the
 * returned comment is put at the front of the list, refreshComments rebuilds the preview rows and
 * bindPost updates colors, count and visibility from the post the server returns. Other clicks and
 * row clicks are turned into bus events for other code to handle.
 */
package com.velvoto.estel.ui.post.detail;

import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.api.ApiClient;
import com.velvoto.estel.net.ApiError;
import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.CommentClickEvent;
import com.velvoto.estel.bus.event.CommentListEvent;
import com.velvoto.estel.bus.event.LoginRequestEvent;
import com.velvoto.estel.bus.event.UserClickEvent;
import com.velvoto.estel.helper.AppUtils;
import com.velvoto.estel.helper.DimenUtils;
import com.velvoto.estel.helper.ToastUtils;
import com.velvoto.estel.instances.AccountManager;
import com.velvoto.estel.model.Comment;
import com.velvoto.estel.model.FeedItem;
import com.velvoto.estel.model.Post;
import com.velvoto.estel.model.PostWrapper;
import com.velvoto.estel.model.User;
import com.velvoto.estel.model.base.CommentItem;
import com.velvoto.estel.net.callback.BeanCallback;
import com.velvoto.estel.view.widget.CommentEditText;

import java.util.ArrayList;
import java.util.List;

public final class CommentPanel implements View.OnClickListener {
    private final View forbiddenView;
    public final CommentEditText editText;
    private final View sendButton;
    public final String postUuid;
    private final TextView countView;
    private final LinearLayout commentsLayout;

    /**
     * Newest comment first. refreshComments may replace this list with a shorter copy, so outside
     * code should not keep the old reference.
     */
    public List<CommentItem> comments = new ArrayList<>();

    /**
     * Row holders keyed by slot 0 to 2, so rows are reused across refreshes and only inflated once
     * per slot.
     */
    private SparseArray<CommentHolder> itemHolders = new SparseArray<>();

    /**
     * Expects its tag to hold the user being replied to, or null, and onClick sets it just before
     * each request.
     */
    private BeanCallback<FeedItem> addCommentCallback = new BeanCallback<FeedItem>() {

        @Override
        public void deliverData(FeedItem data, boolean fromCache) {
            Post post = data.getPost();
            Comment comment = data.getComment();
            User user = data.getUser();
            final CommentItem commentItem = new CommentItem(comment, user);
            // The reply user comes from the tag and not from the response, so a non-null tag makes
            // the new row show the "＠name" prefix.
            if (getTag() != null) {
                commentItem.setReplyUser((User) getTag());
            }
            comments.add(0, commentItem);
            refreshComments();

            // This runs after refreshComments, so the post's comment_count has the final say on
            // whether the comments layout is visible.
            bindPost(post);
        }

        @Override
        public void onStart() {
            super.onStart();
            // The send button is disabled from onStart until onFinish, which keeps a second tap
            // from sending another request meanwhile.
            sendButton.setEnabled(false);
        }

        @Override
        public void onFinish() {
            super.onFinish();
            sendButton.setEnabled(true);
        }

        @Override
        public Class<FeedItem> getBeanClass() {
            return FeedItem.class;
        }

        @Override
        public void deliverResult(ApiError result) {
            ToastUtils.showToast(result.getMsg());
        }
    };

    /**
     * Public so other code can start a delete request. Its tag must be set to the CommentItem
     * being deleted, because deliverData removes exactly that item from the list.
     */
    public BeanCallback<PostWrapper> deleteCommentCallback = new BeanCallback<PostWrapper>() {
        @Override
        public void deliverData(PostWrapper data, boolean fromCache) {
            CommentItem item = (CommentItem) getTag();
            comments.remove(item);
            refreshComments();

            bindPost(data.getPost());
        }

        @Override
        public Class<PostWrapper> getBeanClass() {
            return PostWrapper.class;
        }

        @Override
        public void deliverResult(ApiError result) {
            ToastUtils.showToast(result.getMsg());
        }
    };

    public CommentPanel(View rootView, String postUuid) {
        this.postUuid = postUuid;

        forbiddenView = rootView.findViewById(R.id.comment_forbidden_view);
        editText = (CommentEditText) rootView.findViewById(R.id.comment_edit_text);
        sendButton = rootView.findViewById(R.id.comment_send_button);
        countView = (TextView) rootView.findViewById(R.id.comment_count_view);
        commentsLayout = (LinearLayout) rootView.findViewById(R.id.comments_layout);

        countView.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        forbiddenView.setOnClickListener(this);
    }

    /**
     * A null post changes nothing. Standpoint 1 picks blue backgrounds and any other value picks
     * red.
     */
    public void bindPost(Post post) {
        if (post != null) {
            sendButton.setBackgroundResource(post.getStandpoint() == 1 ? R.drawable.bg_comment_blue_button : R.drawable.bg_comment_red_button);
            countView.setBackgroundResource(post.getStandpoint() == 1 ? R.drawable.bg_button_blue_small : R.drawable.bg_button_red_small);

            // The forbidden view is shown only to logged-out users, and clicking it asks for a
            // login.
            if (AccountManager.getInstance().isLoggedIn()) {
                forbiddenView.setVisibility(View.GONE);
            } else {
                forbiddenView.setVisibility(View.VISIBLE);
            }

            int commentCount = post.getComment_count();
            // Example: a count of 5 shows the formatted count and the comments layout, while a
            // count of 0 hides both views.
            if (commentCount > 0) {
                countView.setText(String.format(App.getContext().getString(R.string.comment_count_format), commentCount));
                countView.setVisibility(View.VISIBLE);
                commentsLayout.setVisibility(View.VISIBLE);
            } else {
                countView.setVisibility(View.GONE);
                commentsLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.comment_send_button:
                String commentText = editText.getCommentText();
                // Empty text only shows a toast, and no request or tag change happens.
                if (TextUtils.isEmpty(commentText)) {
                    ToastUtils.showToast(R.string.comment_add_null);
                } else {
                    addCommentCallback.setTag(editText.getReplyUser());
                    ApiClient.postComment(postUuid, editText.getReplyCommentUuid(), commentText, addCommentCallback);
                    // The reply target is cleared right after the request is sent, before any
                    // response arrives. The reply user is already held in the callback tag by this
                    // point.
                    editText.clearReply();
                    DimenUtils.hideKeyboard(editText);
                }
                break;
            case R.id.comment_count_view:
                BusProvider.getBus().post(new CommentListEvent());
                break;
            case R.id.comment_forbidden_view:
                if (!AccountManager.getInstance().isLoggedIn()) {
                    BusProvider.getBus().post(new LoginRequestEvent());
                } else {
                    forbiddenView.setVisibility(View.GONE);
                }
                break;
        }
    }

    public void refreshComments() {
        int size = comments.size();
        // 大于3的时候裁剪
        if (size > 3) {
            List<CommentItem> data = new ArrayList<>();
            for (int i = 0; i < 3; ++i) {
                data.add(comments.get(i));
            }
            comments = data;
            size = comments.size();
        }

        // Fixed three slots. Slots below size are filled or reused, and slots at or above size
        // lose their row.
        for (int i = 0; i < 3; i++) {
            if (i < size) {
                final CommentItem commentItem = comments.get(i);

                CommentHolder holder = itemHolders.get(i);
                if (holder == null) {
                    holder = new CommentHolder(LayoutInflater.from(commentsLayout.getContext()).inflate(R.layout.item_post_detail_comment, commentsLayout, false));
                    itemHolders.put(i, holder);
                    // Inserting at index i keeps rows in slot order. Lower slots are always filled
                    // earlier in the same pass, so index i is in range.
                    commentsLayout.addView(holder.rootView, i);
                }

                // A null item leaves the row showing whatever it held before.
                if (commentItem != null) {
                    Comment comment = commentItem.getComment();
                    final User user = commentItem.getUser();
                    User replyUser = commentItem.getReplyUser();

                    holder.avatarView.setImageURI(AppUtils.buildImageUri(user.getAvatar_uuid(), holder.avatarSize));

                    holder.nameView.setText(user.getName());
                    holder.createTimeView.setText(AppUtils.formatTimeAgo(comment.getCreate_time()));
                    if (replyUser != null) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("＠").append(replyUser.getName()).append(" ").append(comment.getText());
                        holder.contentView.setText(sb);
                    } else {
                        holder.contentView.setText(comment.getText());
                    }

                    // Listeners are set again on every refresh so that each one captures the item
                    // now shown in the slot.
                    holder.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            BusProvider.getBus().post(new CommentClickEvent(commentItem));
                        }
                    });

                    holder.avatarView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            BusProvider.getBus().post(new UserClickEvent(user));
                        }
                    });
                }
            } else {
                // Example: going from 3 comments to 1 removes the rows in slots 1 and 2 and
                // forgets their holders, so they are inflated again if needed later.
                CommentHolder holder = itemHolders.get(i);
                if (holder != null) {
                    commentsLayout.removeView(holder.rootView);
                    itemHolders.remove(i);
                }
            }
        }

        // Hides the layout once every row has been removed.
        commentsLayout.setVisibility(commentsLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Caches the child views of one comment row and the pixel size used to request avatar images.
     */
    static final class CommentHolder {
        final SimpleDraweeView avatarView;
        final TextView nameView;
        final TextView createTimeView;
        final TextView contentView;
        final View rootView;
        final int avatarSize;

        CommentHolder(View rootView) {
            this.rootView = rootView;
            avatarView = (SimpleDraweeView) rootView.findViewById(R.id.avatar_view);
            nameView = (TextView) rootView.findViewById(R.id.name_view);
            createTimeView = (TextView) rootView.findViewById(R.id.create_time_view);
            contentView = (TextView) rootView.findViewById(R.id.comment_view);

            avatarSize = DimenUtils.getDimensionPixelSize(R.dimen.avatar_comment);
        }
    }
}
