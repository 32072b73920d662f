/*
 * Shows a paged list of comments with one loading footer row after them. setComments empties the
 * list, and addComments appends a response and stores its cursor and has-more flag in a
 * PagingState that the footer reads when it is bound. View type 0 is a comment row and 1 is the
 * footer; onCreateViewHolder and onBindViewHolder switch on the same two values. Neither
 * setComments nor addComments calls a notify method.
 */
package com.velvoto.estel.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.ViewGroup;

import com.velvoto.estel.helper.AppUtils;
import com.velvoto.estel.helper.CollectionUtils;
import com.velvoto.estel.model.Comment;
import com.velvoto.estel.model.CommentResponse;
import com.velvoto.estel.model.User;
import com.velvoto.estel.model.base.CommentItem;
import com.velvoto.estel.adapter2.PagingState;
import com.velvoto.estel.viewholder.CommentViewHolder;
import com.velvoto.estel.viewholder.CommentClickListener;
import com.velvoto.estel.viewholder.CommentUserClickListener;
import com.velvoto.estel.viewholder.LoadingViewHolder;
import com.velvoto.estel.view.UserClickableSpan;

public final class CommentAdapter extends BaseListAdapter<CommentItem, RecyclerView.ViewHolder> {

    /**
     * Holds the cursor and has-more flag of the last response; getLoadMoreImpl exposes it.
     */
    private final PagingState loadMoreHelper = new PagingState();

    public PagingState getLoadMoreImpl() {
        return loadMoreHelper;
    }

    @Override
    public int getItemViewType(final int position) {
        // Any position past the last comment is the footer: with 3 comments, positions 0 to 2 give
        // 0 and position 3 gives 1.
        return position < list.size() ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 0: {
                holder = CommentViewHolder.create(parent);
                break;
            }
            case 1: {
                holder = LoadingViewHolder.create(parent, 0);
                break;
            }
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        switch (getItemViewType(position)) {
            case 0: {
                CommentViewHolder commentViewHolder = (CommentViewHolder) holder;
                CommentItem comment = list.get(position);
                // A null entry is skipped, so the holder keeps whatever views and listeners an
                // earlier bind left on it.
                if (comment != null) {
                    Comment commentBean = comment.getComment();
                    User user = comment.getUser();
                    User replyUser = comment.getReplyUser();
                    // user is used without a null check, so each non-null comment item needs a
                    // user and a comment.
                    commentViewHolder.avatarView.setImageURI(AppUtils.buildImageUri(user.getAvatar_uuid(), commentViewHolder.avatarSize));
                    commentViewHolder.nameView.setText(user.getName());
                    commentViewHolder.createTimeView.setText(AppUtils.formatTimeAgo(commentBean.getCreate_time()));
                    if (replyUser != null) {
                        // clickable "@name " prefix for the replied user
                        SpannableString replyName = new SpannableString("\uff20" + replyUser.getName() + " ");
                        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted later at either edge out of
                        // the span, and the span covers the whole prefix, including its trailing
                        // space.
                        replyName.setSpan(new UserClickableSpan(replyUser), 0, replyName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        SpannableStringBuilder builder = new SpannableStringBuilder();
                        builder.append(replyName);
                        builder.append(commentBean.getText());
                        commentViewHolder.commentView.setText(builder);
                    } else {
                        // Setting plain text also replaces any span text that a reply comment left
                        // on this recycled holder.
                        commentViewHolder.commentView.setText(commentBean.getText());
                    }
                    // New listeners are set on each bind, so a recycled holder acts on this item
                    // and user rather than a previous one.
                    commentViewHolder.itemView.setOnClickListener(new CommentClickListener(commentViewHolder, comment));
                    commentViewHolder.avatarView.setOnClickListener(new CommentUserClickListener(commentViewHolder, user));
                }
                break;
            }
            case 1: {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                // The footer shows its loading state only while the last response reported more
                // pages.
                loadingViewHolder.setLoading(loadMoreHelper.isHasMore());
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // An empty list gives 0 rows and no footer; otherwise one footer row is added, so 5
        // comments give 6 rows.
        return CollectionUtils.isEmpty(list) ? 0 : list.size() + getFooterCount();
    }

    public int getHeaderCount() {
        return 0;
    }

    public int getFooterCount() {
        return 1;
    }

    public void setComments(final CommentResponse commentResponse) {
        synchronized (lock) {
            list.clear();
        }

        // Refilling goes through addComments, which takes the lock again, so the clear and the
        // append run as two separate locked steps.
        addComments(commentResponse);
    }

    public void addComments(final CommentResponse commentResponse) {
        synchronized (lock) {
            // New comments go after the existing ones; an item that repeats across pages is kept
            // twice.
            list.addAll(commentResponse.getCommentList());

            // The cursor and flag are overwritten by each response, so they describe the newest
            // page.
            loadMoreHelper.setCursorId(commentResponse.getComment_uuids().getCursor());
            loadMoreHelper.setHasMore(commentResponse.getComment_uuids().isHasmore());
        }
    }
}
