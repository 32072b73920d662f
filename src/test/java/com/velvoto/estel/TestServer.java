/*
 * Gives every test class one shared API server: the first start creates it, and later calls return
 * the same one. Every call still sets the estel.base_url system property to the server's address
 * and puts SoLoader in test mode again.
 */
package com.velvoto.estel;

import com.facebook.soloader.SoLoader;

import stubserver.ApiServer;

/**
 * Starts the API stand-in once per test run and points the app's base URL setting at it. Call it
 * from a @BeforeClass, before Robolectric creates the App. SoLoader's test mode lets Fresco start
 * without the native-library directory that Robolectric leaves null.
 */
public final class TestServer {
    private static ApiServer server;

    public static synchronized ApiServer start() {
        if (server == null) {
            server = ApiServer.start(0);
        }
        System.setProperty("estel.base_url", server.baseUrl());
        SoLoader.setInTestMode();
        return server;
    }
}
