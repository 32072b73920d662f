/*
 * Base share sheet: a full-screen dialog with fixed buttons for five share targets plus a More
 * button, and a three-column grid of apps that can handle a plain-text send. Subclasses fill
 * shareIntent's text when they show the dialog and implement one method per target plus
 * getShareUrl; onClick routes each button to them. onCreate registers the share helpers and starts
 * a background task that resolves the apps for shareIntent; its result fills the adapter on the
 * main thread.
 */
package com.velvoto.estel.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.helper.CollectionUtils;
import com.velvoto.estel.helper.QqShareHelper;
import com.velvoto.estel.helper.WeChatShareHelper;
import com.velvoto.estel.helper.WeiboShareHelper;
import com.velvoto.estel.service.ShareActionProvider;
import com.velvoto.estel.adapter.ShareAdapter;

import java.util.List;

public abstract class ShareDialog extends AppCompatDialog implements View.OnClickListener {
    /**
     * Starts as an ACTION_SEND text/plain intent with empty text; the same object is handed to the
     * adapter and the background query, and subclasses overwrite its EXTRA_TEXT on each show.
     */
    protected final Intent shareIntent;
    private ShareAdapter adapter;

    protected WeiboShareHelper weiboShareHelper;
    protected WeChatShareHelper weChatShareHelper;
    protected QqShareHelper qqShareHelper;
    /**
     * Created in onCreate; the background task reads it, so it must be assigned before that task
     * starts.
     */
    protected ShareActionProvider shareActionProvider;

    private View gridLayout;
    private RecyclerView recyclerView;

    protected Activity activity;

    public ShareDialog(Activity activity) {
        super(activity, R.style.Dialog_Transparent);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "");

        shareIntent = intent;
        this.weiboShareHelper = new WeiboShareHelper();
        this.weChatShareHelper = new WeChatShareHelper();
        this.qqShareHelper = new QqShareHelper();
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_share);
        getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        // Weibo registers against the activity, while WeChat and QQ use the application context.
        weiboShareHelper.register(activity);
        weChatShareHelper.register(getContext().getApplicationContext());
        qqShareHelper.initTencent(getContext().getApplicationContext());

        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.weixin).setOnClickListener(this);
        findViewById(R.id.weixin_timeline).setOnClickListener(this);
        findViewById(R.id.weibo).setOnClickListener(this);
        findViewById(R.id.qq).setOnClickListener(this);
        findViewById(R.id.qzone).setOnClickListener(this);
        findViewById(R.id.more).setOnClickListener(this);

        gridLayout = findViewById(R.id.grid_layout);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        // getAdapter() creates the adapter lazily, so this call and the task callback below share
        // one instance.
        recyclerView.setAdapter(getAdapter());

        Context context = getContext().getApplicationContext();
        shareActionProvider = new ShareActionProvider(context);

        new ShareIntentTask() {
            @Override
            protected void onPostExecute(Object o) {
                @SuppressWarnings("unchecked")
                List<ResolveInfo> data = (List<ResolveInfo>) o;
                // An empty or null result leaves the adapter as it was.
                if (!CollectionUtils.isEmpty(data)) {
                    ShareAdapter adapter = ShareDialog.this.getAdapter();
                    adapter.replaceAll(data);
                }
            }
        }.execute();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each show starts on the button grid with the app list hidden, undoing a previous More
        // tap.
        gridLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    final ShareAdapter getAdapter() {
        if (adapter == null) {
            adapter = new ShareAdapter(getContext(), shareIntent);
        }
        return adapter;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                dismiss();
                break;
            case R.id.weixin:
                shareWeixin();
                break;
            case R.id.weixin_timeline:
                shareWeixinTimeline();
                break;
            case R.id.weibo:
                shareWeibo();
                break;
            case R.id.qq:
                shareQq();
                break;
            case R.id.qzone:
                shareQzone();
                break;
            case R.id.more:
                // More swaps the button grid for the resolved-app list; in this class only cancel
                // dismisses the dialog.
                gridLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                break;
        }
    }

    protected abstract void shareWeixin();

    protected abstract void shareWeixinTimeline();

    protected abstract void shareWeibo();

    protected abstract void shareQq();

    protected abstract void shareQzone();

    /**
     * Decodes the bundled share_default drawable on each call.
     */
    protected static Bitmap getDefaultBitmap() {
        return BitmapFactory.decodeResource(App.getContext().getResources(), R.drawable.share_default);
    }

    protected abstract String getShareUrl();

    /**
     * Raw AsyncTask: doInBackground runs off the main thread and returns the activity list as an
     * Object, which the anonymous subclass in onCreate casts back.
     */
    private class ShareIntentTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            shareActionProvider.setShareIntent(shareIntent);
            return shareActionProvider.getIntentActivities();
        }
    }
}
