/*
 * Wraps a Tencent instance to send link shares to QQ and to QQ Zone. initTencent has to run first;
 * until it has, or if createInstance gave null, both share methods show the not-installed toast
 * and return false without calling the SDK. The short overloads pass a null listener, which the
 * long forms replace with an empty IUiListener so the SDK is never handed null. The two long forms
 * build nearly the same bundle and differ mainly in how the image is packed.
 */
package com.velvoto.estel.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.velvoto.estel.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

/**
 * QQ 分享助手
 */
public final class QqShareHelper {
    private Tencent
            tencent;

    /**
     * 初始化 Tencent
     */
    public void initTencent(Context context) {
        String appId = "YOUR_QQ_APP_ID";

        // The instance backs getTencent and both share paths; calling again replaces it.
        tencent = Tencent.createInstance(appId, context);

    }

    /**
     * 返回 Tencent
     *
     * @return Tencent
     */
    public Tencent getTencent() {
        return tencent;
    }

    /**
     * 分享到 QQ
     *
     * @param title         标题
     * @param targetUrl     链接地址
     * @param summary       描述
     * @param logoImagePath 图片 PATH
     * @return true 跳转成功，false 未安装 QQ 客户端
     */
    public boolean shareToQq(Activity activity, String title, String targetUrl, String summary, String logoImagePath) {
        return shareToQq(activity, title, targetUrl, summary, logoImagePath, null);
    }

    /**
     * 分享到 QQ
     *
     * @param title         标题
     * @param targetUrl     链接地址
     * @param summary       描述
     * @param logoImagePath 图片 PATH
     * @param listener      回调，用的时候最好传有效值
     * @return true 跳转成功，false 未安装 QQ 客户端
     */
    public boolean shareToQq(Activity activity, String title, String targetUrl, String summary,
                             String logoImagePath, IUiListener listener) {
        boolean success = true;

        // The return value only tells whether a Tencent instance exists; the outcome of the share
        // itself arrives later through the listener.
        if (tencent == null) {
            ToastUtils.showToast(R.string.qq_not_installed);
            success = false;
        } else {
            Bundle params = new Bundle();
            params.putInt("req_type", 1);
            params.putString("title", title);
            params.putString("targetUrl", targetUrl);
            params.putString("summary", summary);
            // Here the image path goes in as a single string under imageUrl, even when it is null.
            params.putString("imageUrl", logoImagePath);

            if (listener == null) {
                listener = new IUiListener() {
                    @Override
                    public void onComplete(Object o) {

                    }

                    @Override
                    public void onError(UiError uiError) {

                    }

                    @Override
                    public void onCancel() {

                    }
                };
            }

            // Hands the bundle and listener to the SDK with the calling activity.
            tencent.shareToQQ(activity, params, listener);
        }
        return success;
    }

    /**
     * 分享到 QQ Space
     *
     * @param title         标题
     * @param targetUrl     链接地址
     * @param summary       描述
     * @param logoImagePath 图片
     * @return true 跳转成功，false 未安装 QQ 客户端
     */
    public boolean shareToQzone(Activity activity, String title, String targetUrl, String summary, String logoImagePath) {
        return shareToQzone(activity, title, targetUrl, summary, logoImagePath, null);
    }

    /**
     * Same flow as shareToQq, apart from the image packing and the final shareToQzone call.
     */
    public boolean shareToQzone(Activity activity, String title, String targetUrl, String summary,
                                String logoImagePath, IUiListener listener) {
        boolean success = true;

        if (tencent == null) {
            ToastUtils.showToast(R.string.qq_not_installed);
            success = false;
        } else {
            Bundle params = new Bundle();
            params.putInt("req_type", 1);
            params.putString("title", title);
            params.putString("targetUrl", targetUrl);
            params.putString("summary", summary);
            // For QQ Zone, imageUrl is a one-element string list rather than a plain string; a
            // null path leaves the key out entirely.
            if (logoImagePath != null) {
                ArrayList<String> imageUrls = new ArrayList<String>();
                imageUrls.add(logoImagePath);
                params.putStringArrayList("imageUrl", imageUrls);
            }

            if (listener == null) {
                listener = new IUiListener() {
                    @Override
                    public void onComplete(Object o) {

                    }

                    @Override
                    public void onError(UiError uiError) {

                    }

                    @Override
                    public void onCancel() {

                    }
                };
            }

            tencent.shareToQzone(activity, params, listener);
        }
        return success;
    }
}
