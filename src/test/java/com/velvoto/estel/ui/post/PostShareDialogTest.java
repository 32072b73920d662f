/*
 * Checks what the share dialog on a post screen hands to each sharing SDK. The SDK classes used
 * here keep lists of what they were sent (sentRequests, sharedParams), and these are cleared
 * before each test. share opens the dialog once the post is loaded and taps the targets in order.
 * assertThumbnails waits for the WeChat and Weibo requests, then checks the post link and each
 * thumbnail's centre colour against an expected colour. That colour comes either from the served
 * cover image or from the share_default drawable.
 */
package com.velvoto.estel.ui.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.helper.AppUtils;
import com.velvoto.estel.instances.AccountManager;
import com.velvoto.estel.ui.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/** Fresco decodes into pooled bitmaps (inBitmap), which only the native graphics mode honours. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostShareDialogTest extends Screens.Base {
    @Before
    public void constants() throws Exception {
        // This runs before every test, along with clearing the SDK records, so the counts waited
        // on below start from zero.
        Screens.fetchConstants();
        WXAPIFactory.sentRequests.clear();
        WeiboShareSDK.sentRequests.clear();
        Tencent.sharedParams.clear();
    }

    @After
    public void logout() {
        // Logging out after each test stops a login from one test from affecting the next.
        AccountManager.getInstance().logout();
    }

    /** WeChat, moments and Weibo get the post with a thumbnail of its served cover, QQ and Qzone its link; "more" lists the apps that take plain text and sends it to the one tapped. */
    @Test
    public void sharesPostToEachTargetAndMore() throws Exception {
        PostActivity activity = Screens.open(PostActivity.class, host -> PostActivity.startWithUuid(host, "p01"));
        // A mail activity is registered with an ACTION_SEND text/plain filter, so the "more" list
        // has exactly one entry to tap.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Send");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        // Implicit activity intents only match filters that include CATEGORY_DEFAULT, so without
        // it the mail activity would not be listed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, filter);
        Dialog dialog = share(activity, R.id.weixin, R.id.weixin_timeline, R.id.weibo, R.id.qq, R.id.qzone);
        // QQ and Qzone each record one parameter bundle. The second bundle must carry the post
        // link as targetUrl.
        Screens.waitFor(() -> Tencent.sharedParams.size() == 2);
        assertEquals("http://www.sharing.example/post/p01", Tencent.sharedParams.get(1).getString("targetUrl"));
        // The cover uuid is read straight from the API, with no ticket.
        String cover = Screens.call(null, "v1/post/p01", null).getJSONObject("post").getString("cover_uuid");
        // The cover is treated as one flat colour, so its top-left pixel serves as the colour
        // every thumbnail centre must match.
        try (InputStream in = new URL(AppUtils.buildImageUrl(cover, 8, "png")).openStream()) {
            assertThumbnails("p01", BitmapFactory.decodeStream(in).getPixel(0, 0));
        }

        dialog.findViewById(R.id.more).performClick();
        final RecyclerView apps = (RecyclerView) dialog.findViewById(R.id.recycler_view);
        // The wait lasts until the app list shows its single row.
        Screens.waitFor(() -> apps.getChildCount() == 1);
        apps.getChildAt(0).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(mail, sent.getComponent());
        // Only the end of the shared text is checked: a space followed by the post link.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(" http://www.sharing.example/post/p01"));
    }

    /** A cover that cannot be fetched as an image (the stand-in serves its uploaded bytes, no image): the thumbnail is share_default. */
    @Test
    public void coverThatCannotBeFetchedSharesDefaultThumbnail() throws Exception {
        String uuid = Screens.addPosts(Screens.login("13800000002", "bob12345"), "t01", 2, 1);
        PostActivity activity = Screens.open(PostActivity.class, host -> PostActivity.startWithUuid(host, uuid));
        share(activity, R.id.weixin, R.id.weixin_timeline, R.id.weibo);
        // When the cover cannot be fetched, the expected colour is the first pixel of
        // share_default decoded from the app's resources.
        assertThumbnails(uuid, BitmapFactory.decodeResource(App.getContext().getResources(), R.drawable.share_default).getPixel(0, 0));
    }

    /** Opens the share dialog once the post has loaded and taps the given targets. */
    private static Dialog share(PostActivity activity, int... targets) throws Exception {
        // Tapping share before the post has loaded would give the dialog nothing to share, so this
        // waits for the name view.
        Screens.waitFor(() -> ((TextView) activity.findViewById(R.id.name_view)).length() > 0);
        activity.findViewById(R.id.share).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int id : targets) {
            dialog.findViewById(id).performClick();
        }
        return dialog;
    }

    /** Waits for the WeChat chat and moments shares and the Weibo share of the post; each thumbnail has the given colour. */
    private static void assertThumbnails(String post, int colour) throws Exception {
        // Two WeChat requests (chat and moments) and one Weibo request are expected.
        Screens.waitFor(() -> WXAPIFactory.sentRequests.size() == 2 && WeiboShareSDK.sentRequests.size() == 1);
        String url = "http://www.sharing.example/post/" + post;
        // Collecting the scenes in a set lets the two WeChat requests arrive in either order,
        // while still requiring both session and timeline.
        Set<Integer> scenes = new HashSet<>();
        for (BaseReq req : WXAPIFactory.sentRequests) {
            SendMessageToWX.Req wx = (SendMessageToWX.Req) req;
            scenes.add(wx.scene);
            assertEquals(url, ((WXWebpageObject) wx.message.mediaObject).webpageUrl);
            assertColour(colour, wx.message.thumbData);
        }
        assertEquals(Set.of(SendMessageToWX.Req.WXSceneSession, SendMessageToWX.Req.WXSceneTimeline), scenes);
        WebpageObject weibo = (WebpageObject) ((SendMultiMessageToWeiboRequest) WeiboShareSDK.sentRequests.get(0)).multiMessage.mediaObject;
        assertEquals(url, weibo.actionUrl);
        assertColour(colour, weibo.thumbData);
    }

    /** The JPEG's middle pixel is the colour, give or take compression. */
    private static void assertColour(int colour, byte[] jpeg) {
        Bitmap thumb = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int pixel = thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2);
        // Shifts of 0, 8 and 16 pick the blue, green and red bytes of the ARGB int, and alpha is
        // skipped. Each channel may differ by up to 6: for example 0x80 against 0x85 passes, while
        // 0x80 against 0x87 fails.
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Integer.toHexString(pixel) + " is not " + Integer.toHexString(colour),
                    Math.abs((pixel >> shift & 0xff) - (colour >> shift & 0xff)) <= 6);
        }
    }
}
