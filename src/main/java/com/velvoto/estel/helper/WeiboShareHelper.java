/*
 * Sends shares to the Weibo app through its share API. register creates the API once per helper,
 * registers the app only when Weibo is installed, and stores the latest activity that every
 * sendRequest uses. shareToWeibo picks the message shape from the app's supported API level. At
 * 10351 or above it sends a multi-message with text, a webpage and an optional image; below that
 * it sends only an image. It returns false with a toast only when the API is missing, or the app
 * is absent or unsupported.
 */
package com.velvoto.estel.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;
import com.velvoto.estel.R;

import java.io.ByteArrayOutputStream;

/**
 * 微博分享帮助类
 */
public final class WeiboShareHelper {
    private IWeiboShareAPI shareApi;
    private Activity activity;

    public void register(Activity activity) {
        // The API is created only on the first call; later calls just swap the activity.
        if (shareApi == null) {
            shareApi = WeiboShareSDK.createWeiboAPI(activity, "YOUR_WEIBO_APP_KEY");
            if (shareApi.isWeiboAppInstalled()) {
                shareApi.registerApp();
            }
        }
        this.activity = activity;
    }

    public boolean shareToWeibo(String text, String title, String description, Bitmap thumbBitmap,
                                String actionUrl, boolean withBitmap, String transaction) {
        boolean success = true;

        // register must have run first, otherwise shareApi is null and the share is refused.
        if (shareApi == null || !shareApi.isWeiboAppInstalled() || !shareApi.isWeiboAppSupportAPI()) {
            ToastUtils.showToast(R.string.weibo_not_installed);
            success = false;
        } else {
            int supportVersion = shareApi.getWeiboAppSupportAPI();
            // Below this level only the image is shared, and text, title, description and
            // actionUrl are dropped.
            if (supportVersion >= 10351) {
                TextObject textObject = new TextObject();
                textObject.text = text;

                // 缩略图
                byte[] thumbData = toJpegBytes(AppUtils.scaleBitmap(thumbBitmap, 100));

                // 网址链接
                WebpageObject webPage = new WebpageObject();
                // Each share gets a fresh GUID as its webpage identifier.
                webPage.identify = Utility.generateGUID();
                webPage.title = title;
                webPage.description = description;
                webPage.actionUrl = actionUrl;
                webPage.thumbData = thumbData;
                webPage.defaultText = "";

                WeiboMultiMessage wm = new WeiboMultiMessage();
                wm.textObject = textObject;

                // withBitmap adds the full bitmap as a JPEG at quality 100 next to the link.
                if (withBitmap) {
                    ImageObject imageObject = new ImageObject();
                    imageObject.imageData = toJpegBytes(thumbBitmap);
                    imageObject.thumbData = thumbData;
                    wm.imageObject = imageObject;
                }

                wm.mediaObject = webPage;

                SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
                request.multiMessage = wm;
                // Without a transaction the current millis are used, so 12345 gives "12345".
                request.transaction = TextUtils.isEmpty(transaction) ? String.valueOf(System.currentTimeMillis())
                        : transaction;

                shareApi.sendRequest(activity, request);
            } else {
                ImageObject imageObject = new ImageObject();
                imageObject.imageData = toJpegBytes(thumbBitmap);

                WeiboMessage wm = new WeiboMessage();
                wm.mediaObject = imageObject;
                SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
                request.transaction = TextUtils.isEmpty(transaction) ? String.valueOf(System.currentTimeMillis())
                        : transaction;
                request.message = wm;
                shareApi.sendRequest(activity, request);
            }
        }

        // true means a request was sent, not that the user completed the share.
        return success;
    }

    private static byte[] toJpegBytes(Bitmap bitmap) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        byte[] bytes = os.toByteArray();

        try {
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }
}
