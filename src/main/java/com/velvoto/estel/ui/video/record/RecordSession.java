/*
 * Holds a recording's setup: it parses the record info passed in the starting intent, gives it a
 * destination folder when none is set, saves it back as JSON, and for sessions that already had a
 * folder loads earlier clips in the background. initRecordInfo must run before the getters return
 * anything useful and before loadClips, whose state argument is its return value. The camera error
 * listener shows its alerts on the activity field, which the owner must set first.
 */
package com.velvoto.estel.ui.video.record;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.devspark.appmsg.AppMsg;
import com.alibaba.fastjson.JSON;
import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.bus.event.RecordEvent;
import com.velvoto.estel.helper.AppUtils;
import com.velvoto.estel.helper.VideoHelper;
import com.velvoto.estel.recorder.model.TimeRange;
import com.velvoto.estel.recorder.task.ClipListLoadTask;
import com.velvoto.estel.service.FileService;
import com.velvoto.estel.view.dialog.LoadingDialogFragment;

import java.io.File;
import java.util.List;

import li.etc.camera.callback.CameraErrorListener;

public final class RecordSession {
    /**
     * Receives the restored clips when loadClips finishes; it is not called when no loading is
     * done.
     */
    public interface ClipsListener {
        void onClipsLoaded(List<TimeRange> clips);
    }

    Activity activity;

    /**
     * 录制的文件目录路径
     */
    private File recordDir;

    /**
     * 开始录制传过来的信息
     */
    private RecordEvent recordEvent;

    private CameraErrorListener cameraErrorListener = new CameraErrorListener() {
        @Override
        public final void onCameraError() {
            // Clears any alert already on screen so repeated errors don't stack; the closed
            // callback does the same.
            AppMsg.cancelAll();
            AppMsg.makeText(activity, R.string.camera_unknown_error, AppMsg.STYLE_ALERT).show();
        }

        @Override
        public final void onCameraDisconnected() {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Dialog_Alert_Dark);
            AlertDialog dialog = builder.setMessage(R.string.camera_permission_disable).setPositiveButton(R.string.ok, null).create();
            dialog.show();
        }

        @Override
        public final void onCameraClosed() {
            AppMsg.cancelAll();
            AppMsg.makeText(activity, R.string.camera_unknown_error, AppMsg.STYLE_ALERT).show();
        }
    };

    public final CameraErrorListener getCameraErrorListener() {
        return cameraErrorListener;
    }

    public final File getRecordDir() {
        return recordDir;
    }

    public final RecordEvent getRecordEvent() {
        return recordEvent;
    }

    /**
     * Return codes: 0 when the intent carries no info (recordEvent stays null), 1 when the info
     * already names a destination folder, 2 when a new one was made. Example: info with an empty
     * destination gets a folder under the videos dir named after the current milliseconds, and 2
     * is returned.
     */
    public final int initRecordInfo(Intent intent) {
        int retCode = 0;
        recordDir = VideoHelper.getRecordDir(App.getContext());

        String recordInfo = intent.getStringExtra("bundle_record_info");

        if (!TextUtils.isEmpty(recordInfo)) {
            recordEvent = JSON.parseObject(recordInfo, RecordEvent.class);
            if (TextUtils.isEmpty(recordEvent.getDstDirPath())) {
                recordEvent.setDstDirPath(new File(VideoHelper.getVideosDir(App.getContext()), String.valueOf(System.currentTimeMillis())).getAbsolutePath());
                retCode = 2;
            } else {
                retCode = 1;
            }
            // Written back in both case 1 and case 2, so the saved file always includes the
            // destination folder.
            FileService.saveStringToFile(VideoHelper.getRecordInfoFile(App.getContext()).getAbsolutePath(), JSON.toJSONString(recordEvent));
        }
        return retCode;
    }

    public final void loadClips(int recordInfoState, FragmentManager fragmentManager, ClipsListener listener) {
        // Only state 1 restores clips, since a newly named folder (state 2) has none; for 0 and 2
        // the listener is never called.
        if (recordInfoState == 1) {
            // 读取先前的录制片段
            AppUtils.executeAsyncTask(new ClipListLoadTask() {
                @Override
                protected final void onPreExecute() {
                    // The loading dialog brackets the task's background work: shown here, hidden
                    // before the clips are handed to the listener.
                    LoadingDialogFragment.newInstance().showLoading(fragmentManager);
                }

                @Override
                protected final void onPostExecute(List<TimeRange> list) {
                    LoadingDialogFragment.hideLoading(fragmentManager);
                    listener.onClipsLoaded(list);
                }
            });
        }
    }
}
