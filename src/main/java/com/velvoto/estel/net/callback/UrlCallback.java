/*
 * Reports the outcome of a call only by its request URL. A transport failure or a non-2xx status
 * calls onFailureUrl, and a 2xx status calls onSuccessUrl. The call is posted to handler when one
 * is set and otherwise runs on the calling thread.
 */
package com.velvoto.estel.net.callback;

import com.velvoto.okhttpclient.BaseCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * callback by url
 */
public abstract class UrlCallback extends BaseCallback {
    public abstract void onSuccessUrl(String url);

    public abstract void onFailureUrl(String url);

    @Override
    public void onFailure(Call call, IOException e) {
        final String url = call.request().url().toString();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                onFailureUrl(url);
            }
        };

        if (handler != null) {
            handler.post(r);
        } else {
            r.run();
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The body is never read, and the status code stays available after closing.
        response.close();
        if (response.isSuccessful()) {
            final String url = response.request().url().toString();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    onSuccessUrl(url);
                }
            };

            if (handler != null) {
                handler.post(r);
            } else {
                r.run();
            }
        } else {
            // A non-2xx reply reuses the failure path with a null exception, so onFailureUrl gets
            // the URL from the call's request.
            onFailure(call, null);
        }
    }
}
