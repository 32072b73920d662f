/*
 * Caches the icon and label views of one share option; the caller inflates the row and fills both
 * public fields directly, since there is no bind method.
 */
package com.velvoto.estel.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvoto.estel.R;

/**
 * 分享项holder
 */
public final class ShareItemHolder extends RecyclerView.ViewHolder {
    public final ImageView iconView;
    public final TextView nameView;

    public ShareItemHolder(View view) {
        super(view);

        iconView = (ImageView) view.findViewById(R.id.share_item_icon);
        nameView = (TextView) view.findViewById(R.id.share_item_name);
    }
}
