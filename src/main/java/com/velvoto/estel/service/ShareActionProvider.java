/*
 * Builds a share submenu for a menu item from the activities that can handle a share Intent.
 * setShareIntent queries the package manager, moves pinned activities to the front and drops
 * hidden ones. onPrepareSubMenu shows the first listLength entries plus a "See all…" submenu
 * listing every entry. A click uses the item id as an index into the same list and launches that
 * activity with a copy of the share intent. setShareIntent must run before the menu is shown, and
 * the list must stay unchanged between preparing the menu and a click, because item ids are list
 * positions.
 */
package com.velvoto.estel.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ActionProvider;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class ShareActionProvider
        extends ActionProvider implements MenuItem.OnMenuItemClickListener {
    /**
     * Guards the resolved list while setShareIntent rebuilds it; the readers do not take it.
     */
    private final Object lock = new Object();

    /**
     * Number of entries shown directly in the submenu; defaults to 4.
     */
    private int listLength = 4;

    private List<ResolveInfo> resolveInfos = new ArrayList<>();

    /**
     * Activity class names matched against ActivityInfo.name; pinned names are moved to the front
     * and hidden names are removed.
     */
    private List<String> pinnedActivityNames = new ArrayList<>();

    private List<String> hiddenActivityNames = new ArrayList<>();

    private PackageManager packageManager;

    private Context context;

    private Intent shareIntent;

    public ShareActionProvider(Context context) {
        super(context);
        this.context = context;
        packageManager = context.getPackageManager();
    }

    public final void setListLength(int length) {
        this.listLength = length;
    }

    public final void setShareIntent(Intent shareIntent) {
        this.shareIntent = shareIntent;

        // A null intent keeps the previous list, but pinning and hiding are still applied to it
        // again.
        if (this.shareIntent != null) {
            synchronized (lock) {
                resolveInfos.clear();
                List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(this.shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                if (resolveInfos != null) {
                    this.resolveInfos.clear();
                    this.resolveInfos.addAll(resolveInfos);
                }
            }
        }

        // Pinned entries are removed and collected in pin order, then reinserted at index 0; for
        // example, list [A,B,C] with pins [C,A] becomes [C,A,B].
        if (pinnedActivityNames.size() > 0) {
            List<ResolveInfo> pinnedResolveInfos = new ArrayList<>();
            for (String activityName : pinnedActivityNames) {
                synchronized (lock) {
                    int index = findActivityIndex(activityName);
                    if (index >= 0) {
                        ResolveInfo pinnedResolveInfo = resolveInfos.remove(index);
                        if (pinnedResolveInfo != null) {
                            pinnedResolveInfos.add(pinnedResolveInfo);
                        }
                    }
                }
            }
            if (pinnedResolveInfos.size() > 0) {
                synchronized (lock) {
                    resolveInfos.addAll(0, pinnedResolveInfos);
                }
            }
        }
        // Hiding runs after pinning, so a name that is both pinned and hidden ends up removed;
        // only the first match of each name is dropped.
        if (hiddenActivityNames.size() > 0) {
            for (String activityName : hiddenActivityNames) {
                synchronized (lock) {
                    int index = findActivityIndex(activityName);
                    if (index >= 0) {
                        resolveInfos.remove(index);
                    }
                }
            }
        }
    }

    /**
     * Returns the live list rather than a copy, so callers see later rebuilds.
     */
    public final List<ResolveInfo> getIntentActivities() {
        return resolveInfos;
    }

    /**
     * Linear search by activity class name only, ignoring the package; returns the first match or
     * -1.
     */
    private int findActivityIndex(String name) {
        int count = resolveInfos.size();
        for (int i = 0; i < count; ++i) {
            ResolveInfo activity = resolveInfos.get(i);
            ActivityInfo activityInfo = activity.activityInfo;
            if (activityInfo != null && name.equals(activityInfo.name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public final View onCreateActionView() {
        // With no action view, the menu shows the submenu declared by hasSubMenu.
        return null;
    }

    @Override
    public final boolean onPerformDefaultAction() {
        return super.onPerformDefaultAction();
    }

    @Override
    public final boolean hasSubMenu() {
        return true;
    }

    @Override
    public final void onPrepareSubMenu(SubMenu subMenu) {
        subMenu.clear();
        // Each item's id and order equal its list index, which onMenuItemClick uses to find the
        // ResolveInfo.
        for (int i = 0; i < Math.min(listLength, resolveInfos.size()); ++i) {
            ResolveInfo resolveInfo = resolveInfos.get(i);
            subMenu.add(0, i, i, resolveInfo.loadLabel(packageManager))
                    .setIcon(resolveInfo.loadIcon(packageManager))
                    .setOnMenuItemClickListener(this);
        }

        // The overflow submenu takes id listLength and repeats every entry, including those
        // already shown, again with ids equal to list indices.
        if (listLength < resolveInfos.size()) {
            SubMenu more = subMenu.addSubMenu(0, listLength, listLength, "See all\u2026");
            for (int i = 0; i < resolveInfos.size(); ++i) {
                ResolveInfo resolveInfo = resolveInfos.get(i);
                more.add(0, i, i, resolveInfo.loadLabel(packageManager))
                        .setIcon(resolveInfo.loadIcon(packageManager))
                        .setOnMenuItemClickListener(this);
            }
        }
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        final int itemId = item.getItemId();
        // The id is a list position, so it is valid only while resolveInfos has not changed since
        // the menu was prepared.
        ResolveInfo resolveInfo = resolveInfos.get(itemId);
        ComponentName componentName = resolveInfo.activityInfo != null ?
                new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name) : null;

        // Copying the share intent keeps the stored one unchanged; when there is no ActivityInfo
        // the component is null and the intent stays implicit.
        Intent intent = new Intent(shareIntent);
        intent.setComponent(componentName);

        context.startActivity(intent);
        return true;
    }
}
