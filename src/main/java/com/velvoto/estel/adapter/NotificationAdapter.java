/*
 * Shows a paged list of notifications in a RecyclerView, followed by one loading footer row.
 * appendNotifications adds each response page's notifications, stores its cursor and has-more flag
 * in the PagingState, and merges its user, post and topic maps. clear empties the list and maps
 * but leaves that PagingState as it is. getItemViewType picks a row layout from the notification's
 * type code, and onCreateViewHolder builds the matching holder. onBindViewHolder then looks up the
 * row's post, users and topic in the maps by uuid before binding. The footer row appears only once
 * at least one notification is loaded.
 */
package com.velvoto.estel.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.velvoto.estel.helper.CollectionUtils;
import com.velvoto.estel.helper.AppUtils;
import com.velvoto.estel.model.Notification;
import com.velvoto.estel.model.NotificationResponse;
import com.velvoto.estel.model.Post;
import com.velvoto.estel.model.Topic;
import com.velvoto.estel.model.User;
import com.velvoto.estel.adapter2.PagingState;
import com.velvoto.estel.viewholder.LoadingViewHolder;
import com.velvoto.estel.viewholder.notify.NotifyCommentHolder;
import com.velvoto.estel.viewholder.notify.NotifyItemHolder;
import com.velvoto.estel.viewholder.notify.NotifyAvatarClickListener;
import com.velvoto.estel.viewholder.notify.NotifyRowClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Notifications plus user, post and topic maps keyed by uuid. Rows look up their related objects
 * in these maps by uuid. Guarded by lock.
 */
public final class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type ids returned by getItemViewType. onCreateViewHolder and onBindViewHolder switch on
     * the same values, so they must stay distinct.
     */
    private static final int ITEM_POST = 0;
    private static final int COMMENT_POST = 1;
    private static final int TEXT_POST = 2;
    private static final int FOOTER = 3;
    /**
     * Notification type codes 1 to 7. Types 4 and 7 use the comment layout, 6 the text-only
     * layout, and all others ITEM_POST.
     */
    public static final int[] TYPES = new int[]{1, 2, 3, 4, 5, 6, 7};
    /**
     * Held by getItemViewType, appendNotifications and clear, so the list and the three maps are
     * changed together under one monitor.
     */
    private final Object lock = new Object();
    private final List<Notification> notifications = new ArrayList<>();
    private final Map<String, User> userMap = new HashMap<>();
    private final Map<String, Topic> topicMap = new HashMap<>();
    private final Map<String, Post> postMap = new HashMap<>();
    /**
     * Returned by getLoadMoreImpl. The footer row's loading state is taken from its has-more flag.
     */
    private final PagingState loadMore = new PagingState();

    public PagingState getLoadMoreImpl() {
        return loadMore;
    }

    @Override
    public int getItemViewType(int position) {
        synchronized (lock) {
            // Positions past the last notification belong to the footer. With 3 notifications,
            // positions 0 to 2 are notifications and position 3 is FOOTER.
            if (position < notifications.size()) {
                int notifyType = notifications.get(position).getType();
                // Codes outside 1 to 7 also fall to the default branch and get ITEM_POST.
                switch (notifyType) {
                    case 4:
                    case 7:
                        return COMMENT_POST;
                    case 6:
                        return TEXT_POST;
                    default:
                        return ITEM_POST;
                }
            } else {
                return FOOTER;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // ITEM_POST and TEXT_POST share NotifyItemHolder. The text variant differs only in how it
        // is bound.
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case ITEM_POST:
            case TEXT_POST:
                holder = NotifyItemHolder.create(parent);
                break;
            case COMMENT_POST:
                holder = NotifyCommentHolder.create(parent);
                break;
            case FOOTER:
                holder = LoadingViewHolder.create(parent, 0);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the same type getItemViewType returns, so each cast below matches the
        // holder onCreateViewHolder built for that type.
        switch (getItemViewType(position)) {
            case ITEM_POST: {
                Notification notification = notifications.get(position);
                // The post, sender and topic come from the merged maps by the notification's
                // uuids. toUser is the post's author, looked up in the same user map.
                Post post = postMap.get(notification.getPost_uuid());
                User fromUser = userMap.get(notification.getFrom_user_uuid());
                User toUser = userMap.get(post.getAuthor_uuid());
                Topic topic = topicMap.get(notification.getTopic_uuid());
                ((NotifyItemHolder) holder).bind(notification, post, fromUser, toUser, topic);
                break;
            }
            case COMMENT_POST: {
                Notification notification = notifications.get(position);
                Post post = postMap.get(notification.getPost_uuid());
                User fromUser = userMap.get(notification.getFrom_user_uuid());
                User toUser = userMap.get(post.getAuthor_uuid());
                Topic topic = topicMap.get(notification.getTopic_uuid());
                ((NotifyCommentHolder) holder).bind(notification, post, fromUser, toUser, topic);
                break;
            }
            case TEXT_POST: {
                // This row is bound field by field with the notification's own title and
                // description, and needs only the sender from the user map.
                Notification notification = notifications.get(position);
                User fromUser = userMap.get(notification.getFrom_user_uuid());
                NotifyItemHolder itemHolder = (NotifyItemHolder) holder;
                // text-only notice: no post shown
                itemHolder.coverView.setVisibility(View.GONE);
                itemHolder.titleView.setText(notification.getTitle());
                itemHolder.descriptionView.setText(notification.getDesc());
                // The avatar uri is built from the sender's avatar uuid, sized to the holder's
                // avatarSize.
                itemHolder.avatarView.setImageURI(AppUtils.buildImageUri(fromUser.getAvatar_uuid(), itemHolder.avatarSize));
                itemHolder.avatarView.setOnClickListener(new NotifyAvatarClickListener(itemHolder, fromUser));
                itemHolder.rootView.setOnClickListener(new NotifyRowClickListener(itemHolder, fromUser));
                break;
            }
            case FOOTER:
                ((LoadingViewHolder) holder).setLoading(loadMore.isHasMore());
                break;
        }
    }

    @Override
    public int getItemCount() {
        // An empty list yields 0 rows, so the footer stays hidden until the first page arrives.
        // With 5 notifications the count is 5 + 1 = 6.
        if (CollectionUtils.isEmpty(notifications)) {
            return 0;
        } else {
            return notifications.size() + getFooterCount();
        }
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    /**
     * Always 0, so adapter positions map straight onto notification indices.
     */
    public int getHeaderCount() {
        return 0;
    }

    public int getFooterCount() {
        return 1;
    }

    public void appendNotifications(NotificationResponse response) {
        synchronized (lock) {
            // Notifications are appended in response order, and entries already present are not
            // filtered out.
            notifications.addAll(response.getNotificationList());
            // save cursor
            loadMore.setCursorId(response.getNotification_uuids().getCursor());
            loadMore.setHasMore(response.getNotification_uuids().isHasmore());
            // 合并到map中
            userMap.putAll(response.getUserMap());
            postMap.putAll(response.getPostMap());
            topicMap.putAll(response.getTopicMap());
        }
    }

    /**
     * Resets rows and maps only. The cursor and has-more flag in loadMore keep their last values
     * until the next append.
     */
    public void clear() {
        synchronized (lock) {
            notifications.clear();
            postMap.clear();
            userMap.clear();
            topicMap.clear();
        }
    }
}
