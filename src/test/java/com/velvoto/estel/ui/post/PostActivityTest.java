/*
 * Opens the post screen against an API server that is started once for the class. The tests cover
 * loading, video playback, voting, deleting, reporting, full-screen rotation and the PK section.
 * The open helper starts PostActivity by uuid and waits until the author name view has text, which
 * marks the post as loaded. After that, each test clicks real views or menu items and waits for
 * the views, the player or the latest toast to change. Screens.closeAll runs after every test.
 */
package com.velvoto.estel.ui.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvoto.estel.R;
import com.velvoto.estel.TestServer;
import com.velvoto.estel.ui.Screens;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class PostActivityTest {
    /**
     * The server is kept in a field for its baseUrl, which the video test uses to resolve the
     * redirect itself.
     */
    private static ApiServer server;

    @BeforeClass
    public static void server() {
        server = TestServer.start();
    }

    @After
    public void close() {
        Screens.closeAll();
    }

    private static PostActivity open(String postUuid) throws Exception {
        final PostActivity activity = Screens.open(PostActivity.class, host -> PostActivity.startWithUuid(host, postUuid));
        // An empty name view means the post has not arrived yet, so callers get a screen whose
        // views already hold the post.
        Screens.waitFor(() -> ((TextView) activity.findViewById(R.id.name_view)).length() > 0);
        return activity;
    }

    private static String text(PostActivity activity, int id) {
        // Returns the text of the view with the given id as a plain String, so it can be compared
        // with equals.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Play resolves the video URL through the server's redirect and hands the result to the player. */
    @Test
    public void opensPostAndPlaysVideo() throws Exception {
        final List<DataSource> played = new ArrayList<>();
        // The provider is asked about every data source a ShadowMediaPlayer is given, so recording
        // the sources shows which URL the player received. The MediaInfo gives a 1000 ms duration
        // and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        HttpURLConnection redirect = (HttpURLConnection) new URL(server.baseUrl() + "video/p01").openConnection();
        // With redirects turned off, the Location header stays readable, so the test knows the
        // file URL the app should end up with.
        redirect.setInstanceFollowRedirects(false);
        // A relative Location is resolved against the request URL before it is compared.
        final String resolved = new URL(redirect.getURL(), redirect.getHeaderField("Location")).toString();
        assertTrue(resolved, resolved.startsWith(server.baseUrl() + "files/"));

        PostActivity activity = open("p01");
        assertEquals("Alice", text(activity, R.id.name_view));
        TextureView video = (TextureView) activity.findViewById(R.id.video_view);
        // The listener is called directly to give the view a surface with a 4 by 3 size, as a
        // window would when the view is shown.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 4, 3);
        activity.findViewById(R.id.video_play_button).performClick();
        // This passes only if the player was given the resolved file URL rather than the
        // redirecting one.
        Screens.waitFor(() -> played.contains(DataSource.toDataSource(resolved)));
    }

    @Test
    public void closesWhenPostIsGone() throws Exception {
        // With an uuid the server does not know, the screen shows the deleted message and finishes
        // instead of showing a post.
        final PostActivity activity = Screens.open(PostActivity.class, host -> PostActivity.startWithUuid(host, "gone"));
        Screens.waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.post_is_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void likesThenDislikes() throws Exception {
        // A new post means the vote counts start at zero. A different user then casts the votes.
        String uuid = Screens.addPosts(Screens.login("13800000003", "carol123"), "t01", 1, 1);
        Screens.login("13800000004", "dave1234");
        final PostActivity activity = open(uuid);
        assertEquals("0", text(activity, R.id.support_count));
        activity.findViewById(R.id.support_count).performClick();
        Screens.waitFor(() -> text(activity, R.id.support_count).equals("1"));
        // Opposing after supporting switches the vote: oppose becomes 1 and support drops back to
        // 0, so one user holds only one of the two votes.
        activity.findViewById(R.id.oppose_count).performClick();
        Screens.waitFor(() -> text(activity, R.id.oppose_count).equals("1"));
        assertEquals("0", text(activity, R.id.support_count));
    }

    /** The author deletes the post after confirming; the screen closes, and the post is gone. */
    @Test
    public void deletesOwnPost() throws Exception {
        // Logging in as the author gives the menu a delete action for this post.
        String uuid = Screens.addPosts(Screens.login("13800000001", "alice123"), "t02", 1, 1);
        final PostActivity activity = open(uuid);
        ((ActionMenuView) activity.findViewById(R.id.action_menu_view)).getMenu().performIdentifierAction(R.id.delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The screen finishes once the server has confirmed the deletion.
        Screens.waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.post_is_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportsPost() throws Exception {
        Screens.login("13800000002", "bob12345");
        // Reporting is done as a user other than the post's author, choosing the first reason in
        // the list.
        PostActivity activity = open("p01");
        ((ActionMenuView) activity.findViewById(R.id.action_menu_view)).getMenu().performIdentifierAction(R.id.report, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The wait is on the toast, because the success message only appears after the server has
        // answered.
        Screens.waitFor(() -> activity.getString(R.string.report_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The full-screen button turns the screen to landscape; back returns to portrait first. */
    @Test
    public void goesFullScreenAndBack() throws Exception {
        PostActivity activity = open("p01");
        // Robolectric does not apply the manifest's screenOrientation="portrait".
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        activity.findViewById(R.id.post_video_full_screen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Back while in landscape brings the requested orientation back to portrait, and the
        // activity stays open.
        activity.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(activity.isFinishing());
    }

    /** A post that answers another shows the PK list with its section title. */
    @Test
    public void showsPkSectionTitles() throws Exception {
        final PostActivity activity = open("p02");
        // The tab layout is looked up inside the PK layout so that a tab layout elsewhere on the
        // screen is not matched.
        final ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.post_pk_layout).findViewById(R.id.tab_layout);
        // A single tab appears once the related post has loaded.
        Screens.waitFor(() -> tabs.getChildCount() == 1);
        assertEquals("Answering", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.post_pk_layout).getVisibility());
    }
}
