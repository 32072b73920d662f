/*
 * Builds square-cropped thumbnail cells for a RecyclerView from a list of file-path strings, using
 * Fresco's SimpleDraweeView as each item view. The list and the emptiness check come from
 * BaseListAdapter. Each cell is sized from thumbWidth and thumbHeight when it is created, and it
 * is filled from a local file URI when it is bound.
 */
package com.velvoto.estel.recorder.thumb;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.velvoto.estel.adapter.BaseListAdapter;

import java.io.File;

public final class DraweeThumbnailAdapter extends BaseListAdapter<String, RecyclerView.ViewHolder> {

    /**
     * Read only in onCreateViewHolder, so both sizes must be set before the RecyclerView first
     * creates cells. Cells built earlier keep their old size.
     */
    public int thumbWidth;
    public int thumbHeight;

    public DraweeThumbnailAdapter() {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        SimpleDraweeView simpleDraweeView = new SimpleDraweeView(viewGroup.getContext());
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(thumbWidth, thumbHeight);
        simpleDraweeView.setLayoutParams(lp);
        // The crop is set on the Drawee hierarchy, which scales the loaded image, and on the view
        // itself.
        simpleDraweeView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        simpleDraweeView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new DraweeHolder(simpleDraweeView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        DraweeHolder holder = (DraweeHolder) viewHolder;
        String path = list.get(i);
        // A null or empty path clears the recycled cell's image with a null URI, so a reused view
        // does not keep showing the previous item's picture.
        if (!TextUtils.isEmpty(path)) {
            ((SimpleDraweeView) holder.itemView).setImageURI(Uri.fromFile(new File(path)));
        } else {
            ((SimpleDraweeView) holder.itemView).setImageURI((Uri) null);
        }
    }

    @Override
    public int getItemCount() {
        // Gives 0 whenever the base class reports empty, so list.size() is only read when
        // isEmpty() is false.
        return isEmpty() ? 0 : list.size();
    }

    public final class DraweeHolder extends RecyclerView.ViewHolder {

        public DraweeHolder(View itemView) {
            super(itemView);
        }
    }
}
