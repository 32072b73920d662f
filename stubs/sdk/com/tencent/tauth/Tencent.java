// Stand-in for the QQ SDK's Tencent (not served by any registry): plays an installed QQ whose user
// agrees to every request, answering on the main thread. A sign-in answers with an openid and
// access token made from the app id and scope; a share succeeds and its parameters are kept in
// sharedParams.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Tencent {
    public static final List<Bundle> sharedParams = new ArrayList<Bundle>();

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /**
     * The activity goes unused and no QQ screen opens; the listener only ever gets onComplete,
     * never the onError or onCancel the SDK's login can give.
     */
    public void login(Activity activity, String scope, IUiListener listener) {
        String openId = UUID.nameUUIDFromBytes((appId + ":" + scope).getBytes()).toString()
                .replace("-", "").toUpperCase();
        try {
            answer(listener, new JSONObject().put("ret", 0).put("openid", openId)
                    .put("access_token", appId + "." + openId).put("expires_in", 7776000));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(params, listener);
    }

    /**
     * Handled exactly like shareToQQ, where the SDK posts to Qzone instead: the params are only
     * recorded.
     */
    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(params, listener);
    }

    /** The stand-in answers login without an activity result, so no result is its own. */
    public static boolean handleResultData(Intent data, IUiListener listener) {
        return false;
    }

    private static void share(Bundle params, IUiListener listener) {
        sharedParams.add(params);
        try {
            answer(listener, new JSONObject().put("ret", 0));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(final IUiListener listener, final JSONObject response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
    }
}
