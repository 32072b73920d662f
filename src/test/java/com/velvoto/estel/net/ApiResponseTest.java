/*
 * Drives real requests through HttpClient and ApiClient to TestServer and records what the
 * BeanCallback hooks receive. Each test posts with RequestParams, then polls Screens.waitFor until
 * its Recorder holds data or an error, because replies arrive later on OkHttp threads while
 * waitFor idles the main looper between checks. Login is exercised end to end: the ticket from one
 * reply goes into AccountManager and must authenticate the next call on its own. Error tests
 * compare ApiError messages with the app's string resources, and the last test reads HttpClient's
 * private static client by reflection to inspect its connection pool.
 */
package com.velvoto.estel.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.TestServer;
import com.velvoto.estel.api.ApiClient;
import com.velvoto.estel.api.ApiUrls;
import com.velvoto.estel.instances.AccountManager;
import com.velvoto.estel.model.UnreadCount;
import com.velvoto.estel.model.User;
import com.velvoto.estel.model.UserTicket;
import com.velvoto.estel.net.callback.BeanCallback;
import com.velvoto.estel.net.callback.StatusCallback;
import com.velvoto.estel.ui.Screens;
import com.velvoto.okhttpclient.CookieStore;
import com.velvoto.okhttpclient.HttpClient;
import com.velvoto.okhttpclient.RequestParams;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import okhttp3.OkHttpClient;

/**
 * The HTTP layer against the stand-in server: how replies reach the screens' callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiResponseTest {
    /**
     * Runs once before any test in this class, so every request here has a server to reach.
     */
    @BeforeClass
    public static void startServer() {
        TestServer.start();
    }

    @Test
    public void loginCookieReachesServer() throws Exception {
        RequestParams params = new RequestParams();
        params.put("mobile", "13800000001");
        params.put("password", "alice123");
        // The Recorder parses the reply as UserTicket, the type getBeanClass hands back to
        // BeanCallback.
        Recorder<UserTicket> login = new Recorder<>(UserTicket.class);
        HttpClient.post(ApiUrls.getUrl("v1/user/login"), params, login);
        // Checked right after post returns, so onStart must run on the calling thread before the
        // reply comes back.
        assertTrue(login.started);
        Screens.waitFor(() -> login.data != null);
        assertEquals("u-alice", login.data.getUser().getUuid());

        // Drop the server's own Set-Cookie: the token must come from AccountManager's cookie.
        CookieStore.getInstance(App.getContext()).removeAll();
        // From here the app's token must come from this ticket alone, because the cookie the login
        // reply set was removed above.
        AccountManager.getInstance().login(login.data);
        Recorder<UnreadCount> unread = new Recorder<>(UnreadCount.class);
        ApiClient.getUnreadCount(unread);
        // Waits for either outcome, so a rejected request fails with the server's message instead
        // of timing out.
        Screens.waitFor(() -> unread.data != null || unread.error != null);
        if (unread.error != null) {
            fail(unread.error.getMsg());
        }
        // A rejected token would log the user out, as codeOneLogsOut shows, so still being logged
        // in confirms the cookie was accepted.
        assertTrue(AccountManager.getInstance().isLoggedIn());
    }

    @Test
    public void errorRepliesGiveMessages() throws Exception {
        RequestParams params = new RequestParams();
        params.put("mobile", "13800000001");
        params.put("password", "wrong");
        // The server's own message for a bad password is passed through unchanged as the ApiError
        // message.
        assertEquals("Wrong mobile number or password", errorOf(ApiUrls.getUrl("v1/user/login"), params).getMsg());

        // An unknown path gives a 404, so the message is the failure-parse string formatted with
        // that code and the code is kept on the error.
        ApiError<String> notFound = errorOf(ApiUrls.getUrl("nothing"), new RequestParams());
        assertEquals(App.getContext().getString(R.string.api_response_failure_parse_error, 404), notFound.getMsg());
        assertEquals(404, notFound.getCode());
        // An image path answers with success but its body is not an API reply, which selects the
        // success-parse message.
        assertEquals(App.getContext().getString(R.string.api_response_success_parse_error),
                errorOf(ApiUrls.getUrl("img/x@8w.png"), new RequestParams()).getMsg());
        // Nothing listens on port 1 of the loopback address, so there is no HTTP status at all and
        // the network-error message is used.
        assertEquals(App.getContext().getString(R.string.api_response_failure_network_error),
                errorOf("http://127.0.0.1:1/", new RequestParams()).getMsg());
    }

    @Test
    public void codeOneLogsOut() throws Exception {
        User user = new User();
        user.setUuid("u-alice");
        // A ticket the server never issued, set in AccountManager so the next request carries it.
        UserTicket stale = new UserTicket();
        stale.setTicket("stale-ticket");
        stale.setUser(user);
        AccountManager.getInstance().login(stale);
        assertTrue(AccountManager.getInstance().isLoggedIn());

        // The server rejects the unknown token; the test passes only once the callback path has
        // logged the user out.
        ApiClient.getUnreadCount(new Recorder<>(UnreadCount.class));
        Screens.waitFor(() -> !AccountManager.getInstance().isLoggedIn());
    }

    /** A status-only callback closes the reply, so its connection goes back to the pool. */
    @Test
    public void statusReplyFreesItsConnection() throws Exception {
        // Reads the private static field named "client", so renaming that field in HttpClient
        // breaks this test.
        OkHttpClient client = ReflectionHelpers.getStaticField(HttpClient.class, "client");
        // A one-element array lets the anonymous callback set a flag that the waitFor lambda can
        // read.
        boolean[] done = new boolean[1];
        // Empty params make the login fail; both onSuccess and onError count as done, since only
        // the connection matters.
        HttpClient.post(ApiUrls.getUrl("v1/user/login"), new RequestParams(), new StatusCallback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onError() {
                done[0] = true;
            }
        });
        Screens.waitFor(() -> done[0]);
        // Exactly one idle connection means the reply body was closed; an unclosed body would keep
        // the connection leased, not idle.
        assertEquals(1, client.connectionPool().idleConnectionCount());
    }

    /**
     * Posts, waits for either outcome, asserts that no data arrived and returns the error for the
     * caller to inspect.
     */
    private static ApiError<String> errorOf(String url, RequestParams params) throws Exception {
        Recorder<String> recorder = new Recorder<>(String.class);
        HttpClient.post(url, params, recorder);
        Screens.waitFor(() -> recorder.error != null || recorder.data != null);
        assertFalse(recorder.data != null);
        return recorder.error;
    }

    /**
     * Stores whatever the callback hooks deliver in plain fields, which the test thread then reads
     * inside waitFor.
     */
    private static class Recorder<T> extends BeanCallback<T> {
        private final Class<T> type;
        boolean started;
        T data;
        ApiError<T> error;

        Recorder(Class<T> type) {
            this.type = type;
        }

        @Override
        public Class<T> getBeanClass() {
            return type;
        }

        @Override
        public void onStart() {
            started = true;
        }

        /**
         * The clear flag is ignored; only the latest delivered bean is kept.
         */
        @Override
        public void deliverData(T data, boolean clear) {
            this.data = data;
        }

        @Override
        public void deliverResult(ApiError<T> error) {
            this.error = error;
        }
    }
}
