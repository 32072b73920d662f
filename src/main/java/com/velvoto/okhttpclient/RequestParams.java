/*
 * Collects string fields, files and headers in insertion order. HttpClient turns them into a query
 * string, a form body or a multipart body. Putting a key again replaces its value.
 */
package com.velvoto.okhttpclient;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Request parameters: query string for GET, form body for POST, multipart once a file is put.
 */
public class RequestParams {
    private final Map<String, String> params = new LinkedHashMap<>();
    /**
     * Any entry here switches toBody to multipart.
     */
    private final Map<String, File> files = new LinkedHashMap<>();
    private final Headers.Builder headers = new Headers.Builder();

    public void put(String key, String value) {
        params.put(key, value);
    }

    public void put(String key, int value) {
        params.put(key, String.valueOf(value));
    }

    public void put(String key, File file) {
        files.put(key, file);
    }

    /**
     * A request header, such as the token an upload host asks for.
     */
    public void putHeader(String name, String value) {
        // add keeps earlier values, so putting the same header name twice sends both.
        headers.add(name, value);
    }

    Headers headers() {
        return headers.build();
    }

    String appendTo(String url) {
        // The url's existing query parameters are kept. These are added after them and encoded by
        // HttpUrl.
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toString();
    }

    RequestBody toBody() {
        // With no files the body is a URL-encoded form; empty params then give an empty form.
        if (files.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                form.add(entry.getKey(), entry.getValue());
            }
            return form.build();
        }
        // Multipart order: string fields first, then each file under its key, with the file's own
        // name as filename and typed application/octet-stream.
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            multipart.addFormDataPart(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, File> entry : files.entrySet()) {
            File file = entry.getValue();
            multipart.addFormDataPart(entry.getKey(), file.getName(),
                    RequestBody.create(MediaType.parse("application/octet-stream"), file));
        }
        return multipart.build();
    }
}
