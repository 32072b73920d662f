/*
 * Shows one flat list of VideoItem entries from BaseListAdapter's list. An entry with a non-empty
 * folderName becomes a section label row, and any other entry becomes a thumbnail row labelled
 * with its duration. Headers and videos share the same list, so a position indexes the list
 * directly. Taps on a thumbnail go to a VideoPickerClickListener built with that row's holder and
 * item.
 */
package com.velvoto.estel.adapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvoto.estel.helper.CollectionUtils;
import com.velvoto.estel.picker.holder.VideoPickerNormalHolder;
import com.velvoto.estel.picker.holder.VideoPickerClickListener;
import com.velvoto.estel.picker.holder.VideoPickerSessionHolder;
import com.velvoto.estel.ui.video.VideoPickerActivity;

import java.io.File;

public final class VideoPickerAdapter extends BaseListAdapter<VideoPickerActivity.VideoItem, RecyclerView.ViewHolder> {

    // 0: folder header, 1: video item
    @Override
    public int getItemViewType(int position) {
        int type;
        VideoPickerActivity.VideoItem videoItem = list.get(position);
        // The folderName alone decides the row kind; null and "" both count as empty.
        if (!TextUtils.isEmpty(videoItem.folderName)) {
            type = 0;
        } else {
            type = 1;
        }
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder result = null;

        switch (viewType) {
            case 0:
                result = VideoPickerSessionHolder.create(parent);
                break;
            case 1:
                result = VideoPickerNormalHolder.create(parent);
                break;
        }

        return result;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 0:
                VideoPickerSessionHolder sessionHolder = (VideoPickerSessionHolder) holder;
                String folderName = list.get(position).folderName;
                sessionHolder.label.setText(folderName);
                break;
            case 1:
                VideoPickerNormalHolder normalHolder = (VideoPickerNormalHolder) holder;
                VideoPickerActivity.VideoItem videoItem = list.get(position);
                // The thumbnail is loaded from the video's local path through a file Uri.
                normalHolder.thumbnail.setImageURI(Uri.fromFile(new File(videoItem.path)));
                TextView durationView = normalHolder.title;
                // duration is in milliseconds
                int totalSeconds = (int) (videoItem.duration / 1000L);
                int seconds = totalSeconds % 60;
                // Minutes wrap at 60 because whole hours are shown separately.
                int minutes = totalSeconds / 60 % 60;
                int hours = totalSeconds / 3600;
                // The hours field appears only for videos of an hour or more; shorter ones show as
                // MM:SS.
                durationView.setText(hours > 0
                        ? String.format("%02d:%02d:%02d", hours, minutes, seconds)
                        : String.format("%02d:%02d", minutes, seconds));
                normalHolder.thumbnail.setOnClickListener(new VideoPickerClickListener(normalHolder, videoItem));
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Reports zero rows when CollectionUtils finds the list empty.
        return CollectionUtils.isEmpty(list) ? 0 : list.size();
    }
}
