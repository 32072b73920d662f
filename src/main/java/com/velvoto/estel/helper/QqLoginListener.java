/*
 * Receives the QQ SDK login result and hands it to a LoginCallback through LoginHandler.
 * onComplete reads openid and access_token from the JSON response and posts MSG_SUCCESS with both,
 * or MSG_ERROR with a localized parse-error text when either is missing or empty. onError posts
 * MSG_ERROR with the SDK's message, and cancellation posts nothing. The handler field must be set
 * before any callback arrives.
 */
package com.velvoto.estel.helper;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QQ 登录
 */
public final class QqLoginListener implements IUiListener {
    /**
     * 回调抽象
     */
    public interface LoginCallback {
        /**
         * 登录成功
         *
         * @param openId QQ 授权后得到的值
         * @param token  QQ 授权后得到的值
         */
        void onSuccess(String openId, String token);

        /**
         * 登录失败
         *
         * @param message 错误消息
         */
        void onFailure(String message);
    }

    public Tencent tencent;
    /**
     * Must be assigned before the SDK calls back; both onComplete and onError dereference it.
     */
    public LoginHandler handler;

    @Override
    public void onComplete(Object o) {
        JSONObject jo = (JSONObject) o;
        // If reading openid throws, access_token is never read; the value still null is then
        // caught by the empty check below and reported as a parse error.
        String openId = null, accessToken = null;
        try {
            openId = jo.getString("openid");
            accessToken = jo.getString("access_token");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(openId) || TextUtils.isEmpty(accessToken)) {
            handler.sendMessage(handler.obtainMessage(MSG_ERROR, App.getContext().getString(
                    R.string.api_response_success_parse_error)));
        } else {
            // Index 0 holds the openid and index 1 the token, the order LoginHandler reads them
            // in.
            handler.sendMessage(handler.obtainMessage(MSG_SUCCESS, new String[]{openId, accessToken}));
        }
    }

    @Override
    public void onError(UiError uiError) {
        handler.sendMessage(handler.obtainMessage(MSG_ERROR, uiError.errorMessage));
    }

    @Override
    public void onCancel() {

    }

    /**
     * What codes shared by the posting side above and the switch in LoginHandler.
     */
    private static final int MSG_SUCCESS = 0;
    private static final int MSG_ERROR = 1;

    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the
     * constructing thread and LoginCallback runs there; unknown what values are dropped.
     */
    public static final class LoginHandler extends Handler {
        private LoginCallback listener;

        public LoginHandler(LoginCallback listener) {
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUCCESS:
                    String[] authArgs = (String[]) msg.obj;
                    listener.onSuccess(authArgs[0], authArgs[1]);
                    break;
                case MSG_ERROR:
                    listener.onFailure((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }
}
