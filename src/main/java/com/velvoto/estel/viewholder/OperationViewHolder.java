/*
 * Holder for a banner grid tile whose inflated root is itself the image view. The constructor's
 * cast therefore requires the root element of item_grid_op to be a SimpleDraweeView.
 */
package com.velvoto.estel.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velvoto.estel.R;

public final class OperationViewHolder extends RecyclerView.ViewHolder {
    public SimpleDraweeView imageView;

    public static OperationViewHolder create(ViewGroup parent) {
        return new OperationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_op, parent, false));
    }

    private OperationViewHolder(View view) {
        super(view);
        this.imageView = (SimpleDraweeView)view;
    }
}
