/*
 * Helpers shared by the screen tests. open starts a screen as the app would: a host activity runs
 * a start method, and the Intent Robolectric recorded is used to build the real activity, which
 * track adds to opened so closeAll can tear it down after each test through Base. waitFor
 * alternates main-looper idling with real sleeps, so work finished on background HTTP threads gets
 * posted and run. login, addPosts and call bypass the app and talk to TestServer over their own
 * OkHttpClient, while login also hands the ticket to AccountManager so the app's requests are
 * authenticated.
 */
package com.velvoto.estel.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velvoto.estel.TestServer;
import com.velvoto.estel.helper.ServiceConstants;
import com.velvoto.estel.instances.AccountManager;
import com.velvoto.estel.model.UserTicket;
import com.velvoto.estel.service.ConfigService;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Test support for the screen tests: starts a screen as the app does (from a host activity),
 * waits for the OkHttp threads, and talks to the stand-in server directly to log in or add posts.
 * The server is TestServer's, shared by all test classes: tests add their own posts and topics.
 */
public final class Screens {
    /**
     * A separate client with OkHttp's default, cookie-less setup, so call sets the token cookie by
     * hand and shares no state with the app's HttpClient.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();
    /**
     * Package-visible so SettingScreensTest can remove a controller it has already paused itself.
     */
    static final java.util.List<ActivityController<?>> opened = new java.util.ArrayList<>();

    /** Runs start on a host activity and builds the activity it started. */
    public static <T extends Activity> T open(Class<T> type, java.util.function.Consumer<Activity> start) {
        // setup takes the host through create, start and resume so the start method can call
        // startActivity on it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        start.accept(host);
        // Robolectric records the started Intent instead of launching it, so the target is built
        // here from that Intent.
        Intent intent = shadowOf(host).getNextStartedActivity();
        return track(Robolectric.buildActivity(type, intent).setup()).get();
    }

    /** Keeps controller for closeAll; returns it. */
    public static <T extends Activity> ActivityController<T> track(ActivityController<T> controller) {
        opened.add(controller);
        return controller;
    }

    /** Pauses and destroys the opened screens, so they leave the shared bus (call from @After). */
    public static void closeAll() {
        for (ActivityController<?> controller : opened) {
            // Pause, stop and destroy follow the lifecycle order; a controller already paused
            // elsewhere must be removed from opened first, as openFrom does.
            controller.pause().stop().destroy();
        }
        // Emptied so the next test starts with no tracked screens.
        opened.clear();
    }

    /** The screen tests' setup: the server before the App starts, the opened screens closed after each test. */
    public abstract static class Base {
        /**
         * A static BeforeClass in this superclass runs before any test of a subclass.
         */
        @BeforeClass
        public static void server() {
            TestServer.start();
        }

        @After
        public void close() {
            closeAll();
        }
    }

    /** Idles the main looper (and its frames) until condition holds; at least once, for up to about 30 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 750 rounds, each advancing the looper clock by 20 ms and then sleeping 20 ms of real
        // time.
        for (int i = 0; i < 750; i++) {
            // idleFor advances the shadow clock, so delayed posts and frame callbacks due in that
            // window also run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            // The real sleep gives OkHttp's threads time to finish and post their results back.
            Thread.sleep(20);
        }
        // One last check after the final round, so a timeout fails with a message rather than
        // returning silently.
        assertTrue("condition not met in time", condition.call());
    }

    /** Runs the constants fetch App.onCreate started (Robolectric only records it) until images come from the stand-in. */
    public static void fetchConstants() throws Exception {
        // Takes the first recorded service start, on the premise that it is the constants fetch
        // App.onCreate requested.
        Intent fetch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(ConfigService.class, fetch).create().startCommand(0, 1);
        String images = TestServer.start().baseUrl() + "img/";
        // Done once the first image pattern points at the server's img/ path, meaning the fetched
        // constants replaced the ones held before.
        waitFor(() -> ServiceConstants.getServiceConstant().getImage_url_pattern().get(0).startsWith(images));
    }

    /** Logs in on the server and in the app; returns the ticket. */
    public static String login(String mobile, String password) throws IOException {
        // A null ticket only means no cookie; the body is not null, so this is still a POST.
        JSONObject data = call(null, "v1/user/login", new FormBody.Builder().add("mobile", mobile).add("password", password).build());
        // Round-trips through a JSON string to turn the reply's data object into a UserTicket.
        AccountManager.getInstance().login(JSON.parseObject(data.toJSONString(), UserTicket.class));
        return data.getString("ticket");
    }

    /** Publishes count posts of one standpoint to a topic, as ticket's user; returns the last one's uuid. */
    public static String addPosts(String ticket, String topicUuid, int standpoint, int count) throws IOException {
        // One form is built for all count posts, so every post shares the same topic, standpoint
        // and upload keys.
        FormBody.Builder post = new FormBody.Builder().add("topic_uuid", topicUuid).add("standpoint", String.valueOf(standpoint));
        for (String type : new String[]{"video", "cover"}) {
            // The upload config returns the key, the upload url and the token header used just
            // below.
            JSONObject config = call(ticket, "v1/upload/config", new FormBody.Builder().add("type", type).build());
            String key = config.getJSONObject("post_fields").getString("key");
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("key", key)
                    .addFormDataPart("file", key, RequestBody.create(MediaType.parse("application/octet-stream"), new byte[]{1, 2, 3})).build();
            // The reply is closed without being read, which is enough to finish the upload and
            // release the connection.
            HTTP.newCall(new Request.Builder().url(config.getString("url")).post(body)
                    .header("X-Upload-Token", config.getJSONObject("headers").getString("X-Upload-Token")).build()).execute().close();
            // Adds the fields video_key and cover_key that v1/post/add reads.
            post.add(type + "_key", key);
        }
        FormBody form = post.build();
        String uuid = null;
        // With a count of 0 no post is made and null is returned.
        for (int i = 0; i < count; i++) {
            uuid = call(ticket, "v1/post/add", form).getJSONObject("post").getString("uuid");
        }
        return uuid;
    }

    /** Posts body (a GET when null) to the server as ticket's user; checks code 0 and returns the data. */
    public static JSONObject call(String ticket, String path, RequestBody body) throws IOException {
        // A null body gives a GET, since OkHttp refuses a POST without a body; any body gives a
        // POST.
        Request.Builder request = new Request.Builder().url(TestServer.start().baseUrl() + path).method(body == null ? "GET" : "POST", body);
        if (ticket != null) {
            // Set by hand because HTTP keeps no cookies between calls.
            request.header("Cookie", "token=" + ticket);
        }
        JSONObject reply = JSON.parseObject(HTTP.newCall(request.build()).execute().body().string());
        // The whole reply is the assertion message, so a non-zero code shows the server's reason.
        assertTrue(reply.toJSONString(), reply.getIntValue("code") == 0);
        return reply.getJSONObject("data");
    }
}
