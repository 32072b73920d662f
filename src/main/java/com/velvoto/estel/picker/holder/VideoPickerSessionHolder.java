/*
 * View holder for a section label in the picker list, made through create.
 */
package com.velvoto.estel.picker.holder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvoto.estel.R;

public final class VideoPickerSessionHolder extends RecyclerView.ViewHolder {
    public TextView label;

    private VideoPickerSessionHolder(View view) {
        super(view);
        // The inflated root itself is the label, so the layout's root must be a TextView or this
        // cast throws.
        label = (TextView) view;
    }

    public static VideoPickerSessionHolder create(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_picker_session, parent, false);
        return new VideoPickerSessionHolder(view);
    }
}
