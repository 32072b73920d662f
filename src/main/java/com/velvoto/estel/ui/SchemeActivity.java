/*
 * Acts as a pass-through: reads the intent's uri, starts the matching screen or the browser, and
 * finishes within the same onCreate, so it never shows content of its own.
 */
package com.velvoto.estel.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;

import com.velvoto.estel.ui.base.BaseActivity;
import com.velvoto.estel.ui.home.HomeActivity;
import com.velvoto.estel.ui.post.PostActivity;
import com.velvoto.estel.ui.profile.ProfileFragment;

/**
 * Opens an in-app uri (estel://post/&lt;uuid&gt;, estel://topic/&lt;uuid&gt;, estel://user/&lt;uuid&gt;) on its
 * screen, or an http(s) uri in the browser, then closes itself.
 */
public class SchemeActivity extends BaseActivity {

    public static void launchScheme(Activity activity, String uri) {
        activity.startActivity(new Intent(activity, SchemeActivity.class).setData(Uri.parse(uri)));
    }

    /**
     * From outside an activity (a push click): the home screen goes beneath the target.
     */
    public static void launchSchemeWithHome(Context context, String uri) {
        // Both intents start together as one stack, so going back from the target lands on
        // HomeActivity.
        TaskStackBuilder.create(context)
                .addNextIntent(new Intent(context, HomeActivity.class))
                .addNextIntent(new Intent(context, SchemeActivity.class).setData(Uri.parse(uri)))
                .startActivities();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        // A missing uri gives a null scheme, which matches neither branch, so the activity just
        // finishes.
        String scheme = uri == null ? null : uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } else if ("estel".equals(scheme) && uri.getHost() != null && uri.getLastPathSegment() != null) {
            String uuid = uri.getLastPathSegment();
            // An unknown host matches no case, so nothing opens.
            switch (uri.getHost()) {
                case "post":
                    PostActivity.startWithUuid(this, uuid);
                    break;
                case "topic":
                    TopicDetailFragment.startWithUuid(this, uuid);
                    break;
                case "user":
                    ProfileFragment.startWithUuid(this, uuid);
                    break;
            }
        }
        // Reached on every path, so the activity leaves the stack whether or not a screen opened.
        finish();
    }
}
