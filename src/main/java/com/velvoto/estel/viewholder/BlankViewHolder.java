/*
 * Wraps any given view as a holder with no fields of its own.
 */
package com.velvoto.estel.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class BlankViewHolder extends RecyclerView.ViewHolder {
    public BlankViewHolder(View view) {
        super(view);
    }
}
