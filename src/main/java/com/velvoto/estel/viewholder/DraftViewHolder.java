/*
 * Inflates the draft row layout and holds its root view, image, title and creation time views for
 * a binder to fill. Instances come only from create, because the constructor is private.
 */
package com.velvoto.estel.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velvoto.estel.R;

public final class DraftViewHolder extends RecyclerView.ViewHolder {
    public final View rootView;
    public final SimpleDraweeView imageView;
    public final TextView titleView;
    public final TextView createTimeView;

    private DraftViewHolder(View view) {
        super(view);
        // Keeps the whole row view so that callers can reach it alongside the child views.
        this.rootView = view;
        imageView = (SimpleDraweeView) view.findViewById(R.id.image_view);
        titleView = (TextView) view.findViewById(R.id.title_view);
        createTimeView = (TextView) view.findViewById(R.id.create_time_view);
    }

    public static DraftViewHolder create(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_draft, parent, false);
        return new DraftViewHolder(view);
    }
}
