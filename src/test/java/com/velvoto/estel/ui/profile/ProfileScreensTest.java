/*
 * Exercises the profile, follow-list, profile-settings and notification screens, opened from a
 * real HomeActivity. Server data is read back through Screens.call to check what the screens show
 * and what they saved. Most tests create new users with fresh, so counts and settings start from a
 * known state. login puts a ticket into AccountManager so the screens act as that user. Screens
 * shown in FragmentContainerActivity are started by intent, and open builds the next started
 * activity from that intent. idle runs queued main-looper work so fragment switches take effect
 * before the next step.
 */
package com.velvoto.estel.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import com.velvoto.estel.instances.AccountManager;
import com.velvoto.estel.model.UserTicket;
import com.velvoto.estel.receivers.MiPushReceiver;
import com.velvoto.estel.ui.FragmentContainerActivity;
import com.velvoto.estel.ui.NotifySettingFragment;
import com.velvoto.estel.ui.SchemeActivity;
import com.velvoto.estel.ui.Screens;
import com.velvoto.estel.ui.home.HomeActivity;
import com.velvoto.estel.ui.home.NotifyFragment;
import com.velvoto.estel.ui.home.SelfFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.xiaomi.mipush.sdk.MiPushMessage;

/**
 * Profiles, follows and notifications through the real screens against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest extends Screens.Base {
    @Test
    public void selfTabListsMyPostsThenTopics() throws Exception {
        Screens.login("13800000001", "alice123");
        // setup takes the activity through create, start and resume before any views are clicked.
        HomeActivity home = Screens.track(Robolectric.buildActivity(HomeActivity.class).setup()).get();
        home.findViewById(R.id.me_button).performClick();
        // Switching tabs queues fragment work, so the main looper is idled before the fragment is
        // looked up by tag.
        idle();
        SelfFragment self = (SelfFragment) home.getSupportFragmentManager().findFragmentByTag(SelfFragment.class.getName());
        RecyclerView list = self.recyclerView;
        // The expected sizes come from the API, read without a ticket.
        JSONObject profile = Screens.call(null, "v1/profile/u-alice", null);
        int posts = profile.getJSONObject("post_uuids").getJSONArray("list").size();
        int topics = profile.getJSONObject("topic_uuids").getJSONArray("list").size();
        // Both lists must be non-empty, or the view-type checks below would land on the header or
        // footer.
        assertTrue(posts > 0 && topics > 0);
        // header, the grid of posts (type 1 blue or 2 red), footer
        Screens.waitFor(() -> list.getAdapter().getItemCount() == posts + 2);
        // Position 1 is the first grid item, right after the header at position 0.
        assertTrue(list.getAdapter().getItemViewType(1) <= 2);

        // The topic button lives in the header's view holder at position 0.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.profile_topic_button).performClick();
        idle();
        assertEquals(topics + 2, list.getAdapter().getItemCount());
        // View type 3 at position 1 shows the content changed to topics, not just the item count.
        assertEquals(3, list.getAdapter().getItemViewType(1));
    }

    @Test
    public void profileSettingsWithoutAUserJustClose() {
        AccountManager.getInstance().logout();
        HomeActivity home = Screens.track(Robolectric.buildActivity(HomeActivity.class).setup()).get();
        ProfileSettingFragment.start(home);
        // With nobody logged in, the settings screen finishes straight away.
        assertTrue(open(home).isFinishing());
    }

    @Test
    public void followAndUnfollowFromAnotherProfile() throws Exception {
        // Two new users are created: the one to be followed and the one who logs in to follow.
        String followed = uuid(fresh("followed"));
        // me and other are API paths for the two profiles, not uuids.
        String me = "v1/profile/" + uuid(login(fresh("follower"))), other = "v1/profile/" + followed;
        HomeActivity home = Screens.track(Robolectric.buildActivity(HomeActivity.class).setup()).get();
        ProfileFragment.startWithUuid(home, followed);
        RecyclerView list = open(home).findViewById(R.id.recycler_view);
        // Both counts are read before any click, so each later check is relative to them.
        int fans = Screens.call(null, other, null).getIntValue("follower_count");
        int following = Screens.call(null, me, null).getIntValue("following_count");
        // The wait lasts until the header is bound and shows the server's follower count.
        Screens.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null && count(list, R.id.fans_count) == fans);

        // The first click follows: the followed user's fans and the follower's following count
        // each rise by one, on screen and on the server.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.follow_button).performClick();
        Screens.waitFor(() -> count(list, R.id.fans_count) == fans + 1);
        assertEquals(fans + 1, Screens.call(null, other, null).getIntValue("follower_count"));
        assertEquals(following + 1, Screens.call(null, me, null).getIntValue("following_count"));

        // A second click on the same button unfollows and restores both counts.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.follow_button).performClick();
        Screens.waitFor(() -> count(list, R.id.fans_count) == fans);
        assertEquals(fans, Screens.call(null, other, null).getIntValue("follower_count"));
        assertEquals(following, Screens.call(null, me, null).getIntValue("following_count"));
    }

    @Test
    public void followersListPages() throws Exception {
        String star = uuid(fresh("star"));
        // Eleven new users follow the star, so the list needs a second page.
        for (int i = 0; i < 11; i++) {
            Screens.call(fresh("fan" + i).getString("ticket"), "v1/user/follow?to_user_uuid=" + star, null);
        }
        Screens.login("13800000001", "alice123");
        HomeActivity home = Screens.track(Robolectric.buildActivity(HomeActivity.class).setup()).get();
        FollowListFragment.start(home, star, 1);
        RecyclerView list = open(home).findViewById(R.id.recycler_view);
        // 10 users and the loading footer
        Screens.waitFor(() -> list.getAdapter().getItemCount() == 11);

        // Scrolling to the footer, then a fling and a stop, give the list scroll events with the
        // footer in view.
        list.scrollToPosition(10);
        idle();
        list.fling(0, 10000);
        list.stopScroll();
        Screens.waitFor(() -> list.getAdapter().getItemCount() == 12);
    }

    @Test
    public void profileSettingsSaveOnlyChanges() throws Exception {
        String me = uuid(login(fresh("renamed")));
        HomeActivity home = Screens.track(Robolectric.buildActivity(HomeActivity.class).setup()).get();
        ProfileSettingFragment.start(home);
        Activity settings = open(home);
        Toolbar toolbar = settings.findViewById(R.id.toolbar);

        // Done with nothing changed leaves the screen open.
        toolbar.getMenu().performIdentifierAction(R.id.done, 0);
        idle();
        assertFalse(settings.isFinishing());

        ((EditText) settings.findViewById(R.id.name_view)).setText("Bobby");
        ((RadioGroup) settings.findViewById(R.id.radio_group)).check(R.id.female_radio_button);
        toolbar.getMenu().performIdentifierAction(R.id.done, 0);
        Screens.waitFor(settings::isFinishing);
        // The screen returns RESULT_OK to its caller.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        JSONObject user = Screens.call(null, "v1/profile/" + me, null).getJSONArray("users").getJSONObject(0);
        assertEquals("Bobby", user.getString("name"));
        assertEquals(2, user.getIntValue("gender"));
        // The account cached in AccountManager is updated as well as the server.
        assertEquals("Bobby", AccountManager.getInstance().getCurrentUser().getName());
    }

    @Test
    public void commentAndFollowShowAsNotificationsAndInBadge() throws Exception {
        JSONObject me = fresh("notified");
        String other = fresh("notifier").getString("ticket");
        // The post used is the first one in an existing profile's post list.
        String post = "v1/post/" + Screens.call(null, "v1/profile/u-carol", null).getJSONObject("post_uuids").getJSONArray("list").getString(0);
        // The new user comments first, and that comment's uuid lets the other user reply to it.
        String comment = Screens.call(me.getString("ticket"), post + "/comment/add?text=Hi", null).getJSONObject("comment").getString("uuid");
        Screens.call(other, post + "/comment/add?text=Nice&reply_comment_uuid=" + comment, null);
        Screens.call(other, "v1/user/follow?to_user_uuid=" + uuid(me), null);
        // Between the reply and the follow, exactly two unread notifications exist. login(me) also
        // makes this user current before HomeActivity starts.
        int unread = Screens.call(login(me).getString("ticket"), "v1/notification/unread_count", null).getIntValue("count");
        assertEquals(2, unread);

        HomeActivity home = Screens.track(Robolectric.buildActivity(HomeActivity.class).setup()).get();
        TextView badge = home.findViewById(R.id.notification_count);
        // The badge becomes visible once HomeActivity has fetched the unread count.
        Screens.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals(String.valueOf(unread), badge.getText().toString());

        home.findViewById(R.id.notification_button).performClick();
        idle();
        RecyclerView list = home.getSupportFragmentManager().findFragmentByTag(NotifyFragment.class.getName())
                .getView().findViewById(R.id.recycler_view);
        // a reply (type 7) has the comment row layout (1), a follow (type 6) is a text row (2)
        Screens.waitFor(() -> indexOfType(list, 1) >= 0 && indexOfType(list, 2) >= 0);
        // the first page marks them read, and the badge is counted again
        Screens.waitFor(() -> badge.getVisibility() == View.GONE);
    }

    @Test
    public void notificationSettingsRoundTrip() throws Exception {
        String ticket = login(fresh("settings")).getString("ticket");
        // Settings are stored on the server first with follow off, so the screen must show exactly
        // that state.
        Screens.call(ticket, "v1/user/notification_setting?pk=1&comment=1&newpost=1&like=1&follow=0", null);
        HomeActivity home = Screens.track(Robolectric.buildActivity(HomeActivity.class).setup()).get();
        NotifySettingFragment.start(home);
        Activity screen = open(home);
        CompoundButton pk = screen.findViewById(R.id.notify_setting_post_pk);
        CompoundButton follow = screen.findViewById(R.id.notify_setting_follow);
        // Once pk is checked, the screen has loaded the stored settings.
        Screens.waitFor(pk::isChecked);
        assertFalse(follow.isChecked());

        follow.performClick();
        // Tapping follow saves the new value. pk stays on, so only that switch changed.
        Screens.waitFor(() -> Screens.call(ticket, "v1/user/notification_setting", null).getBooleanValue("follow"));
        assertTrue(Screens.call(ticket, "v1/user/notification_setting", null).getBooleanValue("pk"));

        NotifySettingFragment.start(home);
        // The reopened screen reads the saved value back, showing follow checked.
        CompoundButton reopened = open(home).findViewById(R.id.notify_setting_follow);
        Screens.waitFor(reopened::isChecked);
    }

    @Test
    public void pushClickOpensTabOrScheme() throws Exception {
        Screens.login("13800000001", "alice123");
        Application app = RuntimeEnvironment.getApplication();
        MiPushMessage message = new MiPushMessage();
        // A push whose type is notification_new opens home with the notification tab selected.
        message.setContent("{\"type\":\"notification_new\"}");
        new MiPushReceiver().onNotificationMessageClicked(app, message);
        idle();
        // The receiver starts an activity from the application, and that intent is then used to
        // build a new HomeActivity.
        Intent tab = shadowOf(app).getNextStartedActivity();
        HomeActivity home = Screens.track(Robolectric.buildActivity(HomeActivity.class, tab).setup()).get();
        assertTrue(home.findViewById(R.id.notification_button).isSelected());

        // An action push carries a URI that reaches SchemeActivity unchanged as the intent data.
        message.setContent("{\"type\":\"action\",\"param\":{\"uri\":\"estel://user/u-bob\"}}");
        new MiPushReceiver().onNotificationMessageClicked(app, message);
        idle();
        Intent scheme = shadowOf(app).getNextStartedActivity();
        assertEquals(SchemeActivity.class.getName(), scheme.getComponent().getClassName());
        assertEquals("estel://user/u-bob", scheme.getDataString());
    }

    // ---- helpers ----

    static int indexOfType(RecyclerView list, int viewType) {
        // Every adapter position is scanned, not only laid-out rows, and the first match is
        // returned, or -1 when none matches.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == viewType) {
                return i;
            }
        }
        return -1;
    }

    /** Opens the FragmentContainerActivity that the screen just asked for. */
    static FragmentActivity open(Activity from) {
        // Taking the next started intent consumes it, so a later call gets the one after.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Screens.track(Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup()).get();
    }

    static int count(RecyclerView list, int id) {
        // Reads a count from the header at position 0 and parses only the text before the first
        // newline. For example, "12" followed by a newline and more text gives 12.
        TextView view = list.findViewHolderForAdapterPosition(0).itemView.findViewById(id);
        return Integer.parseInt(view.getText().toString().split("\n")[0]);
    }

    static JSONObject login(JSONObject ticket) {
        // The JSON is round-tripped into UserTicket so AccountManager gets the type the app uses.
        // The same object is returned so calls can be chained.
        AccountManager.getInstance().login(JSON.parseObject(ticket.toJSONString(), UserTicket.class));
        return ticket;
    }

    /** A new user of the stand-in (a WeChat sign-in with a code not used before). */
    static JSONObject fresh(String code) throws Exception {
        // The call carries no ticket, and the returned object holds the ticket and user that login
        // and uuid read.
        return Screens.call(null, "v1/user/login/weixin?code=" + code, null);
    }

    static String uuid(JSONObject ticket) {
        return ticket.getJSONObject("user").getString("uuid");
    }

    static void idle() {
        // Runs every task queued on the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
