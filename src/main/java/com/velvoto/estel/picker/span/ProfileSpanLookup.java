/*
 * Tells GridLayoutManager how many columns each profile list position spans, by asking
 * ProfileAdapter for that position's view type.
 */
package com.velvoto.estel.picker.span;

import android.support.v7.widget.GridLayoutManager;

import com.velvoto.estel.adapter.ProfileAdapter;

/**
 * 是为{@link android.support.v7.widget.GridLayoutManager}服务的
 */
public final class ProfileSpanLookup extends GridLayoutManager.SpanSizeLookup {
    private final int defaultSpan = 2;
    private final ProfileAdapter typeSource;

    public ProfileSpanLookup(ProfileAdapter adapter) {
        super();

        // The adapter is queried on every getSpanSize call, so spans follow the adapter's current
        // item types without any reset.
        typeSource = adapter;
    }

    @Override
    public final int getSpanSize(int position) {
        // Types 1 and 2 fill one cell. Every other type takes defaultSpan cells, which is a full
        // row when the grid has two columns.
        switch (this.typeSource.getItemViewType(position)) {
            default:
                return defaultSpan;
            case 1:
            case 2:
                return 1;
        }
    }
}
