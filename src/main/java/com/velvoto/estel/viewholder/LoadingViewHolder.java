/*
 * Row that shows a loading indicator. create inflates it with a minimum height chosen by the
 * caller, and setLoading switches the indicator between VISIBLE and GONE.
 */
package com.velvoto.estel.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvoto.estel.R;

public final class LoadingViewHolder extends RecyclerView.ViewHolder {
    private final View loadingView;

    public static LoadingViewHolder create(ViewGroup parent, int height) {
        return new LoadingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading_view, parent, false), height);
    }

    private LoadingViewHolder(View view, int height) {
        super(view);
        // The minimum height keeps the row at least this tall even while the indicator is GONE.
        view.setMinimumHeight(height);
        this.loadingView = view.findViewById(R.id.loading);
    }

    public final void setLoading(boolean loading) {
        this.loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
