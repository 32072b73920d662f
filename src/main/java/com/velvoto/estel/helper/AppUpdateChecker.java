/*
 * Decides whether the installed build is behind the server's version info and then shows an update
 * prompt, forces the user to update or quit, or starts a silent download on Wi-Fi. The constructor
 * copies the version fields from ServiceConstants once, so an existing instance does not see later
 * changes. checkUpdate compares them with the installed code and routes to showUpdateDialog or
 * DownLoadAppService. Both paths share the "ignore_update_timestamp" preference, which limits
 * optional prompts to one a day.
 */
package com.velvoto.estel.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.velvoto.estel.R;
import com.velvoto.estel.instances.PreferenceStore;
import com.velvoto.estel.model.VersionInfo;
import com.velvoto.estel.service.DownLoadAppService;

/**
 * 检测是否需要更新应用
 */
public final class AppUpdateChecker {
    /**
     * Minimum version the server still accepts; a lower installed code takes the forced path. It
     * stays 0 without version info, which disables that check.
     */
    private int leastVersionCode;
    int latestVersionCode;

    /**
     * 0 when the package lookup fails, and a 0 here disables both checks in checkUpdate.
     */
    private int versionCode = AppUtils.getVersionCode();
    String updateUrl;
    private String updateContent;

    public AppUpdateChecker() {
        VersionInfo versionInfo = ServiceConstants.getServiceConstant();
        if (versionInfo != null) {
            latestVersionCode = versionInfo.getLatest_version_code();
            leastVersionCode = versionInfo.getLeast_version_code();
            updateUrl = versionInfo.getUpdate_url();
            updateContent = versionInfo.getUpdate_content();
        }
    }

    /**
     * Returns true when a dialog was shown or a background download started. The forced case wins:
     * installed 98, least 99, latest 100 always gets the non-cancelable dialog. Installed 99 only
     * triggers the latest check, which prompts at once if showOlderVersion is set and is otherwise
     * throttled.
     */
    public final boolean checkUpdate(Context context, boolean showOlderVersion) {
        boolean isLeastUpdate = versionCode != 0 && leastVersionCode != 0 && leastVersionCode > versionCode;
        boolean isLatestUpdate = versionCode != 0 && latestVersionCode != 0 && latestVersionCode > versionCode;

        if (isLeastUpdate) {
            return showUpdateDialog(context, true);
        } else if (isLatestUpdate) {
            if (showOlderVersion) {
                return showUpdateDialog(context, false);
            } else {
                // A missing timestamp reads as 0, so the first optional check always passes the
                // one-day gap.
                if (System.currentTimeMillis() - PreferenceStore.getInstance().preferences.getLong("ignore_update_timestamp", 0L) > DateUtils.DAY_IN_MILLIS
                        && !TextUtils.isEmpty(updateUrl)) {
                    if (NetworkUtils.isWifi()) {
                        // Stamping before the download starts means no further automatic attempt
                        // for a day, even if the download fails.
                        PreferenceStore.getInstance().putLong("ignore_update_timestamp", System.currentTimeMillis());
                        //wifi下自动后台下载
                        DownLoadAppService.startDownload(updateUrl, "type_background_download", latestVersionCode);
                        return true;
                    } else {
                        return showUpdateDialog(context, false);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Always returns true. A forced dialog gets an exit button and cannot be cancelled, so the
     * user can only leave by updating or quitting.
     */
    private boolean showUpdateDialog(Context context, final boolean isForceUpdate) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(R.string.update_app_title);
        if (!TextUtils.isEmpty(updateContent)) {
            dialogBuilder.setMessage(updateContent);
        }

        dialogBuilder.setPositiveButton(R.string.update_app_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!TextUtils.isEmpty(updateUrl)) {
                    DownLoadAppService.startDownload(updateUrl, "type_notification_download", latestVersionCode);
                }

                // A forced update ends the process right after the download request, even when no
                // URL was available.
                if (isForceUpdate) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                }
            }
        });

        if (isForceUpdate) {
            dialogBuilder.setNegativeButton(R.string.update_app_exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //结束程序
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                }
            });

        } else {
            dialogBuilder.setNegativeButton(R.string.update_app_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining suppresses both the automatic prompt and the Wi-Fi download for
                    // the next day.
                    PreferenceStore.getInstance().putLong("ignore_update_timestamp", System.currentTimeMillis());
                }
            });
        }

        if (isForceUpdate) {
            dialogBuilder.setCancelable(false);
        }

        dialogBuilder.create().show();
        return true;
    }

}
