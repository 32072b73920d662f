/*
 * Builds, off the main thread, a list of time ranges for the recorded clips in the clips
 * directory, deleting any file that does not yield a range. doInBackground sorts the files with
 * VideoHelper.FileNameComparator and hands each one to readClip, which probes it through the
 * MediaMetadataRetriever held in the field. The retriever is created at the start of
 * doInBackground and released at its end, so readClip only works while a run is in progress.
 */
package com.velvoto.estel.recorder.task;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.velvoto.estel.App;
import com.velvoto.estel.helper.FileUtils;
import com.velvoto.estel.helper.StringUtils;
import com.velvoto.estel.helper.VideoHelper;
import com.velvoto.estel.recorder.model.TimeRange;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 读取片段目录中的片段列表
 */
public class ClipListLoadTask extends AsyncTask<Object, Object, List<TimeRange>> {
    private MediaMetadataRetriever metadataRetriever;

    @Override
    protected List<TimeRange> doInBackground(Object... params) {
        metadataRetriever = new MediaMetadataRetriever();

        // Stays null when the directory is missing or holds no files; an empty list comes back
        // only when every file was rejected.
        List<TimeRange> result = null;

        File clipsDir = VideoHelper.getClipsDir(App.getContext());
        if (clipsDir.exists()) {
            File[] files = clipsDir.listFiles();
            if (files != null && files.length > 0) {
                List<File> entries = Arrays.asList(files);
                Collections.sort(entries, new VideoHelper.FileNameComparator());

                result = new ArrayList<>();
                for (File file : entries) {
                    TimeRange timeRange = readClip(file);
                    if (timeRange != null) {
                        // 合法片段
                        result.add(timeRange);
                    } else {
                        // 非法片段
                        FileUtils.deleteFile(file);
                    }
                }
            }
        }

        try {
            metadataRetriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns a range only for a positive metadata duration and a name containing ".mp4", taking
     * the start from the text before it: "1500.mp4" lasting 3000 gives TimeRange(1500, 3000). An
     * unreadable file is only logged, keeps duration 0 and returns null, so the caller deletes it.
     */
    private TimeRange readClip(File file) {
        long duration = 0L;
        try {
            metadataRetriever.setDataSource(file.getAbsolutePath());
            String metaDuration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = StringUtils.parseLongOrZero(metaDuration);
        } catch (Exception e) {
            e.printStackTrace();
        }

        TimeRange result;
        if (duration > 0L) {
            String name = file.getName();
            int index = name.indexOf(".mp4");
            if (index >= 0) {
                String timeString = name.substring(0, index);
                long startTime = StringUtils.parseLongOrZero(timeString);
                result = new TimeRange(startTime, duration);
            } else {
                result = null;
            }
        } else {
            result = null;
        }
        return result;
    }

}
