/*
 * Renders a feedback conversation as a chat, with the user's replies and developer replies in two
 * layouts. It keeps the list reference returned by getReplyList and indexes it directly for both
 * view type and binding. Each bind decides whether to show a timestamp by comparing the reply with
 * the previous one. It then picks an avatar: the signed-in user's, or a bundled developer image.
 */
package com.velvoto.estel.adapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ViewGroup;

import com.velvoto.estel.R;
import com.velvoto.estel.helper.AppUtils;
import com.velvoto.estel.helper.CollectionUtils;
import com.velvoto.estel.helper.DimenUtils;
import com.velvoto.estel.helper.StringUtils;
import com.velvoto.estel.instances.AccountManager;
import com.velvoto.estel.model.User;
import com.velvoto.estel.viewholder.feedback.FeedbackHolder;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;

import java.util.List;

public final class FeedbackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<Reply> replies;
    private final int avatarSize;
    private User currentUser;

    public FeedbackAdapter(Conversation conversation) {
        this.replies = conversation.getReplyList();
        // The current user is read once here and never reassigned, so a later sign-in or sign-out
        // is not seen by this adapter.
        this.currentUser = AccountManager.getInstance().getCurrentUser();
        this.avatarSize = DimenUtils.getDimensionPixelSize(R.dimen.avatar_comment);
    }

    @Override
    public int getItemViewType(final int position) {
        Reply reply = replies.get(position);
        // Only a reply whose type equals "dev_reply" counts as a developer reply; any other value,
        // or null, gives the user layout 0.
        boolean isDeveloper = StringUtils.equalsNullSafe(reply.type, "dev_reply");
        return isDeveloper ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        FeedbackHolder holder = null;
        switch (viewType) {
            case 0: {
                holder = FeedbackHolder.createUser(parent);
                break;
            }
            case 1: {
                holder = FeedbackHolder.createDev(parent);
                break;
            }
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        Reply reply = replies.get(position);
        boolean showTime = true;
        // The first reply always shows its time. A later one shows it only when at least ten
        // minutes (600000 ms) have passed since the previous reply: 9 minutes apart hides it, and
        // 10 shows it.
        if (position - 1 >= 0) {
            Reply lastReply = replies.get(position - 1);
            showTime = (reply.created_at - lastReply.created_at) >= DateUtils.MINUTE_IN_MILLIS * 10;
        }

        switch (getItemViewType(position)) {
            case 0: {
                FeedbackHolder feedbackHolder = (FeedbackHolder) holder;

                Uri uri = null;
                // With no signed-in user, a null avatar URI is passed to bind.
                if (currentUser != null) {
                    uri = AppUtils.buildImageUri(currentUser.getAvatar_uuid(), avatarSize);
                }

                feedbackHolder.bind(reply, showTime, uri);
                break;
            }
            case 1: {
                FeedbackHolder feedbackHolder = (FeedbackHolder) holder;

                // Builds a res: URI whose path is the numeric resource id of the developer avatar
                // drawable, written in decimal.
                Uri uri = new Uri.Builder()
                        .scheme("res")
                        .path(String.valueOf(R.drawable.avatar_developer))
                        .build();

                feedbackHolder.bind(reply, showTime, uri);
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // An empty or null reply list gives 0 rows.
        return CollectionUtils.isEmpty(replies) ? 0 : replies.size();
    }
}
