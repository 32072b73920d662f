/*
 * Deletes the whole recording directory from VideoHelper.getRecordDir through
 * FileService.deletePath whenever any dialog button wired to this listener is clicked, ignoring
 * which button it was.
 */
package com.velvoto.estel.helper;

import android.content.DialogInterface;

import com.velvoto.estel.App;
import com.velvoto.estel.service.FileService;

import java.io.File;

/**
 * 删除录制目录
 */
public final class DeleteRecordClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        File recordDir = VideoHelper.getRecordDir(App.getContext());
        FileService.deletePath(recordDir.getAbsolutePath());
    }
}
