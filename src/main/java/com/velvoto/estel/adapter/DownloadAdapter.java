/*
 * Lists locally saved recordings as draft cards, one per RecordEvent, with no footer or paging.
 * Each bind checks that the event's output folder path is set and exists before it fills the card
 * and attaches click and long-click listeners. Otherwise it removes the row's listeners and leaves
 * the rest untouched. The folder's name is read as the draft's creation time.
 */
package com.velvoto.estel.adapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.velvoto.estel.helper.AppUtils;
import com.velvoto.estel.helper.CollectionUtils;
import com.velvoto.estel.helper.StringUtils;
import com.velvoto.estel.helper.VideoHelper;
import com.velvoto.estel.bus.event.RecordEvent;
import com.velvoto.estel.viewholder.DraftViewHolder;
import com.velvoto.estel.viewholder.DraftClickListener;
import com.velvoto.estel.viewholder.DraftLongClickListener;

import java.io.File;

public final class DownloadAdapter extends BaseListAdapter<RecordEvent, RecyclerView.ViewHolder> {

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return DraftViewHolder.create(parent);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        DraftViewHolder draftViewHolder = (DraftViewHolder) holder;
        RecordEvent recordEvent = list.get(position);

        // An empty path, like a missing folder below, clears both listeners so a recycled row
        // can't act on another draft; the image, title and date are not reset.
        if (TextUtils.isEmpty(recordEvent.getDstDirPath())) {
            draftViewHolder.rootView.setOnClickListener(null);
            draftViewHolder.rootView.setOnLongClickListener(null);
            return;
        }

        File recordDir = new File(recordEvent.getDstDirPath());
        if (!recordDir.exists()) {
            draftViewHolder.rootView.setOnClickListener(null);
            draftViewHolder.rootView.setOnLongClickListener(null);
            return;
        }

        File coverFile = VideoHelper.getCoverFile(recordDir);
        draftViewHolder.imageView.setImageURI(Uri.fromFile(coverFile));

        // getTopicBean is used without a null check once the folder exists.
        draftViewHolder.titleView.setText(recordEvent.getTopicBean().getTitle());

        // The folder name doubles as the creation time and is parsed by
        // StringUtils.parseLongOrZero before formatting.
        long createTime = StringUtils.parseLongOrZero(recordDir.getName());
        draftViewHolder.createTimeView.setText(AppUtils.formatDate(createTime));

        draftViewHolder.rootView.setOnClickListener(new DraftClickListener(draftViewHolder, recordEvent));
        // The long-click listener keeps the position from bind time, which no longer matches if
        // items shift without a rebind.
        draftViewHolder.rootView.setOnLongClickListener(new DraftLongClickListener(draftViewHolder, recordEvent, position));
    }

    @Override
    public int getItemCount() {
        // There is no footer, so the count equals the list size, and 0 when the list is empty.
        return CollectionUtils.isEmpty(list) ? 0 : list.size();
    }
}
