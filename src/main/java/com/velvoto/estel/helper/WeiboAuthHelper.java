/*
 * Holds a Weibo SSO handler and an AuthCallback. WeiboAuthListenerImpl is an inner class tied to
 * the helper instance: it turns a completed auth bundle into an Oauth2AccessToken and passes it on
 * when a callback is set. Errors and cancellation are ignored.
 */
package com.velvoto.estel.helper;

import android.os.Bundle;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

/**
 * 微博授权帮助类
 */
public final class WeiboAuthHelper {
    public interface AuthCallback {
        void onAuthorized(Oauth2AccessToken token);
    }

    public AuthCallback callback;
    public SsoHandler ssoHandler;

    public final class WeiboAuthListenerImpl implements WeiboAuthListener {
        @Override
        public void onComplete(Bundle bundle) {
            if (callback != null) {
                callback.onAuthorized(Oauth2AccessToken.parseAccessToken(bundle));
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
        }

        @Override
        public void onCancel() {
        }
    }
}
