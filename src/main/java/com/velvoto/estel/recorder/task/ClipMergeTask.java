/*
 * Joins every clip in the clips directory, in file-name order, into one MP4 inside the directory
 * named by the RecordEvent, then produces frames from it in that same directory. mergeClips
 * empties and recreates that directory, parses each clip with mp4parser, and gathers audio and
 * video tracks into two lists that each become one appended track of a new Movie. After the
 * container is written, the hardware-recording preference decides whether
 * VideoHelper.saveVideoFrame or VideoHelper.extractFrames runs. The result is false for an empty
 * destination path, for no clips, or when any step after the clip listing throws.
 */
package com.velvoto.estel.recorder.task;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.velvoto.estel.App;
import com.velvoto.estel.bus.event.RecordEvent;
import com.velvoto.estel.helper.FileUtils;
import com.velvoto.estel.helper.VideoHelper;
import com.velvoto.estel.instances.PreferenceStore;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 对片段进行合成，导出封面
 */
public class ClipMergeTask extends AsyncTask<Object, Object, Boolean> {
    private final RecordEvent params;

    public ClipMergeTask(RecordEvent params) {
        this.params = params;
    }

    @Override
    protected Boolean doInBackground(Object... objects) {
        return mergeClips();
    }

    private Boolean mergeClips() {
        String dstDirPath = params.getDstDirPath();
        if (TextUtils.isEmpty(dstDirPath)) {
            return false;
        }

        // Removing the old directory keeps output from an earlier merge apart from this one; it is
        // emptied even when the merge then stops because there are no clips.
        File cacheDir = new File(dstDirPath);
        if (cacheDir.exists()) {
            FileUtils.deleteRecursively(cacheDir);
        }
        cacheDir.mkdirs();

        File[] files = VideoHelper.getClipsDir(App.getContext()).listFiles();
        if (files == null || files.length <= 0) {
            return false;
        }

        List<File> videoList = Arrays.asList(files);
        int count = videoList.size();
        Collections.sort(videoList, new VideoHelper.FileNameComparator());

        File destFile = VideoHelper.getVideoFile(cacheDir);
        if (destFile.exists()) {
            FileUtils.deleteFile(destFile);
        }

        long startTime = SystemClock.uptimeMillis();

        FileChannel channel = null;
        Boolean state;
        try {
            // A clip that fails to parse leaves a null slot while index still advances, so slots
            // stay aligned with the sorted file list and the null is skipped below.
            Movie[] movies = new Movie[count];
            int index = 0;
            for (File file : videoList) {
                try {
                    movies[index] = MovieCreator.build(file.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ++index;
            }

            List<Track> videoTracks = new LinkedList<>();
            List<Track> audioTracks = new LinkedList<>();

            // Tracks are sorted by their MP4 handler type, "soun" for audio and "vide" for video;
            // tracks of any other type are left out of the merge.
            for (int i = 0; i < count; ++i) {
                Movie movie = movies[i];
                if (movie != null) {
                    for (Track t : movie.getTracks()) {
                        if (t.getHandler().equals("soun")) {
                            audioTracks.add(t);
                        }
                        if (t.getHandler().equals("vide")) {
                            videoTracks.add(t);
                        }
                    }
                }
            }

            Movie mergeMovie = new Movie();

            // AppendTrack concatenates in list order, which follows the sorted file order, so clip
            // names decide playback order. With no parsed clips both lists are empty and a movie
            // without tracks is still built and written.
            if (audioTracks.size() > 0) {
                mergeMovie.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            }
            if (videoTracks.size() > 0) {
                mergeMovie.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
            }

            Container out = new DefaultMp4Builder().build(mergeMovie);
            channel = new RandomAccessFile(destFile.getAbsolutePath(), "rw").getChannel();
            out.writeContainer(channel);
            channel.close();

            // An exception from either frame routine makes the task report false even though the
            // merged video is already on disk.
            boolean useHardWardRecord = PreferenceStore.getInstance().getHardWardRecord();

            if (useHardWardRecord) {
                VideoHelper.saveVideoFrame(destFile, cacheDir);
            } else {
                VideoHelper.extractFrames(destFile, cacheDir);
            }

            state = true;
            long endTime = SystemClock.uptimeMillis();
            String log = "合成时间 = " + (endTime - startTime);

        } catch (Exception e) {
            e.printStackTrace();
            state = false;
        } finally {
            FileUtils.closeQuietly(channel);
        }

        return state;
    }

}
