/*
 * Loads the saved recording draft when a dialog button is clicked: a ReadDraftTask reads the .info
 * file from VideoHelper.getRecordInfoFile off the main thread, and its result opens
 * VideoRecordActivity through the activity given to the constructor.
 */
package com.velvoto.estel.helper;

import android.app.Activity;
import android.content.DialogInterface;

import com.velvoto.estel.App;
import com.velvoto.estel.bus.event.RecordEvent;
import com.velvoto.estel.io.ReadDraftTask;
import com.velvoto.estel.ui.video.record.VideoRecordActivity;

import java.io.File;

/**
 * 读取草稿点击事件
 */
public final class ReadDraftClickListener implements DialogInterface.OnClickListener {
    final Activity activity;

    public ReadDraftClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        File recordInfo = VideoHelper.getRecordInfoFile(App.getContext());
        AppUtils.executeAsyncTask(new ReadDraftTask() {
            @Override
            protected void onPostExecute(RecordEvent model) {
                // A null result means no draft could be read, so nothing is opened.
                if (model != null) {
                    VideoRecordActivity.launch(activity, model);
                }
            }
        }, new File[]{recordInfo});
    }
}
