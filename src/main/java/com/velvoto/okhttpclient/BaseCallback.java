/*
 * Base for the callbacks HttpClient takes. onStart and onFinish are empty hooks for subclasses,
 * and the shared handler lets them move work off OkHttp's thread.
 */
package com.velvoto.okhttpclient;

import android.os.Handler;
import android.os.Looper;

import okhttp3.Callback;

/**
 * OkHttp callback whose results are posted to the main thread through handler. HttpClient calls
 * onStart() before the request goes out.
 */
public abstract class BaseCallback implements Callback {
    /**
     * Bound to the main looper, so posts reach the main thread whichever thread created the
     * callback.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    public void onStart() {
    }

    public void onFinish() {
    }

    /**
     * Called on OkHttp's thread when the reply is in; runs onFinish() on the main thread.
     */
    protected void onFinishInBackground() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onFinish();
            }
        });
    }
}
