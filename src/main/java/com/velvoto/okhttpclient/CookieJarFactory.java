/*
 * Hands out the app-wide CookieStore, so every client given this jar shares one persisted cookie
 * set.
 */
package com.velvoto.okhttpclient;

import android.content.Context;

import okhttp3.CookieJar;

public class CookieJarFactory {
    public static CookieJar create(Context context) {
        return CookieStore.getInstance(context);
    }
}
