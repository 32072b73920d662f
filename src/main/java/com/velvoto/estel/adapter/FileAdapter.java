/*
 * Shows image files as tiles, one per File in the inherited list. Each tile loads from its file
 * URI and gets a click listener that receives the holder and the file.
 */
package com.velvoto.estel.adapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.velvoto.estel.helper.CollectionUtils;
import com.velvoto.estel.viewholder.FaceMaskViewHolder;
import com.velvoto.estel.viewholder.FaceMaskClickListener;

import java.io.File;

public final class FileAdapter extends BaseListAdapter<File, RecyclerView.ViewHolder> {
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return FaceMaskViewHolder.create(parent);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        FaceMaskViewHolder faceMaskViewHolder = (FaceMaskViewHolder) holder;
        File file = list.get(position);
        faceMaskViewHolder.imageView.setImageURI(Uri.fromFile(file));
        // A new listener is set on each bind, so a recycled tile acts on its current file.
        faceMaskViewHolder.imageView.setOnClickListener(new FaceMaskClickListener(faceMaskViewHolder, file));
    }

    @Override
    public int getItemCount() {
        // There is no footer: the count is the list size, and 0 when the list is null or empty.
        return CollectionUtils.isEmpty(list) ? 0 : list.size();
    }
}
