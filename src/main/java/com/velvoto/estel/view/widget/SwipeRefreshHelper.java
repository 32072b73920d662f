/*
 * Wraps a SwipeRefreshLayout so that a pull refresh shows its indicator for at least one second
 * and cannot start again while it runs. onRefresh records the start time, disables the layout and
 * forwards to the listener. stopRefreshDelayed then hides the indicator at once or after the rest
 * of that second, and stopRefresh enables the layout again.
 */
package com.velvoto.estel.view.widget;

import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;

import com.velvoto.estel.App;
import com.velvoto.estel.R;

public final class SwipeRefreshHelper implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Bound to the looper of the thread that builds the helper, where the delayed stop runs.
     */
    private final Handler handler = new Handler();

    private SwipeRefreshLayout refreshLayout;
    private RefreshListener listener;

    /**
     * Uptime of the last pull, in milliseconds; 0 before any refresh, so a stop before the first
     * pull runs at once.
     */
    private long lastRefreshTime;

    public SwipeRefreshHelper(SwipeRefreshLayout refreshLayout) {
        this.refreshLayout = refreshLayout;

        this.refreshLayout.setColorSchemeColors(
                App.getContext().getResources().getColor(R.color.primary_blue),
                App.getContext().getResources().getColor(R.color.primary_red)
        );

        this.refreshLayout.setOnRefreshListener(this);
    }

    public final void setOnRefreshListener(RefreshListener onRefreshListener) {
        listener = onRefreshListener;
    }

    public final void setEnabled(boolean enable) {
        refreshLayout.setEnabled(enable);
    }

    public final boolean isRefreshing() {
        return refreshLayout.isRefreshing();
    }

    public final void stopRefreshDelayed() {
        // For example, a stop 300 ms after the pull posts stopRefresh 700 ms later.
        long diff = SystemClock.uptimeMillis() - lastRefreshTime;
        if (diff > 1000) {
            stopRefresh();
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopRefresh();
                }
            }, 1000 - diff);
        }
    }

    public final void stopRefresh() {
        // Undoes the disable from onRefresh so the user can pull again.
        refreshLayout.setEnabled(true);
        refreshLayout.setRefreshing(false);
    }

    @Override
    public final void onRefresh() {
        lastRefreshTime = SystemClock.uptimeMillis();
        // Disabled here so a second pull cannot start while the refresh is running.
        refreshLayout.setEnabled(false);
        if (listener != null) {
            listener.onRefresh();
        }
    }

    public interface RefreshListener {
        void onRefresh();
    }
}
