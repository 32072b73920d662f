/*
 * Static helpers built on App.getContext(): package version and channel metadata, API-level
 * checks, time formatting, image URLs from the server pattern, device identifiers, and bitmap and
 * drawable tweaks. Most methods catch exceptions and return a neutral value (null, 0 or an empty
 * string), so callers must expect those. The image builders take both the pattern and the
 * placeholder regex from ServiceConstants.
 */
package com.velvoto.estel.helper;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.velvoto.estel.App;
import com.velvoto.estel.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

public final class AppUtils {

    /**
     * Looks up a fixed package name rather than the context's own; returns null if the lookup
     * throws.
     */
    public static String getVersionName() {
        try {
            return App.getContext().getPackageManager().
                    getPackageInfo("com.velvoto.estel", 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns 0 on failure, which AppUpdateChecker treats as unknown and skips its checks.
     */
    public static int getVersionCode() {
        try {
            return App.getContext().getPackageManager().
                    getPackageInfo("com.velvoto.estel", 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String getChannelName(){
        String channelName = "";
        try {
            // Reads the "channel" manifest meta-data entry. The result is "" when the entry is
            // absent, and also when there is no meta-data at all, because the resulting exception
            // is caught.
            ApplicationInfo appInfo = App.getContext().getPackageManager().getApplicationInfo(App.getContext().getPackageName(), PackageManager.GET_META_DATA);
            Object name = appInfo.metaData.get("channel");
            if (name != null) {
                channelName = name.toString();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return channelName;
    }


    public static boolean isJellyBeanMr2OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * From API 11 a plain execute runs tasks one at a time, so the thread pool is used to let
     * several tasks run at once.
     */
    @SuppressLint("NewApi")
    public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
        //3.0(11)及以上版本使用线程池并发执行
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            asyncTask.execute(params);
        }
    }

    public static boolean isTranslucentStatus() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
    
    /**
     * Picks the largest unit that fits and divides with truncation: 90 s gives 1 minute and 7,200
     * s gives 2 hours. Months are 30-day blocks and years 365-day blocks. The count is passed
     * twice, once to choose the plural form and once as the format argument.
     */
    public static String formatTimeAgo(long lastTime) {
        int current = (int) (System.currentTimeMillis() / 1000);
        long last = lastTime / 1000;

        int duration = (int) (current - last);
        int count;
        int ago;

        // A future or equal timestamp gives a non-positive duration, which is shown as one second
        // ago.
        if (duration <= 0) {
            count = 1;
            ago = R.plurals.x_seconds_ago;
        } else {
            if (duration <= 60) {
                count = duration;
                ago = R.plurals.x_seconds_ago;
            } else if (duration > 60 && duration <= 60 * 60) {
                count = duration / 60;
                ago = R.plurals.x_minutes_ago;
            } else if (duration > 60 * 60 && duration <= 60 * 60 * 24) {
                count = duration / (60 * 60);
                ago = R.plurals.x_hours_ago;
            } else if (duration > 60 * 60 * 24 && duration <= 60 * 60 * 24 * 30) {
                count = duration / (60 * 60 * 24);
                ago = R.plurals.x_days_ago;
            } else if (duration > 60 * 60 * 24 * 30 && duration <= 60 * 60 * 24 * 365) {
                count = duration / (60 * 60 * 24 * 30);
                ago = R.plurals.x_months_ago;
            } else if (duration > 60 * 60 * 24 * 365) {
                count = duration / (60 * 60 * 24 * 365);
                ago = R.plurals.x_years_ago;
            } else {
                count = 0;
                ago = R.plurals.x_seconds_ago;
            }
        }

        return App.getContext().getResources().getQuantityString(ago, count, count);
    }

    public static String formatDate(long time){
        // A new formatter is made on each call because SimpleDateFormat must not be shared across
        // threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
        return format.format(new Date(time));
    }

    //获取用户当前可见Activity
    @Nullable
    public static String getTopActivityName(){
        String activityName = null;
        ActivityManager am = (ActivityManager)App.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first running task is requested. The result is null if the list is null or
        // empty.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks != null && !tasks.isEmpty()) {
            activityName = tasks.get(0).topActivity.getClassName();
        }

        return activityName;
    }

    @Nullable
    public static String buildImageUrl(@Nullable String uuid, int width, String format){
        if (TextUtils.isEmpty(uuid)) {
            return null;
        }

        String pattern = ServiceConstants.getImageUrlPattern();
        Matcher matcher = ServiceConstants.imageUrlPlaceholderPattern.matcher(pattern);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; matcher.find(); i++) {
            if (i == 0) {
                matcher.appendReplacement(sb, uuid);
            } else if (i == 1) {
                matcher.appendReplacement(sb, String.valueOf(width));
            } else if (i == 2) {
                matcher.appendReplacement(sb, format);
            }
        }
        matcher.appendTail(sb);

        return sb.toString();
    }

    @Nullable
    public static Uri buildImageUri(@Nullable String uuid, int width){
        if (TextUtils.isEmpty(uuid)) {
            return null;
        }

        String pattern = ServiceConstants.getImageUrlPattern();
        Matcher matcher = ServiceConstants.imageUrlPlaceholderPattern.matcher(pattern);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; matcher.find(); i++) {
            if (i == 0) {
                matcher.appendReplacement(sb, uuid);
            } else if (i == 1) {
                matcher.appendReplacement(sb, String.valueOf(width));
            } else if (i == 2) {
                matcher.appendReplacement(sb, "webp");
            }
        }
        matcher.appendTail(sb);

        return Uri.parse(sb.toString());
    }

    @NonNull
    public static String getDeviceUuid() {
        String uuid = "";
        try {
            String androidId = Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            TelephonyManager tm = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            uuid = tm.getDeviceId() + androidId;

        } catch (Exception ignored) {

        }
        return uuid;
    }

    public static boolean isScreenLocked() {
        KeyguardManager myKM = (KeyguardManager) App.getContext().getSystemService(Context.KEYGUARD_SERVICE);
        // True while the keyguard restricts input, that is, while the lock screen is up.
        return myKM.inKeyguardRestrictedInputMode();
    }

    /**
     * 缩放图片
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int targetWidth) {
        Bitmap scaledBitmap = bitmap;
        if (bitmap.getWidth() >= targetWidth) {
            int width = bitmap.getWidth();
            float cropRatio = (float) width / targetWidth;
            int targetHeight = (int) (bitmap.getHeight() / cropRatio);
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
        }
        return scaledBitmap;
    }

    @SuppressWarnings("deprecation")
    public static Drawable tintDrawable(Context context, int drawableId, int color) {
        Drawable drawable = context.getResources().getDrawable(drawableId);
        drawable = DrawableCompat.wrap(drawable);
        // Wrapping, then mutating before tinting, gives this drawable its own state, so the tint
        // does not spread to other drawables loaded from the same resource.
        DrawableCompat.setTint(drawable.mutate(), color);
        return drawable;
    }

    public static Drawable tintDrawableFromApp(int drawableId, int color) {
        return tintDrawable(App.getContext(), drawableId, color);
    }
}
