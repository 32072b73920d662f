/*
 * Keeps OkHttp cookies in a map mirrored to SharedPreferences. The constructor reloads them, add
 * writes both copies, and loadForRequest filters the map. There is one instance per process, and
 * its methods are synchronized.
 */
package com.velvoto.okhttpclient;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Cookie jar kept in SharedPreferences, session cookies included, so a login survives restarts.
 */
public class CookieStore implements CookieJar {
    private static CookieStore instance;
    private final SharedPreferences prefs;
    /**
     * Uses the same keys as add. Insertion order is kept, and replacing a key keeps its old place.
     */
    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    private CookieStore(Context context) {
        prefs = context.getSharedPreferences("okhttp_cookies", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Limit 2 splits at the first newline only: the URL comes before it and the cookie
            // text after it.
            String[] parts = ((String) entry.getValue()).split("\n", 2);
            Cookie cookie = Cookie.parse(HttpUrl.get(parts[0]), parts[1]);
            if (cookie != null) {
                cookies.put(entry.getKey(), cookie);
            }
        }
    }

    public static synchronized CookieStore getInstance(Context context) {
        if (instance == null) {
            instance = new CookieStore(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void add(Cookie cookie) {
        // Name, domain and path identify a cookie. A cookie named sid with domain d and path /
        // gets key sid@d/, and a later cookie with the same three values replaces it.
        String key = cookie.name() + "@" + cookie.domain() + cookie.path();
        // An expiry in the past, as servers send to delete a cookie, removes it from both copies.
        if (cookie.expiresAt() < System.currentTimeMillis()) {
            cookies.remove(key);
            prefs.edit().remove(key).apply();
        } else {
            cookies.put(key, cookie);
            // The URL line gives Cookie.parse a host to check the domain against when the
            // constructor reads the value back. apply writes in the background.
            prefs.edit().putString(key, "http://" + cookie.domain() + "/\n" + cookie).apply();
        }
    }

    public synchronized void removeAll() {
        cookies.clear();
        prefs.edit().clear().apply();
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> list) {
        for (Cookie cookie : list) {
            add(cookie);
        }
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        for (Cookie cookie : cookies.values()) {
            // Expired cookies are skipped here but stay stored until they are replaced or
            // removeAll runs.
            if (cookie.expiresAt() >= System.currentTimeMillis() && cookie.matches(url)) {
                result.add(cookie);
            }
        }
        return result;
    }
}
