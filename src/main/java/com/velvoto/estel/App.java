/*
 * Sets up app-wide services when the application process starts, and gives the rest of the app the
 * application context and a cached screen size through static accessors. onCreate stores the
 * context first, then checks whether this process is the main one, meaning its name equals the
 * package name. Only in the main process does it build the shared OkHttp client with cookies and a
 * custom User-Agent, start the config fetch, set up Fresco with a disk image cache, and register
 * push and analytics. A push handler is created in every process, and the static getters return
 * null or zero until onCreate has run.
 */
package com.velvoto.estel;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.facebook.common.internal.Supplier;
import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.velvoto.estel.helper.AppUtils;
import com.velvoto.estel.helper.DimenUtils;
import com.velvoto.estel.helper.FileUtils;
import com.velvoto.estel.receivers.MiPushReceiver;
import com.velvoto.estel.service.ConfigService;
import com.velvoto.okhttpclient.CookieJarFactory;
import com.velvoto.okhttpclient.HttpClient;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.util.List;

import li.etc.fresco.OkHttpImageFetcher;

import okhttp3.OkHttpClient;

public class App extends MultiDexApplication {
    /**
     * Set at the top of onCreate; getContext, the screen-size getters and buildUserAgent all read
     * it, so none of them works before that.
     */
    private static Context appContext;

    /**
     * Filled lazily from DimenUtils, where zero or below means not yet measured, so a zero result
     * is measured again on the next call.
     */
    private static int screenWidth;
    private static int screenHeight;
    private static MiPushReceiver.PushHandler pushHandler = null;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        // Finds this process's own entry by pid and treats it as main only when its name equals
        // the package name; any other process of the app skips the one-time setup below.
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        boolean isMainProcess = false;
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                isMainProcess = true;
                break;
            }
        }

        if (isMainProcess) {
            OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
            httpBuilder.cookieJar(CookieJarFactory.create(getApplicationContext()));
            // buildUserAgent reads the static context, which is why appContext has to be assigned
            // before this point.
            httpBuilder.addNetworkInterceptor(new HttpClient.UserAgentInterceptor(buildUserAgent()));
            HttpClient.init(httpBuilder.build());
            // Started after HttpClient.init, so the shared client is already in place when the
            // config action begins.
            ConfigService.startAction("ConfigService.ACTION_FETCH_CONSTANT");

            // image
            DiskCacheConfig config = DiskCacheConfig.newBuilder(getContext())
                    .setBaseDirectoryPathSupplier(new Supplier<File>() {
                        @Override
                        public File get() {
                            // Fresco asks this supplier for the cache base directory; images go
                            // into its image subfolder, capped at 40 MiB (41943040 bytes), 10 MiB
                            // when disk space is low and 2 MiB when it is very low.
                            return FileUtils.getCacheDirectory(getContext(), false);
                        }
                    })
                    .setBaseDirectoryName("image")
                    .setMaxCacheSize(41943040L)
                    .setMaxCacheSizeOnLowDiskSpace(10485760L)
                    .setMaxCacheSizeOnVeryLowDiskSpace(2097152L)
                    .build();

            // Images are fetched through a new default OkHttpClient rather than the one passed to
            // HttpClient.init, so this client has neither the cookie jar nor the User-Agent
            // interceptor.
            ImagePipelineConfig.Builder builder = ImagePipelineConfig.newBuilder(getApplicationContext()).setNetworkFetcher(new OkHttpImageFetcher(new OkHttpClient()));
            builder.setMainDiskCacheConfig(config);
            Fresco.initialize(getApplicationContext(), builder.build());

            // push, analytics
            MiPushClient.registerPush(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
            MobclickAgent.openActivityDurationTrack(false);
            AnalyticsConfig.enableEncrypt(false);
        }

        // Runs in every process, outside the main-process check; the static field keeps a single
        // handler per process.
        if (pushHandler == null) {
            pushHandler = new MiPushReceiver.PushHandler();
        }
    }

    /**
     * Returns null until onCreate has run in this process.
     */
    public static MiPushReceiver.PushHandler getPushHandler() {
        return pushHandler;
    }

    public static Context getContext() {
        return appContext;
    }

    public static int getScreenWidth() {
        if (screenWidth <= 0) {
            screenWidth = DimenUtils.getScreenWidth(appContext);
        }
        return screenWidth;
    }

    public static int getScreenHeight() {
        if (screenHeight <= 0) {
            screenHeight = DimenUtils.getScreenHeight(appContext);
        }
        return screenHeight;
    }

    // User-Agent: app version and channel, OS version, display metrics and android id
    private static String buildUserAgent() {
        WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // For example, densityDpi 480 on a 1080 by 1920 screen gives "480dpi; 1080x1920".
        String display = String.format("%sdpi; %sx%s", Integer.valueOf(metrics.densityDpi),
                Integer.valueOf(metrics.widthPixels), Integer.valueOf(metrics.heightPixels));
        String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing Android id becomes an empty string, which leaves the last segment blank.
        String deviceId = TextUtils.isEmpty(androidId) ? "" : androidId;
        String system;
        // With SDK 23, release 6.0, the display above and id abc, this gives "23/6.0; 480dpi;
        // 1080x1920; abc"; any exception falls back to "unknown".
        try {
            system = String.format("%s/%s; %s; %s", Integer.valueOf(Build.VERSION.SDK_INT), Build.VERSION.RELEASE, display, deviceId);
        } catch (Exception e) {
            e.printStackTrace();
            system = "unknown";
        }
        // Gives, for example, "Estel V.C (Android 23/6.0; 480dpi; 1080x1920; abc)", where V is the
        // version name and C the channel name.
        return String.format("Estel %s.%s (Android %s)", AppUtils.getVersionName(), AppUtils.getChannelName(), system);
    }
}
