// Stand-in for the Weibo SDK's AuthInfo (not served by any registry): the app key and scope of a sign-in.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
    private final String appKey;
    private final String scope;

    /**
     * Drops the redirect URL, which the SDK's AuthInfo keeps.
     */
    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        this.appKey = appKey;
        this.scope = scope;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getScope() {
        return scope;
    }
}
