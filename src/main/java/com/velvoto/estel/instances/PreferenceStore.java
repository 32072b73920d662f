/*
 * Wraps the app's default SharedPreferences in a lazily created singleton and names the keys the
 * app stores. Writes use apply, so they are saved in the background while reads see the new value
 * at once. sessionKeys lists the keys AccountManager removes on logout.
 */
package com.velvoto.estel.instances;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velvoto.estel.App;
import com.velvoto.estel.helper.AppUtils;

public class PreferenceStore {
    public static final String HARDWARE_RECORD = "hardware_record";
    public static final String TICKET = "ticket";
    public static final String USER_JSON = "user_json";
    public static final String PUSH_CLIENT_ID = "push_client_id";
    public static String[] sessionKeys = new String[]{TICKET, USER_JSON};
    private static volatile PreferenceStore instance;

    public SharedPreferences preferences;

    private PreferenceStore(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private PreferenceStore() {
    }

    public static PreferenceStore getInstance() {
        if (instance == null) {
            synchronized (PreferenceStore.class) {
                if (instance == null) {
                    instance = new PreferenceStore(App.getContext());
                }
            }
        }
        return instance;
    }

    public final void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public final String getString(String key, String def) {
        return preferences.getString(key, def);
    }

    public final void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public final boolean getBoolean(String key) {
        // A missing key reads as true.
        return preferences.getBoolean(key, true);
    }

    public boolean getHardWardRecord() {
        // The result is true only when the device is Jelly Bean MR2 or later and the stored flag
        // is true; on older devices the default is false and the stored value cannot make the
        // result true.
        final boolean defValue = AppUtils.isJellyBeanMr2OrLater();
        final boolean hardwareRecord = preferences.getBoolean(HARDWARE_RECORD, defValue);
        return defValue && hardwareRecord;
    }

    public void setHardWardRecord(boolean record) {
        // The same version check applies on write, so older devices store false whatever is
        // passed.
        preferences.edit().putBoolean(HARDWARE_RECORD, AppUtils.isJellyBeanMr2OrLater() && record).apply();
    }
}
