/*
 * Loads saved drafts in the background. Each entry of the videos directory is read through
 * ReadDraftTask.readDraft and kept only when its info parses and both its video and cover files
 * exist. Entries that fail these checks are deleted from disk, so loading also prunes broken
 * drafts.
 */
package com.velvoto.estel.io;

import android.os.AsyncTask;

import com.velvoto.estel.App;
import com.velvoto.estel.bus.event.RecordEvent;
import com.velvoto.estel.helper.FileUtils;
import com.velvoto.estel.helper.VideoHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 读取草稿的数据，不完整的草稿会被删除
 */
public class DraftLoadTask extends AsyncTask<Object, Object, List<RecordEvent>> {
    @Override
    protected List<RecordEvent> doInBackground(Object... params) {
        File videosDir = VideoHelper.getVideosDir(App.getContext());
        File[] videoFiles = videosDir.listFiles();
        // An empty or unlistable directory gives null rather than an empty list, so callers must
        // handle both.
        if (videoFiles == null || videoFiles.length <= 0) {
            return null;
        }

        List<File> files = Arrays.asList(videoFiles);
        Collections.sort(files, new VideoHelper.FileNameComparator());
        ArrayList<RecordEvent> recordList = new ArrayList<>();
        for (File file : files) {
            RecordEvent recordEvent = ReadDraftTask.readDraft(VideoHelper.getInfoFile(file));

            boolean result = (recordEvent != null
                    && VideoHelper.getVideoFile(file).exists()
                    && VideoHelper.getCoverFile(file).exists());

            if (result) {
                recordList.add(recordEvent);
            } else {
                FileUtils.deleteRecursively(file);
            }
        }

        return recordList;
    }

}
