/*
 * Tests TopicDetailFragment on topics made through Screens: one built here from two users' posts,
 * and the seeded topic t10. opensTopicAndPagesItsSides counts entries in the adapter's bluePosts
 * and redPosts to check that the first load stops at 10 and that scrolling to the last item
 * fetches the remaining 2. The other tests click the red standpoint button or the toolbar menu,
 * then read the started Intent, the latest dialog or toast, or the recorded share parameters.
 */
package com.velvoto.estel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tencent.tauth.Tencent;
import com.velvoto.estel.R;
import com.velvoto.estel.adapter.TopicDetailAdapter;
import com.velvoto.estel.bus.event.RecordEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.FormBody;

@RunWith(RobolectricTestRunner.class)
public class TopicDetailFragmentTest extends Screens.Base {
    /** A topic of 12 posts opens with its first page split by side; scrolling to the end loads the rest. */
    @Test
    public void opensTopicAndPagesItsSides() throws Exception {
        String ticket = Screens.login("13800000004", "dave1234");
        // Creates the topic directly on the server; its uuid comes back under data.topic.
        String topic = Screens.call(ticket, "v1/topic/add", new FormBody.Builder().add("title", "Pen or pencil?")
                .add("text_1", "Pen").add("text_2", "Pencil").build()).getJSONObject("topic").getString("uuid");
        // Seven posts on standpoint 1 by the first user, then five on standpoint 2 by another
        // user: 12 in all.
        Screens.addPosts(ticket, topic, 1, 7);
        Screens.addPosts(Screens.login("13800000003", "carol123"), topic, 2, 5);

        FragmentContainerActivity activity = Screens.open(FragmentContainerActivity.class,
                host -> TopicDetailFragment.startWithUuid(host, topic));
        TopicDetailFragment fragment = (TopicDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        final TopicDetailAdapter adapter = fragment.getAdapter();
        // The first page holds 10 of the 12 posts, split across the two lists.
        Screens.waitFor(() -> adapter.bluePosts.size() + adapter.redPosts.size() == 10);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        assertEquals("Pen or pencil?", ((TextView) list.getChildAt(0).findViewById(R.id.topic_title_view)).getText().toString());

        // Scrolling to the last adapter item is what triggers loading the next page.
        list.smoothScrollToPosition(adapter.getItemCount() - 1);
        Screens.waitFor(() -> adapter.bluePosts.size() + adapter.redPosts.size() == 12);
        // All 7 standpoint-1 posts land in bluePosts and all 5 standpoint-2 posts in redPosts.
        assertEquals(7, adapter.bluePosts.size());
        assertEquals(5, adapter.redPosts.size());
    }

    /**
     * Ready once the header row shows a non-empty title, meaning t10's details have loaded.
     */
    private static FragmentContainerActivity openSeedTopic() throws Exception {
        final FragmentContainerActivity activity = Screens.open(FragmentContainerActivity.class,
                host -> TopicDetailFragment.startWithUuid(host, "t10"));
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        Screens.waitFor(() -> list.getChildCount() > 0
                && ((TextView) list.getChildAt(0).findViewById(R.id.topic_title_view)).length() > 0);
        return activity;
    }

    /** The red side's button opens the recorder for that side of this topic. */
    @Test
    public void joinsASide() throws Exception {
        Screens.login("13800000002", "bob12345");
        FragmentContainerActivity activity = openSeedTopic();
        ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(0).findViewById(R.id.standpoint_red_button).performClick();
        RecordEvent event = JSON.parseObject(shadowOf(activity).getNextStartedActivity().getStringExtra("bundle_record_info"), RecordEvent.class);
        // The red button records standpoint 2 for the chosen topic.
        assertEquals(2, event.getStandPoint());
        assertEquals("t10", event.getTopicBean().getUuid());
    }

    /** A user with a video on the blue side is refused the red side: a dialog says why and no recorder starts. */
    @Test
    public void refusesTheOpposedSide() throws Exception {
        // Gives this user a standpoint-1 post on t10 before opening it, so the red side must be
        // refused.
        Screens.addPosts(Screens.login("13800000001", "alice123"), "t10", 1, 1);
        FragmentContainerActivity activity = openSeedTopic();
        ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(0).findViewById(R.id.standpoint_red_button).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The refusal dialog's message is read from the latest dialog.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.forbidden_publish_opposed_standpoint), message.getText().toString());
    }

    /** The toolbar menu reports the topic and shares its link. */
    @Test
    public void reportsAndSharesTopic() throws Exception {
        Screens.login("13800000003", "carol123");
        // Cleared so index 0 below is this test's share.
        Tencent.sharedParams.clear();
        FragmentContainerActivity activity = openSeedTopic();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.report, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The toast appears only after the report reply returns, so the test waits for it.
        Screens.waitFor(() -> activity.getString(R.string.report_success).equals(ShadowToast.getTextOfLatestToast()));

        menu.performIdentifierAction(R.id.share, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.qq).performClick();
        // The shared target link must name this topic's uuid.
        assertEquals("http://www.sharing.example/topic/t10", Tencent.sharedParams.get(0).getString("targetUrl"));
    }
}
