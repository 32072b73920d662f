/*
 * Joins getBaseUrl and a relative path by plain concatenation, so the base must end with a slash
 * and paths must not start with one; buildUrl is identical to getUrl.
 */
package com.velvoto.estel.api;

/**
 * Every API URL is the base URL plus a relative path. The base URL comes from the system property
 * "estel.base_url".
 */
public class ApiUrls {
    public static String getBaseUrl() {
        return System.getProperty("estel.base_url", "http://service.example/");
    }

    public static String getUrl(String path) {
        return getBaseUrl() + path;
    }

    public static String buildUrl(String path) {
        return getUrl(path);
    }
}
