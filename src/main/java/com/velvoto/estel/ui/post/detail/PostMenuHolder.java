/*
 * Drives a post screen's top bar. It inflates the post menu into an ActionMenuView and turns a
 * click on the cancel view into a BackEvent and the delete and report items into DeleteEvent and
 * ReportEvent posts on the shared bus. As the NestedScrollView listener, it swaps the bar's look
 * around a scroll threshold that is fixed once in the constructor from the screen width.
 */
package com.velvoto.estel.ui.post.detail;

import android.graphics.Color;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.widget.ActionMenuView;
import android.view.MenuItem;
import android.view.View;

import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.BackEvent;
import com.velvoto.estel.bus.event.DeleteEvent;
import com.velvoto.estel.bus.event.ReportEvent;
import com.velvoto.estel.helper.DimenUtils;

public final class PostMenuHolder implements NestedScrollView.OnScrollChangeListener, ActionMenuView.OnMenuItemClickListener, View.OnClickListener {
    public final SupportMenuInflater menuInflater;
    public final ActionMenuView menuView;
    /**
     * Public so the owner can pick the fill colour; it is only read inside onScrollChange, so a
     * new value shows on the next scroll event.
     */
    public int backgroundColor = Color.GRAY;
    private final int scrollThreshold;

    private final View rootView;
    private final View titleView;

    public PostMenuHolder(View holder) {
        rootView = holder;
        titleView = holder.findViewById(R.id.title_view);
        menuView = (ActionMenuView) holder.findViewById(R.id.action_menu_view);
        // The inflater is built on the application context, and the items land in the
        // ActionMenuView's own menu rather than an activity options menu.
        menuInflater = new SupportMenuInflater(holder.getContext().getApplicationContext());

        menuInflater.inflate(R.menu.menu_activity_post, menuView.getMenu());
        menuView.setOnMenuItemClickListener(this);

        holder.findViewById(R.id.cancel).setOnClickListener(this);

        // The threshold is three quarters of the screen width minus the two dimensions, truncated
        // to int. On a 1080 px wide screen with dimensions of 168 and 216 px it is 810 - 168 - 216
        // = 426.
        float widthLimit = App.getScreenWidth() * 3.0F / 4.0F;
        float size56dp = DimenUtils.getDimension(R.dimen.mtrl_space_56);
        float size72dp = DimenUtils.getDimension(R.dimen.mtrl_space_72);
        scrollThreshold = (int) (widthLimit - size56dp - size72dp);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                BusProvider.getBus().post(new BackEvent());
                break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete:
                BusProvider.getBus().post(new DeleteEvent());
                break;
            case R.id.report:
                BusProvider.getBus().post(new ReportEvent());
                break;
        }
        // Returns true for every item, including ids other than delete and report, so each click
        // counts as handled.
        return true;
    }

    /**
     * Scroll callback. Below the threshold the bar is transparent. At or past it the bar takes
     * backgroundColor.
     */
    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        if (scrollY < scrollThreshold) {
            rootView.setBackgroundColor(Color.TRANSPARENT);
            titleView.setVisibility(View.INVISIBLE);
        } else {
            rootView.setBackgroundColor(backgroundColor);
            titleView.setVisibility(View.VISIBLE);
        }
    }
}
