/*
 * The root of the item_face_mask layout is itself a SimpleDraweeView, so the holder casts the row
 * view directly instead of looking up a child.
 */
package com.velvoto.estel.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velvoto.estel.R;

public final class FaceMaskViewHolder extends RecyclerView.ViewHolder {
    public SimpleDraweeView imageView;

    private FaceMaskViewHolder(View view) {
        super(view);
        // This cast throws ClassCastException if the layout's root is any other view type.
        imageView = (SimpleDraweeView) view;
    }

    public static FaceMaskViewHolder create(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_face_mask, parent, false);

        return new FaceMaskViewHolder(view);
    }
}
