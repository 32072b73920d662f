/*
 * Binds one video item to a click. On a tap it reads item.path and posts a VideoPickedEvent on the
 * shared bus.
 */
package com.velvoto.estel.picker.holder;

import android.view.View;

import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.video.VideoPickedEvent;
import com.velvoto.estel.ui.video.VideoPickerActivity;

/**
 * Click handler for one video cell. It posts the item's path on the shared bus so any subscriber
 * can react to the pick.
 */
public final class VideoPickerClickListener implements View.OnClickListener {
    final VideoPickerNormalHolder holder;
    final VideoPickerActivity.VideoItem item;

    public VideoPickerClickListener(VideoPickerNormalHolder normalHolder, VideoPickerActivity.VideoItem videoItem) {
        holder = normalHolder;
        item = videoItem;
    }

    @Override
    public final void onClick(View view)
    {
        // The path comes from the item given at construction, so a cell bound to a different item
        // needs a new listener.
        BusProvider.getBus().post(new VideoPickedEvent(item.path));
    }
}
