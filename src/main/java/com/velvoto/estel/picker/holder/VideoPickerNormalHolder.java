/*
 * View holder for a regular picker item. create inflates the item layout against the parent
 * without attaching it, so RecyclerView can add it. The private constructor looks up the thumbnail
 * image and title text once, and binding code then reads the public final fields.
 */
package com.velvoto.estel.picker.holder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velvoto.estel.R;

public final class VideoPickerNormalHolder extends RecyclerView.ViewHolder {
    public final SimpleDraweeView thumbnail;
    public final TextView title;

    private VideoPickerNormalHolder(View view) {
        super(view);

        thumbnail = (SimpleDraweeView) view.findViewById(R.id.image_view);
        title = (TextView) view.findViewById(R.id.text_view);
    }

    public static VideoPickerNormalHolder create(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_picker_normal, parent, false);
        return new VideoPickerNormalHolder(view);
    }
}
