/*
 * Registers with the WeChat SDK and sends webpage shares to a chat or to moments. register sets
 * appInstalled, and shareWebpage checks that flag first, showing the not-installed toast and
 * returning false until register has succeeded.
 */
package com.velvoto.estel.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.velvoto.estel.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * 微信分享助手
 */
public final class WeChatShareHelper {
    public IWXAPI api;
    public boolean appInstalled;

    private boolean registered;

    public boolean register(Context context) {
        boolean register = true;
        // Creates the API again whenever api is null or either flag is false; once all three are
        // set, later calls return true without touching the SDK. If WeChat is missing, api is
        // still replaced but both flags keep their old values.
        if (api == null || !appInstalled || !registered) {
            api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
            if (api.isWXAppInstalled()) {
                appInstalled = true;
                registered = true;
                api.registerApp("YOUR_WECHAT_APP_ID");
            } else {
                register = false;
            }
        }
        return register;
    }

    public void shareWebpage(Bitmap bitmap, String url, String title, String desc, boolean moments) {
        // Passes a null transaction, so a generated one is used.
        shareWebpage(bitmap, url, title, desc, moments, null);
    }

    /**
     * 分享网页
     *
     * @param bitmap 默认图
     * @param url    分享网址
     * @param title  标题
     * @param desc   文字分享
     * @param moments 是否朋友圈
     * @return true 已发送分享请求，false 未安装微信或未初始化
     */
    public boolean shareWebpage(Bitmap bitmap, String url, String title, String desc,
                                boolean moments, String transaction) {
        boolean sent = false;
        if (!appInstalled) {
            ToastUtils.showToast(R.string.weixin_not_installed);
        } else if (api != null) {
            WXMediaMessage msg = new WXMediaMessage();
            WXWebpageObject webpageObject = new WXWebpageObject();
            webpageObject.webpageUrl = url;
            msg.mediaObject = webpageObject;
            if (!TextUtils.isEmpty(title)) {
                msg.title = title;
            }
            if (!TextUtils.isEmpty(desc)) {
                msg.description = desc;
            }
            SendMessageToWX.Req request = new SendMessageToWX.Req();
            // Without a transaction one is built from the current millis, so 12345 gives
            // webpage12345.
            request.transaction = TextUtils.isEmpty(transaction) ? "webpage" + System.currentTimeMillis()
                    : transaction;
            // The thumbnail is JPEG at quality 80; a null bitmap sends none.
            msg.thumbData = bitmap == null ? null : compressToBytes(bitmap, Bitmap.CompressFormat.JPEG);
            request.message = msg;
            // moments selects the timeline scene, otherwise the chat session scene.
            request.scene = moments ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            api.sendReq(request);
            // sent only means the request went to the SDK, not that the share finished.
            sent = true;
        }
        return sent;
    }

    private static byte[] compressToBytes(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        bitmap.compress(format, 80, os);
        byte[] bytes = os.toByteArray();

        try {
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }
}
