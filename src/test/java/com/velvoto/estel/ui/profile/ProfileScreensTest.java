package com.velvoto.estel.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velvoto.estel.R;
import com.velvoto.estel.TestServer;
import com.velvoto.estel.instances.AccountManager;
import com.velvoto.estel.model.UserTicket;
import com.velvoto.estel.receivers.MiPushReceiver;
import com.velvoto.estel.ui.FragmentContainerActivity;
import com.velvoto.estel.ui.NotifySettingFragment;
import com.velvoto.estel.ui.SchemeActivity;
import com.velvoto.estel.ui.home.HomeActivity;
import com.velvoto.estel.ui.home.NotifyFragment;
import com.velvoto.estel.ui.home.SelfFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import com.xiaomi.mipush.sdk.MiPushMessage;

import stubserver.ApiServer;

/**
 * Profiles, follows and notifications through the real screens against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {
    private static ApiServer server;

    @BeforeClass
    public static void startServer() {
        server = TestServer.start();
    }

    @Test
    public void selfTabListsMyPostsThenTopics() {
        login("13800000001", "alice123");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.me_button).performClick();
        idle();
        SelfFragment self = (SelfFragment) home.getSupportFragmentManager().findFragmentByTag(SelfFragment.class.getName());
        RecyclerView list = self.recyclerView;
        JSONObject profile = api("v1/profile/u-alice", null, null);
        int posts = profile.getJSONObject("post_uuids").getJSONArray("list").size();
        int topics = profile.getJSONObject("topic_uuids").getJSONArray("list").size();
        assertTrue(posts > 0 && topics > 0);
        // header, the grid of posts (type 1 blue or 2 red), footer
        await(() -> list.getAdapter().getItemCount() == posts + 2);
        assertTrue(list.getAdapter().getItemViewType(1) <= 2);

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.profile_topic_button).performClick();
        idle();
        assertEquals(topics + 2, list.getAdapter().getItemCount());
        assertEquals(3, list.getAdapter().getItemViewType(1));
    }

    @Test
    public void followAndUnfollowFromAnotherProfile() {
        String followed = uuid(fresh("followed"));
        String me = "v1/profile/" + uuid(login(fresh("follower"))), other = "v1/profile/" + followed;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ProfileFragment.startWithUuid(home, followed);
        RecyclerView list = open(home).findViewById(R.id.recycler_view);
        int fans = api(other, null, null).getIntValue("follower_count");
        int following = api(me, null, null).getIntValue("following_count");
        await(() -> list.findViewHolderForAdapterPosition(0) != null && count(list, R.id.fans_count) == fans);

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.follow_button).performClick();
        await(() -> count(list, R.id.fans_count) == fans + 1);
        assertEquals(fans + 1, api(other, null, null).getIntValue("follower_count"));
        assertEquals(following + 1, api(me, null, null).getIntValue("following_count"));

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.follow_button).performClick();
        await(() -> count(list, R.id.fans_count) == fans);
        assertEquals(fans, api(other, null, null).getIntValue("follower_count"));
        assertEquals(following, api(me, null, null).getIntValue("following_count"));
    }

    @Test
    public void followersListPages() {
        String star = uuid(fresh("star"));
        for (int i = 0; i < 11; i++) {
            api("v1/user/follow", "to_user_uuid=" + star, fresh("fan" + i).getString("ticket"));
        }
        login("13800000001", "alice123");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        FollowListFragment.start(home, star, 1);
        RecyclerView list = open(home).findViewById(R.id.recycler_view);
        // 10 users and the loading footer
        await(() -> list.getAdapter().getItemCount() == 11);

        list.scrollToPosition(10);
        idle();
        list.fling(0, 10000);
        list.stopScroll();
        await(() -> list.getAdapter().getItemCount() == 12);
    }

    @Test
    public void profileSettingsSaveOnlyChanges() {
        String me = uuid(login(fresh("renamed")));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ProfileSettingFragment.start(home);
        Activity settings = open(home);
        Toolbar toolbar = settings.findViewById(R.id.toolbar);

        toolbar.getMenu().performIdentifierAction(R.id.done, 0);
        idle();
        assertFalse(settings.isFinishing());

        ((EditText) settings.findViewById(R.id.name_view)).setText("Bobby");
        ((RadioGroup) settings.findViewById(R.id.radio_group)).check(R.id.female_radio_button);
        toolbar.getMenu().performIdentifierAction(R.id.done, 0);
        await(settings::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        JSONObject user = api("v1/profile/" + me, null, null).getJSONArray("users").getJSONObject(0);
        assertEquals("Bobby", user.getString("name"));
        assertEquals(2, user.getIntValue("gender"));
        assertEquals("Bobby", AccountManager.getInstance().getCurrentUser().getName());
    }

    @Test
    public void commentAndFollowShowAsNotificationsAndInBadge() {
        JSONObject me = fresh("notified");
        String other = fresh("notifier").getString("ticket");
        String post = "v1/post/" + api("v1/profile/u-carol", null, null).getJSONObject("post_uuids").getJSONArray("list").getString(0);
        String comment = api(post + "/comment/add", "text=Hi", me.getString("ticket")).getJSONObject("comment").getString("uuid");
        api(post + "/comment/add", "text=Nice&reply_comment_uuid=" + comment, other);
        api("v1/user/follow", "to_user_uuid=" + uuid(me), other);
        int unread = api("v1/notification/unread_count", null, login(me).getString("ticket")).getIntValue("count");
        assertEquals(2, unread);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView badge = home.findViewById(R.id.notification_count);
        await(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals(String.valueOf(unread), badge.getText().toString());

        home.findViewById(R.id.notification_button).performClick();
        idle();
        RecyclerView list = home.getSupportFragmentManager().findFragmentByTag(NotifyFragment.class.getName())
                .getView().findViewById(R.id.recycler_view);
        // a reply (type 7) has the comment row layout (1), a follow (type 6) is a text row (2)
        await(() -> indexOfType(list, 1) >= 0 && indexOfType(list, 2) >= 0);
        // the first page marks them read, and the badge is counted again
        await(() -> badge.getVisibility() == View.GONE);
    }

    @Test
    public void notificationSettingsRoundTrip() {
        String ticket = login(fresh("settings")).getString("ticket");
        api("v1/user/notification_setting", "pk=1&comment=1&newpost=1&like=1&follow=0", ticket);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        NotifySettingFragment.start(home);
        Activity screen = open(home);
        CompoundButton pk = screen.findViewById(R.id.notify_setting_post_pk);
        CompoundButton follow = screen.findViewById(R.id.notify_setting_follow);
        await(pk::isChecked);
        assertFalse(follow.isChecked());

        follow.performClick();
        await(() -> api("v1/user/notification_setting", null, ticket).getBooleanValue("follow"));
        assertTrue(api("v1/user/notification_setting", null, ticket).getBooleanValue("pk"));

        NotifySettingFragment.start(home);
        CompoundButton reopened = open(home).findViewById(R.id.notify_setting_follow);
        await(reopened::isChecked);
    }

    @Test
    public void pushClickOpensTabOrScheme() {
        login("13800000001", "alice123");
        Application app = RuntimeEnvironment.getApplication();
        MiPushMessage message = new MiPushMessage();
        message.setContent("{\"type\":\"notification_new\"}");
        new MiPushReceiver().onNotificationMessageClicked(app, message);
        idle();
        Intent tab = shadowOf(app).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, tab).setup().get();
        assertTrue(home.findViewById(R.id.notification_button).isSelected());

        message.setContent("{\"type\":\"action\",\"param\":{\"uri\":\"estel://user/u-bob\"}}");
        new MiPushReceiver().onNotificationMessageClicked(app, message);
        idle();
        Intent scheme = shadowOf(app).getNextStartedActivity();
        assertEquals(SchemeActivity.class.getName(), scheme.getComponent().getClassName());
        assertEquals("estel://user/u-bob", scheme.getDataString());
    }

    // ---- helpers ----

    static int indexOfType(RecyclerView list, int viewType) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == viewType) {
                return i;
            }
        }
        return -1;
    }

    /** Opens the FragmentContainerActivity that the screen just asked for. */
    static FragmentActivity open(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
    }

    static int count(RecyclerView list, int id) {
        TextView view = list.findViewHolderForAdapterPosition(0).itemView.findViewById(id);
        return Integer.parseInt(view.getText().toString().split("\n")[0]);
    }

    static JSONObject login(String mobile, String password) {
        return login(api("v1/user/login", "mobile=" + mobile + "&password=" + password, null));
    }

    static JSONObject login(JSONObject ticket) {
        AccountManager.getInstance().login(JSON.parseObject(ticket.toJSONString(), UserTicket.class));
        return ticket;
    }

    /** A new user of the stand-in (a WeChat sign-in with a code not used before). */
    static JSONObject fresh(String code) {
        return api("v1/user/login/weixin", "code=" + code, null);
    }

    static String uuid(JSONObject ticket) {
        return ticket.getJSONObject("user").getString("uuid");
    }

    /** A plain request to the stand-in, outside the app: POST when a body is given. */
    static JSONObject api(String path, String body, String ticket) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
            if (ticket != null) {
                c.setRequestProperty("Cookie", "token=" + ticket);
            }
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getInputStream()) {
                return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier done) {
        for (int i = 0; i < 250; i++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time");
    }
}
