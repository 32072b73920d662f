/*
 * Lets the user trim a local video to a time range and pick a crop offset, then clips it into the
 * record's destination directory and opens the publish screen. The caller passes a video path and
 * a JSON-serialized RecordEvent. onCreate checks both and finishes at once if either is unusable.
 * The slider callback writes startTime and endTime, and the drag listener writes offsetX and
 * offsetY. The toolbar's done item passes these four fields to a VideoClipTask. The player's
 * progress callbacks drive the crop view's playback indicator, and an OK result for request code
 * 100 is passed back to this screen's caller.
 */
package com.velvoto.estel.ui.video;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.bus.event.RecordEvent;
import com.velvoto.estel.recorder.VideoPlayer;
import com.velvoto.estel.recorder.worker.task.PreviewGenerator;
import com.velvoto.estel.recorder.task.VideoClipTask;
import com.velvoto.estel.recorder.widget.AutoFillTextureView;
import com.velvoto.estel.recorder.widget.AutoFitDragLayout;
import com.velvoto.estel.recorder.widget.CropSlider;
import com.velvoto.estel.recorder.widget.VideoCropView;
import com.velvoto.estel.ui.base.BaseActivity;
import com.velvoto.estel.view.dialog.LoadingProgressDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import com.devspark.appmsg.AppMsg;

public class VideoImportActivity extends BaseActivity {
    private TextView durationView;
    private AutoFillTextureView textureView;
    private View playButton;
    private VideoCropView cropView;
    /**
     * Pixel size of the video, set when the player is prepared. Both stay 0 until then, so any
     * drag before that yields offsets of 0.
     */
    private int videoWidth;
    private int videoHeight;
    final VideoPlayer player = new VideoPlayer();
    File videoFile;
    File dstDir;
    /**
     * Trim bounds in milliseconds, written only by the slider callbacks. Both hold 0 until the
     * slider reports a value.
     */
    long startTime;
    long endTime;
    /**
     * Crop offset in video pixels, scaled from the drag distance in view pixels. It is never
     * negative because of Math.abs.
     */
    int offsetX;
    int offsetY;
    RecordEvent recordInfo;
    /**
     * Kept so that a second tap on done does not start another clip while this task is RUNNING.
     */
    VideoClipTask processTask;
    /**
     * Built on the first clip run in onPreExecute and reused by later runs.
     */
    LoadingProgressDialog progressDialog;

    /**
     * 播放进度监听器
     */
    private VideoPlayer.ProgressListener playerProgressListener = new VideoPlayer.ProgressListener() {
        @Override
        public void onStart() {
            // Hides the play overlay while playing, and onPause shows it again. The crop view gets
            // wall-clock timestamps for start, progress and pause, not player positions.
            playButton.setAlpha(0.0f);
            cropView.setStartProgressTime(System.currentTimeMillis());
        }

        @Override
        public void onProgress(int progress) {
            cropView.setPlayingProgressTime(System.currentTimeMillis());
        }

        @Override
        public void onPause() {
            playButton.setAlpha(1.0f);
            cropView.setPauseProgressTime(System.currentTimeMillis());
        }

        @Override
        public void onComplete() {
            cropView.cropSlider.resetPlayback(true);
        }
    };
    /**
     * 截取进度条变化监听器
     */
    private CropSlider.SliderCallback sliderListener = new CropSlider.SliderCallback() {
        @Override
        public void onRangeChanged(long start, long end) {
            // Sets both bounds and refreshes the text, but does not seek, unlike the thumb
            // callbacks below.
            startTime = start;
            endTime = end;

            updateDurationText();
        }

        @Override
        public void onLeftThumbMoved(long millis) {
            // Pauses and seeks to the moved thumb so the shown frame matches the new start bound.
            // The right thumb does the same for the end bound.
            player.pause();
            player.seekTo((int) millis);
            startTime = millis;

            updateDurationText();
        }

        @Override
        public void onRightThumbMoved(long millis) {
            player.pause();
            player.seekTo((int) millis);
            endTime = millis;

            updateDurationText();
        }

        @Override
        public void onPlayRangeChanged(long start, long end) {
            // Seeks to the new range start but does not refresh the duration text.
            player.pause();
            player.seekTo((int) start);
            startTime = start;
            endTime = end;
        }

        // 更新视频时长
        private void updateDurationText() {
            // Example: start 2000 and end 9500 give 7500 ms, which is shown as 7.5 through
            // video_duration_format.
            long duration = (endTime - startTime);
            durationView.setText(
                    String.format(
                            App.getContext().getString(R.string.video_duration_format),
                            duration / 1000.0f
                    )
            );
        }

    };
    private AutoFitDragLayout.DragStateListener dragListener = new AutoFitDragLayout.DragStateListener() {
        @Override
        public void onDrag(float dx, float dy, int width, int height) {
            // Ratios from view pixels to video pixels. Example: a 1280-wide video shown 640 px
            // wide with dx = -50 gives 2.0 × -50 = -100, stored as offsetX = 100.
            float video2viewWidth = (float) videoWidth / width;
            float video2viewHeight = (float) videoHeight / height;
            offsetX = Math.abs((int) (video2viewWidth * dx));
            offsetY = Math.abs((int) (video2viewHeight * dy));
        }

        @Override
        public void onTap() {
            // A tap that is not a drag toggles play and pause.
            player.togglePlayback();
        }
    };

    /**
     * Sends the path and the JSON-serialized event as extras and starts for result with request
     * code 100, the code that onActivityResult checks.
     */
    public static void start(Activity activity, String videoFilePath, RecordEvent recordEvent) {
        Intent intent = new Intent(activity, VideoImportActivity.class);
        intent.putExtra("VideoImportActivity.BUNDLE_FILE_PATH", videoFilePath);
        intent.putExtra("bundle_record_info", JSON.toJSONString(recordEvent));

        intent.putExtra("BaseActivity.INTENT_ANIMATION_TYPE", 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivityForResult(intent, 100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_import);

        // Each check runs only if the one before passed. The record JSON must parse to an event
        // with a destination directory, and the path must name an existing file.
        boolean valid = true;
        String recordInfoString = getIntent().getStringExtra("bundle_record_info");
        if (TextUtils.isEmpty(recordInfoString)) {
            valid = false;
        } else {
            recordInfo = JSON.parseObject(recordInfoString, RecordEvent.class);
            if (recordInfo == null || TextUtils.isEmpty(recordInfo.getDstDirPath())) {
                valid = false;
            } else {
                dstDir = new File(recordInfo.getDstDirPath());
                String filePath = getIntent().getStringExtra("VideoImportActivity.BUNDLE_FILE_PATH");
                if (TextUtils.isEmpty(filePath)) {
                    valid = false;
                } else {
                    videoFile = new File(filePath);
                    if (!videoFile.exists()) {
                        valid = false;
                    }
                }
            }
        }
        // Returns right after finish so that no view setup runs with a null recordInfo, dstDir or
        // videoFile.
        if (!valid) {
            finish();
            return;
        }


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.inflateMenu(R.menu.menu_activity_video_import);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.done) {
                    // Pauses the preview before any clipping starts.
                    player.pause();

                    // Builds a new task unless one exists and is RUNNING. An AsyncTask instance
                    // can execute only once, so every run needs a new object.
                    if (processTask == null || processTask.getStatus() != AsyncTask.Status.RUNNING) {
                        processTask = new VideoClipTask(videoFile, dstDir, startTime, endTime, offsetX, offsetY) {
                            @Override
                            protected void onProgressUpdate(Float[] values) {
                                if (progressDialog != null) {
                                    // values[0] is the first reported progress value, formatted
                                    // through handling_progress.
                                    progressDialog.setMessage(String.format(App.getContext().getString(R.string.handling_progress), values[0]));
                                }
                            }

                            @Override
                            protected void onPreExecute() {
                                if (progressDialog == null) {
                                    progressDialog = new LoadingProgressDialog(VideoImportActivity.this) {
                                        @Override
                                        public void onBackPressed() {
                                            // Pressing back on the progress dialog asks for
                                            // confirmation. OK marks the task cancelled, closes
                                            // the dialog and finishes this screen. Cancel leaves
                                            // the clip running.
                                            AlertDialog.Builder builder = new AlertDialog.Builder(VideoImportActivity.this);
                                            builder.setMessage(R.string.video_import_cancel_message);

                                            builder.setNegativeButton(R.string.cancel, null);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    processTask.setCancelled(true);
                                                    progressDialog.cancel();
                                                    progressDialog.dismiss();

                                                    finish();
                                                }
                                            });
                                            builder.create().show();
                                        }
                                    };
                                }
                                progressDialog.show();
                                progressDialog.setMessage(App.getContext().getString(R.string.handling));
                            }

                            @Override
                            protected void onPostExecute(File file) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                // A null result or a file that does not exist counts as failure.
                                // Earlier AppMsg toasts are cleared so that only the error shows.
                                if (file != null && file.exists()) {
                                    // 转到发布页面
                                    VideoPublishActivity.start(VideoImportActivity.this, recordInfo);
                                } else { //处理失败
                                    AppMsg.cancelAll();
                                    AppMsg.makeText(VideoImportActivity.this, R.string.video_process_error, AppMsg.STYLE_ALERT).show();
                                }
                            }
                        };
                        processTask.execute();
                    }
                }
                return true;
            }
        });
        // Stand point 1 picks the blue theme and any other value picks red. The slider colours
        // below follow the same rule.
        toolbar.setBackgroundColor(
                App.getContext().getResources().getColor(
                        recordInfo.getStandPoint() == 1 ? R.color.primary_blue : R.color.primary_red
                )
        );

        player.setContext(getApplicationContext());

        playButton = findViewById(R.id.video_play_button);

        AutoFitDragLayout dragLayout = (AutoFitDragLayout) findViewById(R.id.video_drag_layout);
        dragLayout.setDragViewId(R.id.video_view);
        dragLayout.setDragStateListener(dragListener);

        textureView = (AutoFillTextureView) findViewById(R.id.video_view);
        // 1.3333334f is 4:3, the ratio the texture view is told to fill.
        textureView.setActualAspectRatio(1.3333334f);
        // The player draws into this view through its own surface texture listener.
        textureView.setSurfaceTextureListener(player.getSurfaceTextureListener());

        cropView = (VideoCropView) findViewById(R.id.video_crop_view);
        // 生成截取条的预览图
        cropView.previewTask = new PreviewGenerator(videoFile, dstDir,
                cropView.frameHandler, cropView.sliderWidth, cropView.thumbSize);
        cropView.executor.execute(cropView.previewTask);
        cropView.setSliderCallback(sliderListener);
        if (recordInfo.getStandPoint() == 1) {
            cropView.setSliderColors(R.color.primary_blue, R.color.primary_blue_dark);
        } else {
            cropView.setSliderColors(R.color.primary_red, R.color.primary_red_dark);
        }

        durationView = (TextView) findViewById(R.id.video_duration_view);

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The size is known only once the player is prepared. Landscape and portrait
                // videos get different drag hints, and a square video gets none.
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();

                // 横屏提示
                if (videoWidth > videoHeight) {
                    AppMsg.makeText(VideoImportActivity.this, R.string.video_import_drag_horizontal_tip, AppMsg.STYLE_INFO).show();
                } else if (videoHeight > videoWidth) {
                    AppMsg.makeText(VideoImportActivity.this, R.string.video_import_drag_vertical_tip, AppMsg.STYLE_INFO).show();
                }

                textureView.setVideoSize(videoWidth, videoHeight);
            }
        });
        player.setOnProgressStateListener(playerProgressListener);
        player.setEnableSeekLastPlayPosition(true);
        player.setVideoPath(videoFile);

        player.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes the OK result from the screen opened with code 100 back to this screen's caller,
        // then closes this screen as well.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("VideoImportActivity");

        // Pairs with player.pause() in onPause.
        player.openIfNeeded();
    }

    @Override
    protected void onPause() {
        player.pause();

        MobclickAgent.onPageEnd("VideoImportActivity");
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // cropView is null when onCreate returned early, hence the check. The preview task is
        // cancelled and cleared when the screen is destroyed.
        if (cropView != null) {
            if (cropView.previewTask != null) {
                cropView.previewTask.cancel();
                cropView.previewTask = null;
            }
        }

        super.onDestroy();
    }
}
