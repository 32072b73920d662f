/*
 * Lets the user choose a cover frame for a recorded video. start() passes the work directory, the
 * video path and a RecordEvent serialised as JSON, and onCreate checks each in turn, finishing at
 * once if any is missing. Frames in the covers subdirectory are reused when present; otherwise
 * VideoCoverTask or CoverFrameTask, chosen by a stored preference, generates them behind a
 * progress dialog. Picking a frame in CoverListView sets selectedCover and the preview, and the
 * done item copies that file to VideoHelper.getCoverFile(workDir) and returns RESULT_OK.
 */
package com.velvoto.estel.ui.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.bus.event.RecordEvent;
import com.velvoto.estel.helper.FileUtils;
import com.velvoto.estel.helper.VideoHelper;
import com.velvoto.estel.instances.PreferenceStore;
import com.velvoto.estel.recorder.task.CoverFrameTask;
import com.velvoto.estel.recorder.task.VideoCoverTask;
import com.velvoto.estel.recorder.widget.CoverListView;
import com.velvoto.estel.ui.base.BaseActivity;
import com.velvoto.estel.view.dialog.LoadingProgressDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Arrays;

public class VideoCoverActivity extends BaseActivity {
    /**
     * Root for both the covers subdirectory and the output cover file.
     */
    File workDir;
    LoadingProgressDialog loadingDialog;
    /**
     * Null until CoverListView reports a choice; the done item does nothing while it is null.
     */
    File selectedCover;
    private static final String BUNDLE_VIDEO_FILE_PATH = "VideoCoverActivity.BUNDLE_VIDEO_FILE_PATH";
    private CoverListView coverList;

    private ImageView imageView;
    private File videoFile;
    private RecordEvent recordInfo;
    
    /**
     * The RecordEvent travels as a fastjson string and is parsed back into a RecordEvent in
     * onCreate.
     */
    public static void start(Activity activity, String workDir, String videoFile, RecordEvent recordEvent) {
        Intent i = new Intent(activity, VideoCoverActivity.class);
        i.putExtra("bundle_file_path", workDir);
        i.putExtra(BUNDLE_VIDEO_FILE_PATH, videoFile);
        i.putExtra("bundle_record_info", JSON.toJSONString(recordEvent));
        i.putExtra("BaseActivity.INTENT_ANIMATION_TYPE", 1);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivityForResult(i, 55);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_cover);

        // Each check runs only when the previous one passed, so the first missing path, missing
        // file or empty JSON closes the screen before any view is set up.
        boolean shouldClose = false;

        String filePath = getIntent().getStringExtra("bundle_file_path");
        if (TextUtils.isEmpty(filePath)) {
            shouldClose = true;
        } else {
            workDir = new File(filePath);

            if (!workDir.exists()) {
                shouldClose = true;
            } else {
                String videoFilePath = getIntent().getStringExtra(BUNDLE_VIDEO_FILE_PATH);
                if (TextUtils.isEmpty(videoFilePath)) {
                    shouldClose = true;
                } else {
                    videoFile = new File(videoFilePath);

                    if (!videoFile.exists()) {
                        shouldClose = true;
                    } else {
                        String recordInfoJson = getIntent().getStringExtra("bundle_record_info");
                        if (TextUtils.isEmpty(recordInfoJson)) {
                            shouldClose = true;
                        } else {
                            recordInfo = JSON.parseObject(recordInfoJson, RecordEvent.class);
                        }
                    }
                }
            }
        }

        if (shouldClose) {
            // Returning right after finish() keeps the code below from using the unset workDir,
            // videoFile or recordInfo.
            finish();
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        toolbar.inflateMenu(R.menu.menu_ok);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == R.id.done) {
                    // A done press with no selection is consumed and leaves the screen open.
                    if (selectedCover == null) {
                        return true;
                    }

                    File out = VideoHelper.getCoverFile(workDir);
                    // The old cover is deleted before copying so the chosen frame replaces it.
                    if (out.exists()) {
                        FileUtils.deleteFile(out);
                    }

                    FileUtils.copyFile(selectedCover, out);
                    // No data is attached; the caller reads the result from the cover file in
                    // workDir.
                    setResult(RESULT_OK);
                    finish();
                }

                return true;
            }
        });

        // Standpoint 1 gives a blue toolbar and any other value a red one.
        toolbar.setBackgroundColor(App.getContext().getResources().getColor(
                recordInfo.getStandPoint() == 1
                        ? R.color.primary_blue
                        : R.color.primary_red
        ));

        coverList = (CoverListView) findViewById(R.id.video_cover_list_view);
        coverList.setCoverListener(coverListener);

        imageView = (ImageView) findViewById(R.id.image_view);

        File coverDir = new File(workDir, "covers");

        boolean hasCovers = false;

        if (coverDir.exists()) {
            String[] coverFiles = coverDir.list();
            // A covers directory that is missing, unreadable (list() gives null) or empty triggers
            // generation instead of reuse.
            if (coverFiles != null && coverFiles.length != 0) {
                hasCovers = true;
            }
        }

        if (hasCovers) {
            loadCovers();
        } else {
            loadingDialog = new LoadingProgressDialog(this);
            loadingDialog.show();
            loadingDialog.setMessage(App.getContext().getString(R.string.video_cover_loading));

            // This stored flag selects VideoCoverTask; when it is false, CoverFrameTask produces
            // the frames instead.
            boolean hardWardRecord = PreferenceStore.getInstance().getHardWardRecord();

            if (hardWardRecord) {
                new VideoCoverTask(videoFile, workDir) {
                    @Override
                    protected void onProgressUpdate(Float... values) {
                        // The first progress value is formatted into the loading-progress string
                        // each time the task reports.
                        loadingDialog.setMessage(String.format(App.getContext().getString(R.string.video_cover_loading_progress), values[0]));
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        loadingDialog.dismiss();
                        // A null result counts as failure. Finishing without setResult returns
                        // RESULT_CANCELED to the caller.
                        if (success != null && success) {
                            loadCovers();
                        } else {
                            finish();
                        }
                    }
                }.execute();
            } else {
                new CoverFrameTask(videoFile, workDir) {
                    @Override
                    protected void onProgressUpdate(Float... values) {
                        loadingDialog.setMessage(String.format(App.getContext().getString(R.string.video_cover_loading_progress), values[0]));
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        loadingDialog.dismiss();
                        if (success != null && success) {
                            loadCovers();
                        } else {
                            finish();
                        }
                    }
                }.execute();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page timing starts here and ends in onPause, so each visible period is counted once.
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart(VideoCoverActivity.class.getSimpleName());
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPageEnd(VideoCoverActivity.class.getSimpleName());
        MobclickAgent.onPause(this);
        super.onPause();
    }

    void loadCovers() {
        File directory = new File(workDir, "covers");
        File[] files = directory.listFiles();

        // When the directory is missing or empty the list is left without data and nothing can be
        // chosen.
        if (files != null && files.length > 0) {
            coverList.setData(Arrays.asList(files));
        }
    }

    private CoverListView.CoverListener coverListener = new CoverListView.CoverListener() {
        @Override
        public void onCoverChanged(File coverFile, Bitmap bitmap) {
            // Only the file is remembered for the done item; the bitmap goes straight to the
            // preview.
            selectedCover = coverFile;
            imageView.setImageBitmap(bitmap);
        }
    };
}
