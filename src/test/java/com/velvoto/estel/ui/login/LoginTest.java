/*
 * Robolectric tests that drive the login, registration, password reset, social login, profile
 * setup and logout flows through their real screens against the shared test server. The server's
 * base URL is kept once for the class and used to look up cookies after logout. Captchas are read
 * by calling the server directly, which stands in for the message a user would receive. The click,
 * type and shows helpers work on whole activities; click idles the main looper around each tap so
 * posted work settles. Every test ends by closing tracked screens and logging out.
 */
package com.velvoto.estel.ui.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.velvoto.estel.R;
import com.velvoto.estel.TestServer;
import com.velvoto.estel.instances.AccountManager;
import com.velvoto.estel.model.User;
import com.velvoto.estel.model.UserTicket;
import com.velvoto.estel.ui.FragmentContainerActivity;
import com.velvoto.estel.ui.Screens;
import com.velvoto.estel.ui.crop.CropImageActivity;
import com.velvoto.estel.ui.crop.util.CropUtil;
import com.velvoto.estel.ui.home.HomeActivity;
import com.velvoto.estel.wxapi.WXEntryActivity;
import com.velvoto.okhttpclient.CookieStore;
import com.velvoto.okhttpclient.HttpClient;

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
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Used only to check that logout leaves no cookie for the server's address.
     */
    private static String baseUrl;

    @BeforeClass
    public static void startServer() {
        baseUrl = TestServer.start().baseUrl();
    }

    @After
    public void logOut() {
        Screens.closeAll();
        AccountManager.getInstance().logout();
    }

    @Test
    public void registerWithCaptchaThenLogInWithMobileAndPassword() throws Exception {
        String mobile = newMobile();
        LoginRequestActivity register = open(Robolectric.buildActivity(LoginRequestActivity.class).setup());
        click(register, R.id.mobile_register_button);
        type(register, R.id.mobile_view, mobile);
        type(register, R.id.password_view, "secret1");
        click(register, R.id.fetch_captcha_button);
        // The test takes the captcha button becoming disabled as the sign that the captcha request
        // was sent.
        Screens.waitFor(() -> !register.findViewById(R.id.fetch_captcha_button).isEnabled());
        type(register, R.id.captcha_view, captcha("new", mobile));
        click(register, R.id.done);
        Screens.waitFor(register::isFinishing);
        User user = AccountManager.getInstance().getCurrentUser();
        // A new account is named "User " plus the mobile number from index 7, the last four digits
        // of an 11-digit number; 13912345678 gives "User 5678".
        assertEquals("User " + mobile.substring(7), user.getName());
        // Registration goes on to the profile screen, hosted in FragmentContainerActivity.
        assertEquals(RegisterProfileFragment.class.getName(), shadowOf(register).getNextStartedActivity()
                .getStringExtra("FragmentContainerActivity.BUNDLE_FRAGMENT_CLASS_NAME"));
        // Logging out here lets the second half test logging in with the new account.
        AccountManager.getInstance().logout();

        LoginRequestActivity host = logInScreen();
        type(host, R.id.mobile_view, mobile);
        type(host, R.id.password_view, "wrong-password");
        click(host, R.id.done);
        // A wrong password must show the error and leave the user logged out.
        Screens.waitFor(() -> shows(host, "Wrong mobile number or password"));
        assertFalse(AccountManager.getInstance().isLoggedIn());

        type(host, R.id.password_view, "secret1");
        click(host, R.id.done);
        Screens.waitFor(host::isFinishing);
        // Logging in with the right password must give the same uuid the registration created.
        assertEquals(user.getUuid(), AccountManager.getInstance().getCurrentUserUuid());
    }

    @Test
    public void emptyFieldIsRefusedBeforeAnyCall() {
        AtomicInteger calls = new AtomicInteger();
        // Each request through this client bumps the counter, so the final assertion proves that
        // empty fields are refused before any network call.
        HttpClient.init(new OkHttpClient.Builder().addInterceptor(chain -> {
            calls.incrementAndGet();
            return chain.proceed(chain.request());
        }).build());
        LoginRequestActivity host = logInScreen();
        click(host, R.id.done);
        // An empty mobile number is refused first; the password is checked only once a number is
        // typed.
        assertTrue(shows(host, host.getString(R.string.account_mobile_null)));
        type(host, R.id.mobile_view, "13800000001");
        click(host, R.id.done);
        assertTrue(shows(host, host.getString(R.string.account_password_null)));
        assertEquals(0, calls.get());
    }

    @Test
    public void forgotPasswordChangesIt() throws Exception {
        String mobile = newMobile();
        // The account is registered through the server with password before1, so the screen only
        // has to change it.
        Screens.call(null, "v1/user/new?mobile=" + mobile + "&password=before1&captcha=" + captcha("new", mobile), null);
        LoginRequestActivity host = logInScreen();
        click(host, R.id.forgot_password_button);
        type(host, R.id.mobile_view, mobile);
        click(host, R.id.fetch_captcha_button);
        Screens.waitFor(() -> !host.findViewById(R.id.fetch_captcha_button).isEnabled());
        type(host, R.id.password_view, "after12");
        // Password changes use the "cpw" captcha purpose, separate from the registration one.
        type(host, R.id.captcha_view, captcha("cpw", mobile));
        click(host, R.id.done);
        Screens.waitFor(() -> shows(host, host.getString(R.string.change_password_success)));
        // A login with the new password returning a ticket proves the server stored the change.
        assertTrue(Screens.call(null, "v1/user/login?mobile=" + mobile + "&password=after12", null).containsKey("ticket"));
    }

    @Test
    public void weChatWeiboAndQqLoginsEndLoggedIn() throws Exception {
        int[] buttons = {R.id.weixin_login_button, R.id.weibo_login_button, R.id.qq_login_button};
        for (int i = 0; i < buttons.length; i++) {
            // Each round uses a new login screen, since the previous one finished when its login
            // succeeded.
            LoginRequestActivity host = open(Robolectric.buildActivity(LoginRequestActivity.class).setup());
            click(host, buttons[i]);
            if (i == 0) {
                // the WeChat app answers by starting the app's entry activity
                Robolectric.buildActivity(WXEntryActivity.class,
                        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
            }
            // All three logins must end with the screen finishing and the user logged in.
            Screens.waitFor(host::isFinishing);
            assertTrue(AccountManager.getInstance().isLoggedIn());
            AccountManager.getInstance().logout();
            // Logging out and closing the screens each round gives the next provider a fresh
            // start.
            Screens.closeAll();
        }
    }

    @Test
    public void olderLandingScreenLogsInWithWeChatAndOpensHome() throws Exception {
        LandingActivity landing = open(Robolectric.buildActivity(LandingActivity.class).setup());
        click(landing, R.id.weixin_login_button);
        Robolectric.buildActivity(WXEntryActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        Screens.waitFor(landing::isFinishing);
        assertTrue(AccountManager.getInstance().isLoggedIn());
        // Unlike the login request screen, the landing screen opens HomeActivity after a
        // successful login.
        assertEquals(HomeActivity.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerProfileSavesNameGenderAndAvatar() throws Exception {
        String mobile = newMobile();
        JSONObject ticket = Screens.call(null, "v1/user/new?mobile=" + mobile + "&password=secret1&captcha=" + captcha("new", mobile), null);
        AccountManager.getInstance().login(ticket.toJavaObject(UserTicket.class));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentContainerActivity.class)
                .putExtra("FragmentContainerActivity.BUNDLE_FRAGMENT_CLASS_NAME", RegisterProfileFragment.class.getName());
        FragmentContainerActivity host = Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();

        click(host, R.id.avatar_view);
        // Tapping the avatar shows a popup menu whose content is a list; item 1 is the gallery.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 1, 0); // gallery
        // A 200 by 100 PNG in the cache directory is the picked image.
        File picked = new File(host.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The gallery request is answered with the picked file's uri, as a gallery app would.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        // The profile screen then starts the crop screen for a result, run here by hand.
        Intent cropIntent = shadowOf(host).getNextStartedActivityForResult().intent;
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        // The loading dialog goes away once the crop screen has loaded the image.
        Screens.waitFor(() -> crop.getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment") == null);
        click(crop, R.id.done);
        Screens.waitFor(crop::isFinishing);
        // The crop result reaches the profile screen with no data.
        shadowOf(host).receiveResult(cropIntent, Activity.RESULT_OK, null);

        type(host, R.id.name_view, "New Name");
        click(host, R.id.male_radio_button);
        click(host, R.id.done);
        Screens.waitFor(host::isFinishing);
        User user = AccountManager.getInstance().getCurrentUser();
        assertEquals("New Name", user.getName());
        // Picking the male button saves gender 1.
        assertEquals(1, user.getGender());
        assertTrue(user.getAvatar_uuid() != null);
    }

    @Test
    public void registerProfileLeftBeforeTheAnswerStillSavesTheUser() throws Exception {
        String mobile = newMobile();
        JSONObject ticket = Screens.call(null, "v1/user/new?mobile=" + mobile + "&password=secret1&captcha=" + captcha("new", mobile), null);
        AccountManager.getInstance().login(ticket.toJavaObject(UserTicket.class));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentContainerActivity.class)
                .putExtra("FragmentContainerActivity.BUNDLE_FRAGMENT_CLASS_NAME", RegisterProfileFragment.class.getName());
        ActivityController<FragmentContainerActivity> controller = Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup();
        FragmentContainerActivity host = controller.get();
        click(host, R.id.avatar_view);
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 0);
        // The crop screen's output and its result, as in registerProfileSavesNameGenderAndAvatar.
        try (FileOutputStream out = new FileOutputStream(CropUtil.getCacheFile("register_avatar"))) {
            Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Request code 52 is delivered straight to the profile fragment, in place of the crop
        // screen, just after its output file is written.
        host.getSupportFragmentManager().findFragmentById(R.id.fragment_container).onActivityResult(52, Activity.RESULT_OK, null);
        type(host, R.id.name_view, "Left Early");
        click(host, R.id.female_radio_button);

        // performClick without idling, then destroying the screen at once, so the server's answer
        // can only arrive after the screen is gone.
        host.findViewById(R.id.done).performClick();
        controller.pause().stop().destroy();
        // The saved name shows up on the current user even though the screen was destroyed.
        Screens.waitFor(() -> "Left Early".equals(AccountManager.getInstance().getCurrentUser().getName()));
    }

    @Test
    public void logoutFromSettingsClearsTheAccountAndTheCookie() throws Exception {
        // Logs in through Screens.login before any screen opens, so home starts logged in.
        Screens.login("13800000002", "bob12345");
        HomeActivity home = open(Robolectric.buildActivity(HomeActivity.class).setup());
        click(home, R.id.setting_button);
        // Tapping the login button while logged in asks to confirm logout.
        click(home, R.id.login_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through a message
        assertFalse(AccountManager.getInstance().isLoggedIn());
        // The cookie store must hold nothing for the server's address after logout.
        assertTrue(CookieStore.getInstance(home).loadForRequest(HttpUrl.get(baseUrl)).isEmpty());
        // The button's label must go back to the login text.
        assertEquals(home.getString(R.string.login), ((TextView) home.findViewById(R.id.login_text)).getText().toString());
    }

    private static <T extends Activity> T open(ActivityController<T> controller) {
        return Screens.track(controller).get();
    }

    /**
     * Switches the login request screen to the mobile-number login form.
     */
    private static LoginRequestActivity logInScreen() {
        LoginRequestActivity host = open(Robolectric.buildActivity(LoginRequestActivity.class).setup());
        click(host, R.id.mobile_login_button);
        return host;
    }

    private static String newMobile() {
        // Adds up to 99999999 to 13900000000, always giving an 11-digit number that starts with
        // 139; a remainder of 12345678 gives 13912345678.
        return String.valueOf(13900000000L + System.nanoTime() % 100000000L);
    }

    /** The captcha as the user receives it: the stand-in answers a captcha request with it. */
    private static String captcha(String purpose, String mobile) throws Exception {
        // The purpose names the flow, such as "new" for registration or "cpw" for a password
        // change.
        return Screens.call(null, "v1/user/" + purpose + "/captcha?mobile=" + mobile, null).getString("captcha");
    }

    static void click(Activity activity, int id) {
        // Idling before the tap lets pending work settle; idling after runs what the tap posted.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only sets the text; nothing waits, since setting text posts no network work by itself.
     */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Whether a view on the screen shows the text (AppMsg adds its message to the activity). */
    static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    /**
     * A depth-first search of the view tree; contentEquals compares the text's characters, so a
     * styled CharSequence with the same characters also matches.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
