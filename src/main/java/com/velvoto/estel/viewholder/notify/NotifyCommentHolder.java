/*
 * Reuses NotifyItemHolder's view lookup and bind logic for comment notifications, differing only
 * in the layout that create inflates, which must provide the same view IDs.
 */
package com.velvoto.estel.viewholder.notify;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvoto.estel.R;

public final class NotifyCommentHolder extends NotifyItemHolder {

    private NotifyCommentHolder(View view) {
        super(view);

    }

    public static NotifyCommentHolder create(ViewGroup root) {
        return new NotifyCommentHolder(LayoutInflater.from(root.getContext())
                .inflate(R.layout.item_notify_comment, root, false));
    }
}
