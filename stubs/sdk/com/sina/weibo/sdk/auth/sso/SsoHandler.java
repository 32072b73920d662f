// Stand-in for the Weibo SDK's SsoHandler (not served by any registry): there is no Weibo app to
// ask, so authorize answers on the main thread as the SDK does after the user agreed, with a uid
// and token made from the caller's app key and scope.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.UUID;

public class SsoHandler {
    private final AuthInfo authInfo;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    public void authorize(final WeiboAuthListener listener) {
        String uid = String.valueOf(UUID.nameUUIDFromBytes((authInfo.getAppKey() + authInfo.getScope()).getBytes())
                .getMostSignificantBits() & Long.MAX_VALUE);
        final Bundle values = new Bundle();
        values.putString("uid", uid);
        values.putString("access_token", authInfo.getAppKey() + "." + uid);
        values.putString("expires_in", "86400");
        // The result is always onComplete, never onCancel or onWeiboException, while the SDK
        // reports those when the user refuses or sign-in fails.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(values);
            }
        });
    }

    /** The stand-in answers in authorize, so no activity result is its own. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
