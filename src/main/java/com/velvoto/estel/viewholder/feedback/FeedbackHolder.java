/*
 * Shows one feedback reply as a chat-style row, with the user and developer sides inflated from
 * separate layouts by createUser and createDev. bind sets the reply text, optionally a timestamp
 * whose format depends on the reply's age, and an image when a URI is given.
 */
package com.velvoto.estel.viewholder.feedback;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velvoto.estel.R;
import com.umeng.fb.model.Reply;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class FeedbackHolder extends RecyclerView.ViewHolder {
    private final TextView textView;
    private final TextView createTimeView;
    private final SimpleDraweeView imageView;

    private FeedbackHolder(View view) {
        super(view);

        textView = (TextView) view.findViewById(R.id.text_view);
        createTimeView = (TextView) view.findViewById(R.id.create_time_view);
        imageView = (SimpleDraweeView) view.findViewById(R.id.image_view);
    }

    public void bind(Reply reply, boolean showTime, Uri imageUri) {
        textView.setText(reply.content);
        if (showTime) {
            //显示时间
            SimpleDateFormat format;
            long createTime = reply.created_at;
            long now = System.currentTimeMillis();

            // Age is measured in elapsed milliseconds, not calendar days: a reply from 23:00
            // viewed at 08:00 the next morning is under 24 hours old and shows only "23:00", while
            // an older one shows the full year.month.day hours:minutes form.
            if (now - createTime > DateUtils.DAY_IN_MILLIS) {
                format = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());
            } else {
                format = new SimpleDateFormat("HH:mm", Locale.getDefault());
            }

            createTimeView.setText(format.format(new Date(createTime)));
            createTimeView.setVisibility(View.VISIBLE);
        } else {
            createTimeView.setVisibility(View.GONE);
        }

        // Only a non-null URI is loaded; a null imageUri leaves the image view as it is.
        if (imageUri != null) {
            imageView.setImageURI(imageUri);
        }
    }

    public static FeedbackHolder createUser(ViewGroup root) {
        return new FeedbackHolder(LayoutInflater.from(root.getContext())
                .inflate(R.layout.item_feedback_user, root, false));
    }

    public static FeedbackHolder createDev(ViewGroup root) {
        return new FeedbackHolder(LayoutInflater.from(root.getContext())
                .inflate(R.layout.item_feedback_dev, root, false));
    }
}
