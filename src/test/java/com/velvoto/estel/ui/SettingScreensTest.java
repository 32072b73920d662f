/*
 * Exercises the settings tab of HomeActivity and the screens its rows open, using files written
 * straight into the app's cache and video folders, the feedback SDK's saved conversation and
 * TestServer. openSettings builds HomeActivity and switches to the tab; openFrom clicks a row,
 * takes the recorded Intent and builds the FragmentContainerActivity itself, since Robolectric
 * does not launch it. Requested services are likewise only recorded, so runStartedService finds
 * the one with the wanted action and runs it. Every controller goes through Screens.track so
 * closeScreens can tear it down after each test.
 */
package com.velvoto.estel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.TestServer;
import com.velvoto.estel.bus.event.RecordEvent;
import com.velvoto.estel.helper.FileUtils;
import com.velvoto.estel.helper.ServiceConstants;
import com.velvoto.estel.helper.VideoHelper;
import com.velvoto.estel.model.Topic;
import com.velvoto.estel.service.ConfigService;
import com.velvoto.estel.service.FileService;
import com.velvoto.estel.ui.home.HomeActivity;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Reply;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import stubserver.ApiServer;

/** The settings tab and the screens it opens: cache, drafts, feedback, about. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {
    /**
     * Kept so a test can change the version codes the server reports and restore them afterwards.
     */
    private static ApiServer server;

    @BeforeClass
    public static void startServer() {
        server = TestServer.start();
    }

    @After
    public void closeScreens() {
        Screens.closeAll();
    }

    @Test
    public void cleanCacheEmptiesTheImageCache() throws Exception {
        // Fresco empties its folder when it first opens it (on the home screen's first image): open it now.
        Fresco.getImagePipelineFactory().getMainFileCache().clearAll();
        // An earlier test's cached home list and image pattern may load images into the folder while it
        // is measured: hold image loading for this test.
        Fresco.getImagePipeline().pause();
        File imageDir = new File(FileUtils.getCacheDirectory(App.getContext(), false), "image");
        imageDir.mkdirs();
        // The text is 18 ASCII characters, so the folder holds 18 bytes, which is what the cache
        // value is expected to start with.
        write(new File(imageDir, "entry.cnt"), "cached image bytes");

        Activity home = openSettings().get();
        final TextView cacheValue = (TextView) home.findViewById(R.id.cache_value);
        // The size is computed after the screen opens, so the test waits until the value shows the
        // 18 bytes written above.
        Screens.waitFor(() -> cacheValue.getText().toString().startsWith("18"));

        home.findViewById(R.id.clean_cache).performClick();
        // Both must hold: the folder deleted and the displayed size back to zero.
        Screens.waitFor(() -> !imageDir.exists() && cacheValue.getText().toString().startsWith("0"));
        // Restores image loading for the tests that follow.
        Fresco.getImagePipeline().resume();
    }

    @Test
    public void draftsListOpenAndDelete() throws Exception {
        Screens.login("13800000001", "alice123");
        File draftDir = new File(VideoHelper.getVideosDir(App.getContext()), "1700000000000");
        draftDir.mkdirs();
        Topic topic = new Topic();
        topic.setUuid("t1");
        topic.setTitle("Tea or coffee");
        RecordEvent event = new RecordEvent(1, topic, null);
        event.setDstDirPath(draftDir.getAbsolutePath());
        // The info file holds the RecordEvent as JSON; the drafts list reads its title, and later
        // its folder path, from it.
        write(VideoHelper.getInfoFile(draftDir), JSON.toJSONString(event));
        write(VideoHelper.getVideoFile(draftDir), "video");
        write(VideoHelper.getCoverFile(draftDir), "cover");

        ActivityController<HomeActivity> home = openSettings();
        // The drafts count on the settings row is read before the list screen is opened.
        assertEquals("1", ((TextView) home.get().findViewById(R.id.drafts_count)).getText().toString());
        Activity drafts = openFrom(home, R.id.drafts);
        final RecyclerView list = (RecyclerView) drafts.findViewById(R.id.recycler_view);
        // The RecyclerView fills its rows on later passes, so the test waits until the one draft
        // row exists.
        Screens.waitFor(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Tea or coffee", text(row, R.id.title_view));

        row.performClick();
        // Tapping a draft starts the publish screen with the event JSON, whose folder path must
        // point back at this draft.
        Intent publish = shadowOf(drafts).getNextStartedActivity();
        assertEquals("com.velvoto.estel.ui.video.VideoPublishActivity", publish.getComponent().getClassName());
        assertEquals(draftDir.getAbsolutePath(),
                JSON.parseObject(publish.getStringExtra("bundle_record_info"), RecordEvent.class).getDstDirPath());

        row.performLongClick();
        // Idles so the long-click dialog is created and showing before its first item is clicked.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The delete only happens once the FileService request the app recorded is actually run.
        runStartedService(FileService.class, "FileService.ACTION_DELETE_FILE");
        Screens.waitFor(() -> !draftDir.exists());
        // After its only draft is removed the list shows the empty view.
        assertEquals(View.VISIBLE, drafts.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void feedbackSendsAReplyAndShowsIt() throws Exception {
        // 2 × 86400000 ms is two days, older than one day, so the seeded reply's row must show the
        // full date.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        // Seeds the feedback SDK's preferences with one developer reply; commit writes
        // synchronously, so the screen reads it on open.
        App.getContext().getSharedPreferences("umeng_feedback", 0).edit().putString("conversation",
                "[{\"type\":\"dev_reply\",\"content\":\"Welcome\",\"created_at\":" + twoDaysAgo + ",\"status\":\"sent\"}]").commit();
        Activity feedback = openFrom(openSettings(), R.id.feedback);
        EditText input = (EditText) feedback.findViewById(R.id.edit_text_view);
        input.setText("Love the app");
        ((View) input.getParent()).findViewById(R.id.text_view).performClick();
        // Idles so the send runs and the new reply is added to the list.
        idle();

        RecyclerView list = (RecyclerView) feedback.findViewById(R.id.recycler_view);
        // Two rows: the seeded developer reply and the one just sent.
        assertEquals(2, list.getChildCount());
        // Replies older than a day show the date, newer ones only the time.
        assertTrue(text(list.getChildAt(0), R.id.create_time_view).matches("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d"));
        assertEquals("Love the app", text(list.getChildAt(1), R.id.text_view));
        assertTrue(text(list.getChildAt(1), R.id.create_time_view).matches("\\d\\d:\\d\\d"));
        // The stored conversation must mark the new reply, at index 1, as sent.
        assertEquals("sent", new FeedbackAgent(App.getContext()).getDefaultConversation().getReplyList().get(1).status);
    }

    @Test
    public void feedbackShowsADeveloperReplyASyncBrings() throws Exception {
        FragmentContainerActivity feedback = (FragmentContainerActivity) openFrom(openSettings(), R.id.feedback);
        FeedbackFragment fragment = (FeedbackFragment) feedback.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        RecyclerView list = (RecyclerView) feedback.findViewById(R.id.recycler_view);
        // No conversation was seeded here, so the list starts empty.
        assertEquals(0, list.getChildCount());
        // What the feedback SDK does when a sync brings a developer reply: it adds the reply to the
        // conversation and hands it to the sync listener (the stand-in has no feedback server).
        Reply reply = new Reply();
        reply.type = "dev_reply";
        reply.content = "Thanks, we're on it";
        reply.created_at = System.currentTimeMillis();
        reply.status = "sent";
        // Uses the fragment's package-visible conversation and syncListener to play the SDK's
        // part, since no feedback server answers.
        fragment.conversation.getReplyList().add(reply);
        fragment.syncListener.onReceiveDevReply(Collections.singletonList(reply));
        // Idles so the listener's list update is run and laid out.
        idle();
        assertEquals(1, list.getChildCount());
        assertEquals("Thanks, we're on it", text(list.getChildAt(0), R.id.text_view));
    }

    @Test
    public void aboutChecksForAnUpdateAgainstTheServerConstants() throws Exception {
        Activity about = openFrom(openSettings(), R.id.about);
        // The about screen shows the version name with the version code in brackets.
        assertTrue(((TextView) about.findViewById(R.id.version_view)).getText().toString().contains("1.0.0 (100)"));

        // The second value becomes the latest version code in the fetched constants: 101, one
        // above the app's 100.
        server.setVersionCodes(1, 101);
        try {
            runStartedService(ConfigService.class, "ConfigService.ACTION_FETCH_CONSTANT");
            // The check must only run after the fetched constants have replaced the in-memory
            // latest code.
            Screens.waitFor(() -> ServiceConstants.getServiceConstant().getLatest_version_code() == 101);

            about.findViewById(R.id.check_update).performClick();
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("New version", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        } finally {
            // Runs even on failure, restoring both the shared server and the in-memory constant so
            // later tests see no newer version.
            server.setVersionCodes(1, 1);
            ServiceConstants.getServiceConstant().setLatest_version_code(1);
        }
    }

    private static ActivityController<HomeActivity> openSettings() {
        ActivityController<HomeActivity> home = Screens.track(Robolectric.buildActivity(HomeActivity.class).setup());
        // The settings content appears only after this tab switch, and idling lets it finish.
        home.get().findViewById(R.id.setting_button).performClick();
        idle();
        return home;
    }

    /** Clicks a settings row and starts the screen it asks for, as the system would. */
    private static Activity openFrom(ActivityController<HomeActivity> home, int rowId) {
        home.get().findViewById(rowId).performClick();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        // Pauses home as the system would when a new screen covers it, and removes it from opened
        // so closeAll does not pause it a second time.
        home.pause();
        Screens.opened.remove(home);
        Activity activity = Screens.track(Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup()).get();
        idle();
        return activity;
    }

    /** Runs the service the app asked for with this action; Robolectric only records the request. */
    private static <T extends Service> void runStartedService(Class<T> type, String action) {
        Intent intent;
        // Drains recorded starts in order until the wanted action appears; starts skipped on the
        // way are discarded.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (action.equals(intent.getAction())) {
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
                return;
            }
        }
        // Reached when no recorded start carries the action.
        throw new AssertionError(action + " was not started");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Runs what is already posted to the main looper without advancing its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
