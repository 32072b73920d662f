/*
 * Robolectric tests that start the app the way Android does, through the manifest's launcher
 * intent, and check the home screens against a local API server started once for the class. Each
 * check calls the same server endpoint directly through Screens.call and compares the answer with
 * what the screen shows. Loads finish asynchronously, so tests poll with Screens.waitFor or idle
 * the main looper before asserting. Every test ends by closing the screens registered through
 * Screens.track and logging out. The static helpers launch, page, titleOf and print are shared
 * with the tests and with the README's start command.
 */
package com.velvoto.estel.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.drawee.view.SimpleDraweeView;
import com.velvoto.estel.R;
import com.velvoto.estel.TestServer;
import com.velvoto.estel.helper.ServiceConstants;
import com.velvoto.estel.instances.AccountManager;
import com.velvoto.estel.model.TopicList;
import com.velvoto.estel.model.UserTicket;
import com.velvoto.estel.model.base.FeedItem;
import com.velvoto.estel.model.VersionInfo;
import com.velvoto.estel.adapter.DiscoveryAdapter;
import com.velvoto.estel.service.ConfigService;
import com.velvoto.estel.ui.FragmentContainerActivity;
import com.velvoto.estel.ui.Screens;
import com.velvoto.estel.ui.SchemeActivity;
import com.velvoto.estel.ui.TopicDetailFragment;
import com.velvoto.estel.ui.home.discovery.CachedListFragment;
import com.velvoto.estel.ui.home.discovery.TabbedHomeFragment;
import com.velvoto.estel.ui.login.LoginRequestActivity;
import com.velvoto.estel.view.dialog.NewUserTopicsDialog;
import com.velvoto.estel.viewholder.HotPostViewHolder;
import com.velvoto.estel.viewholder.OperationViewHolder;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import stubserver.ApiServer;

/**
 * The app as Android starts it (App from the manifest, then the manifest's launcher activity)
 * against the API stand-in. appStartsToHome is also the README's start command: it prints the
 * visible screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeTest {
    /**
     * Shared by every test in the class; updateBelowLeastVersionForcesDialog changes its version
     * codes and must put them back, or later tests would get the forced update dialog.
     */
    private static ApiServer server;

    @BeforeClass
    public static void startServer() {
        // Runs once before any test, so all tests use the same server and the data it holds.
        server = TestServer.start();
    }

    @After
    public void logOut() {
        // Runs after every test, even a failing one, so a login made in one test never carries
        // into the next.
        Screens.closeAll();
        AccountManager.getInstance().logout();
    }

    @Test
    public void appStartsToHome() throws Exception {
        Screens.fetchConstants();
        Activity home = launch().get();
        assertTrue(home instanceof HomeActivity);
        RecyclerView list = page(home, 0);
        // The list always ends in a loading footer, so a count above one means at least one server
        // item has arrived.
        Screens.waitFor(() -> list.getAdapter().getItemCount() > 1);
        TextView title = list.getChildAt(0).findViewById(R.id.topic_title_view);
        JSONObject hot = Screens.call(null, "v1/topic/hot", null);
        // The hot answer keeps the ordered uuids under topic_uuids.list and the topic bodies in a
        // separate topics array, so the first row's expected title is found by looking up the
        // first uuid through titleOf.
        assertEquals(titleOf(hot, hot.getJSONObject("topic_uuids").getJSONArray("list").getString(0)), title.getText().toString());

        View screen = home.getWindow().getDecorView();
        // The first topic's covers and avatars come from the stand-in; Fresco fades them in from the next draw on.
        View first = list.getChildAt(0);
        // Polls until all four image views of the first row hold an image, so the screenshot
        // doesn't catch empty placeholders.
        Screens.waitFor(() -> IntStream.of(R.id.feed_blue_cover, R.id.feed_red_cover, R.id.feed_blue_avatar, R.id.feed_red_avatar)
                .allMatch(id -> ((SimpleDraweeView) first.findViewById(id)).getHierarchy().hasImage()));
        // The bitmap matches the decor view's size, so the PNG covers the whole window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The first draw starts the Fresco fades; idling one second lets them run to the end, and
        // the second draw paints the final images over the same bitmap.
        screen.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Printed between the two draws, so the text dump shows the same laid-out state as the
        // image.
        print(screen, "");
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless and ignores the quality argument.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    @Test
    public void discoveryListsShowServerItemsAndPageOn() throws Exception {
        Activity home = launch().get();
        // The arrays run in parallel: entry i is the path of the list on pager page i, and keys[i]
        // names the object in its answer that holds list, hasmore and cursor.
        String[] paths = {"v1/topic/hot", "v1/discovery/post", "v1/topic/latest", "v1/user/recommend"};
        String[] keys = {"topic_uuids", "recommend_item_uuids", "topic_uuids", "recommend_user_uuids"};
        for (int i = 0; i < paths.length; i++) {
            RecyclerView list = page(home, i);
            JSONObject first = Screens.call(null, paths[i], null).getJSONObject(keys[i]);
            int firstPage = first.getJSONArray("list").size();
            // Every list ends in one loading footer.
            Screens.waitFor(() -> list.getAdapter().getItemCount() == firstPage + 1);
            // The second page is tried only when the server reports more. For example, with 10
            // items on the first page the test waits for 11 rows, and with 10 more it waits for
            // 21.
            if (first.getBooleanValue("hasmore")) {
                int next = Screens.call(null, paths[i] + "?cursor=" + first.getString("cursor"), null)
                        .getJSONObject(keys[i]).getJSONArray("list").size();
                // Position firstPage is the loading footer, and scrolling it into view is what
                // asks the list for the next page.
                list.smoothScrollToPosition(firstPage);
                Screens.waitFor(() -> list.getAdapter().getItemCount() == firstPage + next + 1);
            }
        }
    }

    @Test
    public void bannerTapOpensItsTarget() throws Exception {
        Activity home = launch().get();
        // Page 1 is the post discovery list, whose first row is the banner built from the answer's
        // op_items.
        RecyclerView list = page(home, 1);
        Screens.waitFor(() -> list.findViewHolderForAdapterPosition(0) instanceof OperationViewHolder);
        ((OperationViewHolder) list.findViewHolderForAdapterPosition(0)).imageView.performClick();

        // The banner tap must start SchemeActivity with this uri as its data.
        String uri = Screens.call(null, "v1/discovery/post", null).getJSONArray("op_items").getJSONObject(0).getString("uri");
        Intent scheme = shadowOf(home).getNextStartedActivity();
        assertEquals(SchemeActivity.class.getName(), scheme.getComponent().getClassName());
        assertEquals(uri, scheme.getDataString());
        // The router is run by hand with the started intent, because the test runner records
        // started activities without creating them.
        Activity router = Robolectric.buildActivity(SchemeActivity.class, scheme).setup().get();
        Intent target = shadowOf(router).getNextStartedActivity();
        assertEquals(FragmentContainerActivity.class.getName(), target.getComponent().getClassName());
        assertEquals(TopicDetailFragment.class.getName(), target.getStringExtra("FragmentContainerActivity.BUNDLE_FRAGMENT_CLASS_NAME"));
        // The topic uuid is the last path segment of the uri; a uri ending in /abc must give
        // "abc".
        assertEquals(uri.substring(uri.lastIndexOf('/') + 1),
                target.getBundleExtra("FragmentContainerActivity.INTENT_EXTRAS_FRAGMENT_BUNDLE").getString("bundle_topic_uuid"));
    }

    @Test
    public void linkWithoutHostJustCloses() {
        // With a single slash after the scheme the link has no host, so the router must finish
        // without starting anything.
        Activity router = Screens.open(SchemeActivity.class, host -> SchemeActivity.launchScheme(host, "estel:/user/u-alice"));
        assertTrue(router.isFinishing());
        assertNull(shadowOf(router).getNextStartedActivity());
    }

    /** A newly registered user opens the app and gets the new-post guide. */
    private NewUserTopicsDialog guideForNewUser() throws Exception {
        // The remainder plus 10^8 is always a nine-digit number starting with 1; dropping that 1
        // keeps eight digits with leading zeros. For example, a remainder of 42 gives 100000042,
        // then "00000042", then "13900000042".
        String mobile = "139" + String.valueOf(System.nanoTime() % 100000000L + 100000000L).substring(1);
        // The captcha is read straight from the server, then used to register the number with the
        // password secret1.
        String captcha = Screens.call(null, "v1/user/new/captcha?mobile=" + mobile, null).getString("captcha");
        JSONObject ticket = Screens.call(null, "v1/user/new?mobile=" + mobile + "&password=secret1&captcha=" + captcha, null);
        AccountManager.getInstance().login(JSON.toJavaObject(ticket, UserTicket.class));

        launch();
        // The guide opens asynchronously after launch, so the test polls until the newest dialog
        // is the guide and is showing.
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof NewUserTopicsDialog && ShadowDialog.getLatestDialog().isShowing());
        return (NewUserTopicsDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void newUserGetsGuideWithServerTopics() throws Exception {
        Dialog guide = guideForNewUser();
        ViewGroup items = guide.findViewById(R.id.view_group);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            shown.add(((TextView) items.getChildAt(i)).getText().toString());
        }
        List<String> expected = new ArrayList<>();
        for (Object topic : Screens.call(null, "v1/guide/new_post_guide", null).getJSONArray("topics")) {
            expected.add(((JSONObject) topic).getString("title"));
        }
        // Without this check, two empty lists would compare equal and the test would pass while
        // showing nothing.
        assertFalse(expected.isEmpty());
        assertEquals(expected, shown);
    }

    /** A later delivery with fewer topics does not change what the items already shown open. */
    @Test
    public void guideItemOpensItsOwnTopicAfterAnotherDelivery() throws Exception {
        NewUserTopicsDialog guide = guideForNewUser();
        ViewGroup items = guide.findViewById(R.id.view_group);
        // The last item is chosen because, once the first topic is dropped, the shorter delivery
        // has no topic at that item's index.
        TextView last = (TextView) items.getChildAt(items.getChildCount() - 1);
        TopicList fewer = JSON.toJavaObject(Screens.call(null, "v1/guide/new_post_guide", null), TopicList.class);
        fewer.getTopics().remove(0);
        // The shorter list is handed straight to the dialog's callback, as a second answer from
        // the server would be.
        guide.topicsCallback.deliverData(fewer, false);
        last.performClick();
        // Tapping the item must open the topic it was built for, whose title then matches the
        // item's own text.
        assertEquals(last.getText().toString(), ((TextView) guide.findViewById(R.id.topic_title_view)).getText().toString());
    }

    /** A hot post cell rebound to a post without a user shows no name or avatar of the user before. */
    @Test
    public void hotPostCellWithoutUserClearsOldUser() throws Exception {
        Screens.fetchConstants();
        Activity home = launch().get();
        RecyclerView list = page(home, 1);
        DiscoveryAdapter adapter = (DiscoveryAdapter) list.getAdapter();
        Screens.waitFor(() -> adapter.getItemCount() > 1);
        // Banners come first; the first post cell follows them.
        int row = 0;
        // Skips the banner rows at the top: rows whose view type is above 1 are not post cells.
        while (adapter.getItemViewType(row) > 1) {
            row++;
        }
        // The lambda below needs an effectively final copy of row.
        int cellRow = row;
        // The avatar must first show the previous user's image, or the later check that it is
        // empty would prove nothing.
        Screens.waitFor(() -> ((SimpleDraweeView) list.findViewHolderForAdapterPosition(cellRow).itemView
                .findViewById(R.id.avatar_view)).getHierarchy().hasImage());
        HotPostViewHolder cell = (HotPostViewHolder) list.findViewHolderForAdapterPosition(row);
        TextView name = cell.itemView.findViewById(R.id.name_view);
        SimpleDraweeView avatar = cell.itemView.findViewById(R.id.avatar_view);
        assertTrue(name.length() > 0);

        // The FeedItem is built from the post alone, so the cell is rebound to a post that has no
        // user.
        cell.bind(new FeedItem(adapter.list.get(row).getPostExtend().getPost()));
        // Idling lets any work the bind posted finish before the name and avatar are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", name.getText().toString());
        assertFalse(avatar.getHierarchy().hasImage());
    }

    @Test
    public void updateBelowLeastVersionForcesDialog() throws Exception {
        // Raises the version codes the server reports to 1000; the test then waits until the
        // fetched least_version_code is 1000.
        server.setVersionCodes(1000, 1000);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // App.onCreate asked for the constant fetch; run that service as Android would.
            Intent fetch = shadowOf(app).getNextStartedService();
            assertEquals(ConfigService.class.getName(), fetch.getComponent().getClassName());
            // The intent service is driven by hand, with start flags 0 and start id 1, because the
            // runner only records that the service was started.
            Robolectric.buildIntentService(ConfigService.class, fetch).create().startCommand(0, 1);
            Screens.waitFor(() -> ServiceConstants.getServiceConstant().getLeast_version_code() == 1000);

            // Launching with the raised minimum must show a dialog that can't be cancelled and
            // whose message is the server's update_content.
            launch();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertFalse(shadowOf(dialog).isCancelable());
            assertEquals(Screens.call(null, "v1/constant/android", null).getString("update_content"),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        } finally {
            // Puts back both the server's codes and the app's cached constants, so later launches
            // see no forced update.
            server.setVersionCodes(1, 1);
            ServiceConstants.setServiceConstant(JSON.toJavaObject(Screens.call(null, "v1/constant/android", null), VersionInfo.class));
        }
    }

    @Test
    public void refusedTabOpensLoginAndKeepsTab() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        Activity home = controller.get();
        // While logged out, the notification tab needs a login, so tapping it starts
        // LoginRequestActivity while discovery stays selected.
        home.findViewById(R.id.notification_button).performClick();
        assertEquals(LoginRequestActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.findViewById(R.id.discovery_button).isSelected());
        assertFalse(home.findViewById(R.id.notification_button).isSelected());

        // The kept tab survives recreation instead of asking for login again.
        home = controller.recreate().get();
        assertTrue(home.findViewById(R.id.discovery_button).isSelected());
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void refusedTabAskedAtStartShowsDiscovery() throws Exception {
        // The bundle_tab extra asks to start on tab 1, which needs a login while logged out.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("bundle_tab", 1);
        HomeActivity home = Screens.track(Robolectric.buildActivity(HomeActivity.class, intent).setup()).get();
        // Idling lets the start-up work run, including the login request and the switch back to
        // discovery.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginRequestActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.findViewById(R.id.discovery_button).isSelected());
        // The discovery fragment must be visible, not merely have its button selected.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag(TabbedHomeFragment.class.getName()).isVisible());
    }

    /** Starts the launcher activity named by the manifest, with the App already created. */
    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        // The launcher class is read from the app's own launch intent, so the test follows the
        // manifest instead of naming HomeActivity.
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // track registers the activity so closeAll in logOut can close it; setup() takes it
        // through create, start and resume.
        ActivityController<? extends Activity> controller = Screens.track(Robolectric.buildActivity(launcher, intent).setup());
        // Idling runs the work the activity posted while starting, so callers see a settled
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Shows the discovery tab's page and returns its list. */
    static RecyclerView page(Activity home, int index) {
        ViewPager pager = home.findViewById(R.id.view_pager);
        // Switching without animation keeps the page change on the current frame.
        pager.setCurrentItem(index, false);
        // Idling lets the pager attach the page's fragment before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment tabs = ((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag(TabbedHomeFragment.class.getName());
        // The tag is the one FragmentPagerAdapter gives its pages: the pager's id and the page
        // index.
        Fragment list = tabs.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + index);
        return ((CachedListFragment<?>) list).recyclerView;
    }

    static String titleOf(JSONObject data, String topicUuid) {
        // A linear search of the topics array by uuid; it returns null when nothing matches, and
        // the caller's assertEquals then fails.
        JSONArray topics = data.getJSONArray("topics");
        for (int i = 0; i < topics.size(); i++) {
            if (topicUuid.equals(topics.getJSONObject(i).getString("uuid"))) {
                return topics.getJSONObject(i).getString("title");
            }
        }
        return null;
    }

    /** One line per view on screen: its id name, class and text. */
    static void print(View view, String indent) {
        // Views that are hidden or fully off the screen are left out, together with their
        // children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Resource ids carry a package byte; View.NO_ID and run-time ids don't.
        String id = view.getId() != View.NO_ID && view.getId() >>> 24 != 0
                ? view.getResources().getResourceEntryName(view.getId()) : "-";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Each nesting level adds two spaces, so the output reads as a tree.
        System.out.println(indent + id + " " + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
