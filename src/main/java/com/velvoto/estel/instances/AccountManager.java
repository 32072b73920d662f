/*
 * Keeps the signed-in user's ticket and profile in memory in a lazily created singleton, backed by
 * PreferenceStore so both survive a restart. login stores the ticket and the user as JSON in
 * preferences and adds a token cookie for the API host. The getters read the in-memory field
 * first, fall back to preferences and cache what they load. logout clears the fields, the session
 * preference keys, the follow cache, all cookies and a cached file. The push client id is kept
 * apart from the session: it is stored in preferences and handed to ConfigService by
 * registerPushClientId.
 */
package com.velvoto.estel.instances;

import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.velvoto.estel.App;
import com.velvoto.estel.api.ApiUrls;
import com.velvoto.estel.helper.FileUtils;
import com.velvoto.estel.model.User;
import com.velvoto.estel.model.UserTicket;
import com.velvoto.estel.service.ConfigService;
import com.velvoto.estel.service.FileService;
import com.velvoto.okhttpclient.CookieStore;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * 当前登陆用户的一些信息
 */
public class AccountManager {
    /**
     * volatile so that the double-checked lock in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile AccountManager instance = null;
    /**
     * In-memory caches; null means not loaded yet or logged out, and the getters then reload from
     * preferences.
     */
    private User user;
    private String ticket;

    private AccountManager(){
    }

    /**
     * The unsynchronized first check skips the lock once the instance exists, and the second check
     * inside the lock stops two threads that both saw null from each creating one.
     */
    public static AccountManager getInstance() {
        if (instance == null) {
            synchronized (AccountManager.class) {
                if (instance == null) {
                    instance = new AccountManager();
                }
            }
        }
        return instance;
    }

    public String getTicket() {
        if(ticket != null) {
            return ticket;
        }

        // An empty stored string counts as missing, so ticket stays null and the next call reads
        // preferences again.
        final String storedTicket = PreferenceStore.getInstance().getString(PreferenceStore.TICKET, null);
        if(!TextUtils.isEmpty(storedTicket)) {
            ticket = storedTicket;
        }

        return ticket;
    }

    public static void setPushClientId(String clientId) {
        PreferenceStore.getInstance().putString(PreferenceStore.PUSH_CLIENT_ID, clientId);
    }

    public static void registerPushClientId() {
        final String clientId = PreferenceStore.getInstance().getString(PreferenceStore.PUSH_CLIENT_ID, null);
        // Nothing is sent until a client id has been stored, for example by the push registration
        // callback.
        if(!TextUtils.isEmpty(clientId)) {
            Bundle bundle = new Bundle();
            bundle.putString("bundle_reg_id", clientId);
            ConfigService.startActionWithExtras("ConfigService.ACTION_REGISTER_REG_ID", bundle);
        }
    }

    /**
     * userTicket must not be null; its ticket is written to preferences and also added as a cookie
     * named token for the host of the API base URL, so later requests carry it.
     */
    public final void login(UserTicket userTicket) {
        this.ticket = userTicket.getTicket();
        this.user = userTicket.getUser();

        PreferenceStore.getInstance().putString(PreferenceStore.TICKET, ticket);
        PreferenceStore.getInstance().putString(PreferenceStore.USER_JSON, JSON.toJSONString(this.user));

        CookieStore.getInstance(App.getContext()).add(
                new Cookie.Builder()
                        .domain(HttpUrl.get(ApiUrls.getBaseUrl()).host())
                        .name("token")
                        .value(this.ticket)
                        .build()
        );
    }

    /**
     * Replaces the cached user and its stored JSON without touching the ticket or the cookie.
     */
    public final void saveUser(User user) {
        this.user = user;
        PreferenceStore.getInstance().putString(PreferenceStore.USER_JSON, JSON.toJSONString(this.user));
    }

    /**
     * 当前用户的id
     *
     * @return userUuid
     */
    public String getCurrentUserUuid() {

        // Goes through getCurrentUser, so it may load the user from preferences; null when nobody
        // is logged in.
        User user = getCurrentUser();

        if (user != null) {
            return user.getUuid();
        } else {
            return null;
        }
    }

    // 获取当前用户
    public User getCurrentUser() {
        if (user != null) {
            return user;
        }

        // Falls back to the JSON saved by login or saveUser; a parse failure is printed and leaves
        // user null, so callers see no user.
        final String userJson = PreferenceStore.getInstance().getString(PreferenceStore.USER_JSON, null);
        if (!TextUtils.isEmpty(userJson)) {
            try {
                user = JSON.parseObject(userJson, User.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return user;
    }

    // 用户是否已登陆
    public boolean isLoggedIn() {
        // Depends only on a user being found in memory or preferences, not on the ticket.
        final User user = getCurrentUser();
        return user != null;
    }

    public final void logout() {
        this.ticket = null;
        this.user = null;
        // Only the session keys are removed, so the push client id and other settings stay; apply
        // makes reads see the removal at once, so getCurrentUser finds no JSON afterwards.
        for (String key : PreferenceStore.sessionKeys) {
            PreferenceStore.getInstance().preferences.edit().remove(key).apply();
        }
        FollowStateStore.getInstance().clear();
        CookieStore.getInstance(App.getContext()).removeAll();

        // 友盟
        MobclickAgent.onProfileSignOff();

        // 删除文件
        FileService.deletePath(new File(FileUtils.getFilesDirectory(App.getContext(), false), "self.cache").getAbsolutePath());
    }
}
