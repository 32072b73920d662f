/*
 * Builds center-cropped thumbnail cells for a RecyclerView from a list of Files, using a plain
 * ImageView for each item. Each cell's layout size comes from thumbWidth and thumbHeight at
 * creation time, and each cell is bound by setting the file's URI on the ImageView.
 */
package com.velvoto.estel.recorder.thumb;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velvoto.estel.adapter.BaseListAdapter;

import java.io.File;

public final class ThumbnailAdapter extends BaseListAdapter<File, RecyclerView.ViewHolder> {

    /**
     * Must be assigned before cells are created, because they are only applied as layout params in
     * onCreateViewHolder.
     */
    public int thumbWidth;
    public int thumbHeight;

    public ThumbnailAdapter() {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        ImageView imageView = new ImageView(viewGroup.getContext());
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(thumbWidth, thumbHeight);
        imageView.setLayoutParams(lp);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new ImageHolder(imageView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ImageHolder holder = (ImageHolder) viewHolder;
        // The file must not be null, since it is passed straight to Uri.fromFile.
        File file = list.get(i);
        ((ImageView) holder.itemView).setImageURI(Uri.fromFile(file));
    }

    @Override
    public int getItemCount() {
        return isEmpty() ? 0 : list.size();
    }

    public final class ImageHolder extends RecyclerView.ViewHolder {

        public ImageHolder(View itemView) {
            super(itemView);
        }
    }
}
