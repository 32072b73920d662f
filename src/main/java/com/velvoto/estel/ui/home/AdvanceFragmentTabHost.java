/*
 * Shows one Fragment at a time in a container, each tied to a clickable tab view, and switches
 * between them with hide and show so that fragments are created once and then reused. The owner
 * sets the package-private fields (context, fragmentManager, tabLayout, containerId, interceptor)
 * directly before calling addTab, which needs tabLayout to find the view. Clicks go through
 * setCurrentTab to setCurrentTabPosition. Before the window is attached only the index is
 * recorded, and the owner later applies it through switchTab. The TabInterceptor can veto any
 * selection.
 */
package com.velvoto.estel.ui.home;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import java.util.ArrayList;

public final class AdvanceFragmentTabHost implements View.OnClickListener {
    /**
     * Consulted on every selection, so it must be set before the first one.
     */
    TabInterceptor interceptor;
    Context context;
    FragmentManager fragmentManager;
    View tabLayout;
    int containerId;
    /**
     * Set and cleared by the owner's window attach and detach callbacks.
     */
    boolean attached;
    /**
     * -1 means no tab chosen yet.
     */
    int currentIndex = -1;
    /**
     * The tab whose fragment is shown; before attach it may lag behind currentIndex.
     */
    TabInfo currentTab;
    final ArrayList<TabInfo> tabs = new ArrayList<>();

    /**
     * tabLayout must already contain a view with viewId, or findViewById returns null and the call
     * throws.
     */
    public final void addTab(int viewId, Class<?> clazz) {
        tabs.add(new TabInfo(viewId, clazz));
        tabLayout.findViewById(viewId).setOnClickListener(this);
    }

    @Override
    public final void onClick(View v) {
        // The clicked view's id is the tab key.
        setCurrentTab(v.getId());
    }

    public final void setCurrentTabPosition(int position) {
        // Out-of-range positions are ignored, e.g. a restored -1.
        if (position < 0 || position >= tabs.size()) {
            return;
        }
        int viewId = tabs.get(position).viewId;
        // Until attached, only an allowed index is recorded; onAttachedToWindow applies it later.
        if (attached) {
            // switchTab gives null when the interceptor refuses the tab; the index then stays.
            FragmentTransaction transaction = switchTab(viewId, null);
            if (transaction != null) {
                currentIndex = position;
                transaction.commit();
            }
        } else if (interceptor.canSelectTab(viewId)) {
            currentIndex = position;
        }
    }

    public final void setCurrentTab(int viewId) {
        // Ids that match no tab are ignored.
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).viewId == viewId) {
                setCurrentTabPosition(i);
                break;
            }
        }
    }

    /**
     * Returns null when vetoed. Otherwise it marks only the chosen tab view as selected and adds
     * to the given transaction, or a new one, a hide of the old fragment and an add or show of the
     * new one. The caller must commit it. Fragments are added under their class name as tag.
     */
    final FragmentTransaction switchTab(int viewId, FragmentTransaction transaction) {
        TabInfo newTab = null;
        if (interceptor.canSelectTab(viewId)) {
            for (TabInfo tab : tabs) {
                if (tab.viewId == viewId) {
                    newTab = tab;
                    tabLayout.findViewById(tab.viewId).setSelected(true);
                } else {
                    tabLayout.findViewById(tab.viewId).setSelected(false);
                }
            }

            if (newTab == null) {
                // Reached only when the interceptor allows an id that was never added.
                throw new IllegalStateException("No tab known for tag " + viewId);
            }

            if (transaction == null) {
                transaction = fragmentManager.beginTransaction();
            }


            // Reselecting the current tab adds no fragment operations.
            if (currentTab != newTab) {
                if (currentTab != null) {
                    if (currentTab.fragment != null) {
                        transaction.hide(currentTab.fragment);
                    }
                }
                if (newTab.fragment == null) {
                    // args is always null, since the only constructor sets it so.
                    newTab.fragment = Fragment.instantiate(context, newTab.clazz.getName(), newTab.args);
                    transaction.add(containerId, newTab.fragment, newTab.clazz.getName());
                } else {
                    transaction.show(newTab.fragment);
                }

                currentTab = newTab;
            }
            return transaction;
        }
        return null;
    }

    static final class TabInfo {
        final int viewId;
        final Class<?> clazz;
        final Bundle args;
        Fragment fragment;

        TabInfo(int viewId, Class<?> clazz) {
            this.viewId = viewId;
            this.clazz = clazz;
            args = null;
        }
    }

    /**
     * Returning false blocks the switch and leaves currentIndex unchanged.
     */
    public interface TabInterceptor {
        boolean canSelectTab(int viewId);
    }
}
