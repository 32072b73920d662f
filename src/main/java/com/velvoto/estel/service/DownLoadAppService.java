/*
 * Downloads an APK over HTTP into an update_app cache folder on the IntentService worker thread,
 * then either posts a tap-to-install notification or opens the installer directly. Each request
 * carries a URL, a mode string and a version code. The version code names the file, so a file
 * already present for that version skips the download. In the foreground mode the worker posts
 * state messages to a main-looper handler. That handler owns the progress notification: it cancels
 * it on failure, and on completion cancels it, launches the installer and stops the service. The
 * notification fields are set before any message is sent, because the handler reads them.
 */
package com.velvoto.estel.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.helper.FileUtils;
import com.velvoto.estel.helper.StringUtils;
import com.velvoto.estel.helper.DimenUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadAppService extends IntentService {
    /**
     * Created in onCreate on the main looper, so notification updates run on the main thread while
     * downloadApk runs on the worker thread.
     */
    private DownLoadHandler handler;
    /**
     * Assigned per request from the version code and read by installApk and the install intent, so
     * it must be set before either runs.
     */
    private File apkFile;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Used as Message.what codes for DownLoadHandler; STATE_IDLE is handled as a no-op.
     */
    public final int STATE_IDLE = 0;
    public final int STATE_DOWNLOADING = 1;
    public final int STATE_COMPLETE = 2;
    public final int STATE_FAILED = 3;

    /**
     * Last percentage sent to the handler; written on the worker thread and reset to 0 by the
     * handler on completion, so a later foreground download in the same instance reports from zero
     * again.
     */
    private int progress = 0;
    /**
     * One id per service instance, so every progress update replaces the same notification and
     * cancel removes exactly that one.
     */
    private int notificationId = DimenUtils.generateId();

    public DownLoadAppService() {
        super(DownLoadAppService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new DownLoadHandler(Looper.getMainLooper());
    }

    /**
     * Lets callers without a Context queue a request through the application context; the extra
     * keys must match those read in onHandleIntent, and a non-positive versionCode makes the
     * request a no-op.
     */
    public static void startDownload(String url, String type, int versionCode) {
        Context context = App.getContext();
        Intent intent = new Intent(App.getContext(), DownLoadAppService.class);

        intent.putExtra("intent_url", url);
        intent.putExtra("intent_update_type", type);
        intent.putExtra("intent_download_versionCode", versionCode);

        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String type = intent.getStringExtra("intent_update_type");
        String url = intent.getStringExtra("intent_url");
        int versionCode = intent.getIntExtra("intent_download_versionCode", 0);

        // The version code names the APK, so without one there is no file to reuse or create and
        // the request is dropped without any notification.
        if (versionCode <= 0) {
            return;
        }

        // For example, versionCode 42 gives 42.apk inside update_app, so a repeated request for
        // version 42 finds the file and skips the download.
        String filename = String.format("%s.apk", String.valueOf(versionCode));
        apkFile = new File(getDownloadDir(), filename);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Background mode downloads silently without progress, then posts one notification whose
        // tap opens the package installer; a mode string matching neither branch does nothing.
        if (StringUtils.equalsNullSafe(type, "type_background_download")) {

            String downloaded = App.getContext().getString(R.string.app_name) + App.getContext().getString(
                    R.string.update_app_install_notification_title);
            String downloading = App.getContext().getString(R.string.app_name) + App.getContext().getString(
                    R.string.update_app_install_notification_title);
            String text = App.getContext().getString(R.string.update_app_install_notification_content);

            Intent installApkIntent = new Intent(Intent.ACTION_VIEW);
            installApkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installApkIntent.setAction(Intent.ACTION_VIEW);
            installApkIntent.setDataAndType(Uri.parse("file://" + apkFile.getAbsolutePath()),
                    "application/vnd.android.package-archive");

            // A fresh request code per call keeps this PendingIntent from matching earlier ones;
            // FLAG_UPDATE_CURRENT only matters if one does match.
            PendingIntent pendingIntent = PendingIntent.getActivity(App.getContext(), DimenUtils.generateId(),
                    installApkIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder = new NotificationCompat.Builder(App.getContext())
                    .setContentTitle(downloaded)
                    .setContentText(text)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setAutoCancel(true)
                    .setTicker(downloading);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder = notificationBuilder.setWhen(System.currentTimeMillis());

            // An existing file for this version is treated as already downloaded, so only the
            // notification is posted.
            if (apkFile.exists()) {
                notificationManager.notify(notificationId, notificationBuilder.build());
            } else {
                // 真正开始下载
                if (downloadApk(url, true)) {
                    // Posted only on success; on failure in this mode notifyError stays silent and
                    // downloadApk has already removed the partial file.
                    notificationManager.notify(notificationId, notificationBuilder.build());
                }
            }

        } else if (StringUtils.equalsNullSafe(type, "type_notification_download")) {
            // 测试数据文件是否存在
            if (apkFile.exists()) {
                //直接进行安装
                installApk();
            } else {

                // Foreground mode builds a progress notification starting at 0% that the handler
                // then updates; it must exist before the first STATE_DOWNLOADING message is
                // handled.
                String title = App.getContext().getString(R.string.update_app_notification_title);
                String ticker = App.getContext().getString(R.string.update_app_notification_ticker);
                String content = App.getContext().getString(R.string.update_app_downloading);

                notificationBuilder = new NotificationCompat.Builder(App.getContext())
                        .setContentTitle(title)
                        .setContentText(content + " 0%")
                        .setProgress(100, 0, false)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setAutoCancel(true)
                        .setTicker(ticker);
                notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), 0));
                notificationBuilder = notificationBuilder.setWhen(System.currentTimeMillis());

                // 真正开始下载
                handler.obtainMessage(STATE_DOWNLOADING, 0).sendToTarget();
                // Clears earlier APKs, including those of other versions, before writing;
                // downloadApk calls getDownloadDir again, which recreates the folder.
                FileUtils.deleteRecursively(getDownloadDir());
                if (downloadApk(url, false)) {
                    // The handler then cancels the progress notification, launches the installer
                    // and stops the service.
                    handler.obtainMessage(STATE_COMPLETE, 0).sendToTarget();
                }
            }
        }
    }

    /**
     * 下载apk文件
     *
     * @param url        文件url
     * @param background 是否后台下载
     * @return 下载结果
     */
    private boolean downloadApk(String url, boolean background) {
        HttpURLConnection connection = null;
        InputStream is = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        // Starts true and is cleared by every failure path: a null stream fails without an
        // exception, and a non-200 status throws into the catch block.
        boolean success = true;

        try {

            // makes sure the download directory exists
            getDownloadDir();
            URL apkUrl = new URL(url);
            connection = (HttpURLConnection) apkUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();

            int responseCode = connection.getResponseCode();
            // Any status other than 200 counts as a failure.
            if (responseCode == HttpURLConnection.HTTP_OK) {

                // getContentLength returns -1 when the server sends no length; the length > 0 test
                // below then keeps progress from being reported.
                int length = connection.getContentLength();
                is = connection.getInputStream();

                if (is != null) {
                    fos = new FileOutputStream(apkFile);
                    bos = new BufferedOutputStream(fos);

                    byte[] buffer = new byte[8 * 1024]; // Adjust if you want
                    int count;
                    int totalRead = 0;
                    while ((count = is.read(buffer)) != -1) {
                        bos.write(buffer, 0, count);
                        totalRead += count;
                        if (!background) {
                            // The long product avoids int overflow on large files; for example,
                            // 3,000,000 of 6,000,000 bytes gives 300,000,000 / 6,000,000 = 50.
                            int p = (int) ((totalRead * 100L) / length);
                            // Only increases are sent, so there is about one message per percent
                            // rather than one per 8 KB buffer.
                            if (length > 0 && p - progress > 0) {
                                progress = p;
                                handler.obtainMessage(STATE_DOWNLOADING, progress).sendToTarget();
                            }
                        }
                    }

                    bos.flush();
                    bos.close();
                } else {
                    success = false;
                }
            } else {
                success = false;
                // Thrown only to reach the catch block, which logs it and reports the failure like
                // any other I/O error.
                throw new RuntimeException("连接下载出错");
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
            notifyError(background);
        } finally {
            // Runs on every path; each close failure is caught and reported on its own, so one
            // failing close does not skip the rest.
            if (connection != null) {
                connection.disconnect();
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    notifyError(background);
                }
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    notifyError(background);
                }
            }

            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    notifyError(background);
                }
            }
        }

        // On any failure the whole update folder is deleted, so no partial APK remains for the
        // exists() shortcut in onHandleIntent to treat as complete.
        if (!success) {
            notifyError(background);
            FileUtils.deleteRecursively(getDownloadDir());
        }

        return success;
    }

    /**
     * 安装apk文件
     */
    private void installApk() {
        // 通过Intent安装APK文件
        Intent i = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is required because the installer is started from the application context
        // rather than from an activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setAction(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse("file://" + apkFile.getAbsolutePath()), "application/vnd.android.package-archive");
        App.getContext().startActivity(i);
    }

    /**
     * 提示错误
     */
    private void notifyError(boolean background) {
        // Only foreground downloads report errors, and the handler reacts by cancelling the
        // progress notification; the attached message text is not shown by the handler.
        if (!background) {
            Message msg = handler.obtainMessage(STATE_FAILED, App.getContext().getString(R.string.update_app_error));
            handler.sendMessage(msg);
        }
    }

    /**
     * Resolves the update_app folder under FileUtils.getCacheDirectory and creates it if absent;
     * the download and the cleanup both rely on this one location.
     */
    private static File getDownloadDir() {
        File dir = FileUtils.getCacheDirectory(App.getContext(), true);
        File file = new File(dir, "update_app");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Runs on the main looper and applies state messages to the shared notification fields; for
     * STATE_DOWNLOADING, obj carries the percentage as an Integer.
     */
    private final class DownLoadHandler extends Handler {
        public DownLoadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg == null) {
                return;
            }

            switch (msg.what) {
                case STATE_IDLE:
                    break;

                case STATE_DOWNLOADING:
                    // The same percentage value drives both the bar and the text, for example 37
                    // gives a bar at 37 of 100 and the text ending in 37%.
                    notificationBuilder.setProgress(100, StringUtils.parseIntOrZero(msg.obj.toString()), false);
                    notificationBuilder.setContentText(App.getContext().getString(R.string.update_app_downloading) + " " + msg.obj.toString() + "%");
                    notificationManager.notify(notificationId, notificationBuilder.build());
                    break;

                case STATE_COMPLETE:
                    // Reset so a later foreground download in this instance reports from 0.
                    progress = 0;
                    notificationManager.cancel(notificationId);
                    installApk();
                    // The service stops itself only after the installer has been launched.
                    stopSelf();
                    break;

                case STATE_FAILED:
                    notificationManager.cancel(notificationId);
                    break;
            }

        }
    }
}
