/*
 * Tells a grid how many columns each picker position spans, based on the adapter's view type.
 */
package com.velvoto.estel.picker.span;

import android.support.v7.widget.GridLayoutManager;

import com.velvoto.estel.adapter.VideoPickerAdapter;

/**
 * 是为{@link android.support.v7.widget.GridLayoutManager}服务的
 */
public final class VideoPickerSpanLookup extends GridLayoutManager.SpanSizeLookup {
    private final int defaultSpan = 3;
    private final VideoPickerAdapter typeSource;

    public VideoPickerSpanLookup(VideoPickerAdapter adapter) {
        super();

        typeSource = adapter;
    }

    @Override
    public final int getSpanSize(int position) {
        // View type 1 takes one span; every other type takes defaultSpan, 3, which fills a row
        // when the grid has three spans.
        switch (this.typeSource.getItemViewType(position)) {
            default:
                return defaultSpan;
            case 1:
                return 1;
        }
    }
}
