/*
 * Wraps one static OkHttpClient, set by init, with GET, POST and HEAD helpers. Each helper builds
 * a Request from RequestParams and hands it to enqueue. Every request is asynchronous, and the
 * BaseCallback receives OkHttp's reply.
 */
package com.velvoto.okhttpclient;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Static entry to the shared OkHttpClient. Each call runs the callback's onStart() on the calling
 * thread, then enqueues the request; a null callback drops the reply.
 */
public class HttpClient {
    /**
     * Must be set through init before the first request, since every helper ends in
     * client.newCall.
     */
    private static OkHttpClient client;

    public static void init(OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static void get(String url, BaseCallback callback) {
        get(url, null, callback);
    }

    public static void get(String url, RequestParams params, BaseCallback callback) {
        // Without params the URL is used as given. With params, each field becomes a query
        // parameter, so a type of video is appended as ?type=video.
        String fullUrl = params == null ? url : params.appendTo(url);
        enqueue(new Request.Builder().url(fullUrl).build(), callback);
    }

    public static void post(String url, BaseCallback callback) {
        post(url, new RequestParams(), callback);
    }

    public static void post(String url, RequestParams params, BaseCallback callback) {
        // params must not be null here, because both its headers and its body are read. Files in
        // it make the body multipart.
        enqueue(new Request.Builder().url(url).headers(params.headers()).post(params.toBody()).build(), callback);
    }

    /**
     * Without params a read (GET), with params a write (POST).
     */
    public static void request(String url, BaseCallback callback) {
        get(url, callback);
    }

    public static void request(String url, RequestParams params, BaseCallback callback) {
        // A null params means a GET with no query; any params object, even an empty one, means a
        // POST.
        if (params == null) {
            get(url, callback);
        } else {
            post(url, params, callback);
        }
    }

    /**
     * HEAD request; OkHttp follows the redirects, and the callback reads the final request URL.
     */
    public static void resolveUrl(String url, BaseCallback callback) {
        enqueue(new Request.Builder().url(url).head().build(), callback);
    }

    private static void enqueue(Request request, BaseCallback callback) {
        Callback okCallback = callback;
        if (callback != null) {
            callback.onStart();
        } else {
            // With no callback, this one closes each response so its connection is released, and
            // it ignores failures.
            okCallback = new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) {
                    response.close();
                }
            };
        }
        client.newCall(request).enqueue(okCallback);
    }

    public static class UserAgentInterceptor implements Interceptor {
        private final String userAgent;

        public UserAgentInterceptor(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            // header replaces any User-Agent already on the request rather than adding a second
            // one.
            return chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build());
        }
    }
}
