/*
 * Lists the activities that can handle a share intent, each row showing the app's icon and label
 * loaded through the PackageManager. Tapping a row copies the intent, points the copy at that
 * activity's component and starts it from the stored context. The ResolveInfo entries come from
 * BaseListAdapter's list, which callers fill.
 */
package com.velvoto.estel.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvoto.estel.R;
import com.velvoto.estel.viewholder.ShareItemHolder;

public final class ShareAdapter extends BaseListAdapter<ResolveInfo, RecyclerView.ViewHolder> {
    private final PackageManager packageManager;
    final Context context;
    final Intent intent;

    public ShareAdapter(Context context, Intent intent) {
        this.context = context;
        this.packageManager = context.getPackageManager();
        this.intent = intent;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share, parent, false);
        return new ShareItemHolder(cell);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ShareItemHolder itemHolder = (ShareItemHolder) holder;
        final ResolveInfo info = list.get(position);
        // Icon and label are loaded through the PackageManager taken from the constructor's
        // context.
        itemHolder.iconView.setImageDrawable(info.loadIcon(packageManager));
        itemHolder.nameView.setText(info.loadLabel(packageManager));
        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A ResolveInfo without activityInfo, such as one describing a service, does
                // nothing when tapped.
                if (info.activityInfo != null) {
                    ComponentName cn = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                    // Copying leaves the shared intent unchanged, so setting a component for one
                    // tap does not affect later taps.
                    Intent sent = new Intent(intent);
                    sent.setComponent(cn);
                    context.startActivity(sent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
