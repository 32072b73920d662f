/*
 * Reports only whether an HTTP call succeeded. A transport failure or a non-2xx status ends in
 * onError, and a 2xx status ends in onSuccess. Each path calls onFinish first and then the outcome
 * method, posted to handler when one is set and otherwise run on the calling thread.
 */
package com.velvoto.estel.net.callback;

import com.velvoto.okhttpclient.BaseCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * response status only call back.
 */
public abstract class StatusCallback extends BaseCallback {
    public abstract void onSuccess();

    public abstract void onError();

    @Override
    public void onFailure(Call call, IOException e) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                onFinish();
                onError();
            }
        };

        if (handler != null) {
            handler.post(r);
        } else {
            r.run();
        }
    }

    @Override
    public void onResponse(Call call, final Response response) throws IOException {
        // Closing first still works, because isSuccessful reads only the status code held on the
        // Response object.
        response.close();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                onFinish();
                // Only the HTTP status decides the outcome. The body is closed unread.
                if (response.isSuccessful()) {
                    onSuccess();
                } else {
                    onError();
                }
            }
        };

        if (handler != null) {
            handler.post(r);
        } else {
            r.run();
        }
    }
}
