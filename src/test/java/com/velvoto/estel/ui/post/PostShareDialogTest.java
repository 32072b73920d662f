package com.velvoto.estel.ui.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.velvoto.estel.R;
import com.velvoto.estel.ui.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PostShareDialogTest extends Screens.Base {
    /** Each target gets one share of the post's link; "more" lists the apps that take plain text and sends it to the one tapped. */
    @Test
    public void sharesPostToEachTargetAndMore() throws Exception {
        WXAPIFactory.sentRequests.clear();
        WeiboShareSDK.sentRequests.clear();
        Tencent.sharedParams.clear();
        final PostActivity activity = Screens.open(PostActivity.class, host -> PostActivity.startWithUuid(host, "p01"));
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Send");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, filter);
        Screens.waitFor(() -> ((TextView) activity.findViewById(R.id.name_view)).length() > 0);

        activity.findViewById(R.id.share).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int id : new int[]{R.id.weixin, R.id.weixin_timeline, R.id.weibo, R.id.qq, R.id.qzone}) {
            dialog.findViewById(id).performClick();
        }
        Screens.waitFor(() -> WXAPIFactory.sentRequests.size() == 2 && WeiboShareSDK.sentRequests.size() == 1 && Tencent.sharedParams.size() == 2);
        assertEquals("http://www.sharing.example/post/p01", Tencent.sharedParams.get(1).getString("targetUrl"));

        dialog.findViewById(R.id.more).performClick();
        final RecyclerView apps = (RecyclerView) dialog.findViewById(R.id.recycler_view);
        Screens.waitFor(() -> apps.getChildCount() == 1);
        apps.getChildAt(0).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(mail, sent.getComponent());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(" http://www.sharing.example/post/p01"));
    }
}
