package com.velvoto.estel.net;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velvoto.estel.TestServer;
import com.velvoto.estel.net.callback.UrlCallback;
import com.velvoto.okhttpclient.HttpClient;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiServer;

/**
 * The video URL of a post is resolved through the server's redirect before playback.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private static ApiServer server;

    @BeforeClass
    public static void startServer() {
        server = TestServer.start();
    }

    @Test
    public void resolveUrlFollowsRedirect() throws InterruptedException {
        final String[] resolved = new String[1];
        HttpClient.resolveUrl(server.baseUrl() + "video/p01", new UrlCallback() {
            @Override
            public void onSuccessUrl(String url) {
                resolved[0] = url;
            }

            @Override
            public void onFailureUrl(String url) {
                resolved[0] = "failed " + url;
            }
        });
        for (int i = 0; i < 500 && resolved[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (resolved[0] == null) {
            fail("no reply in time");
        }
        assertTrue(resolved[0], resolved[0].startsWith(server.baseUrl() + "files/"));
    }
}
