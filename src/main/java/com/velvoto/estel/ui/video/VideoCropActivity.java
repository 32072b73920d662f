/*
 * Lets the user pick a time range from a recorded video and cut that range out. onCreate needs
 * three things from the intent: an existing video file, its existing processed file and
 * record-info JSON. If any of them is missing, it finishes without building the screen. The
 * processed file feeds the player, the crop view's previews and the cut. Slider callbacks seek the
 * player, update cropStartTime and cropEndTime, and refresh the duration label. Player callbacks
 * pass wall-clock times to the crop view for its playback marker. The done item runs VideoClipTask
 * behind a progress dialog and finishes with RESULT_OK on success.
 */
package com.velvoto.estel.ui.video;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.bus.event.RecordEvent;
import com.velvoto.estel.recorder.VideoPlayer;
import com.velvoto.estel.recorder.task.VideoClipTask;
import com.velvoto.estel.recorder.widget.CropSlider;
import com.velvoto.estel.recorder.widget.VideoCropView;
import com.velvoto.estel.ui.base.BaseActivity;
import com.velvoto.estel.helper.FileUtils;
import com.velvoto.estel.view.dialog.LoadingProgressDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import com.devspark.appmsg.AppMsg;

public class VideoCropActivity extends BaseActivity {
    final VideoPlayer player = new VideoPlayer();
    /**
     * Obtained from videoFile through FileUtils. Playback, previews and the cut all read this
     * file, not videoFile.
     */
    File processedFile;
    File videoFile;

    /**
     * Units follow the slider and player. updateDuration divides by 1000 for the label, so a
     * difference of 4500 is formatted as 4.5.
     */
    long cropStartTime;
    long cropEndTime;

    /**
     * Kept so a tap on done while a cut is running starts nothing new, and so onDestroy can cancel
     * it.
     */
    VideoClipTask cropTask;
    LoadingProgressDialog progressDialog;

    private View playButton;
    private VideoCropView cropView;
    private TextView durationView;
    private RecordEvent recordInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_crop);

        boolean initSuccess = false;
        String path = getIntent().getStringExtra("bundle_file_path");
        if (!TextUtils.isEmpty(path)) {
            videoFile = new File(path);
            if (videoFile.exists())
            {
                processedFile = FileUtils.getProcessedFile(videoFile);
                if (processedFile.exists()) {
                    String infoJson = getIntent().getStringExtra("bundle_record_info");
                    if (!TextUtils.isEmpty(infoJson)) {
                        recordInfo = JSON.parseObject(infoJson, RecordEvent.class);
                        initSuccess = true;
                    }
                }
            }
        }

        // Finishing here keeps the code below from running with recordInfo null.
        if (!initSuccess) {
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
                    // Playback is paused before cutting, and the listener returns true for every
                    // menu item.
                    player.pause();
                    // A finished task is replaced rather than run again, because an AsyncTask
                    // executes only once.
                    if (cropTask == null || cropTask.getStatus() != AsyncTask.Status.RUNNING) {
                        // Start and end are the last values reported by the slider. If the slider
                        // never reports, both stay 0.
                        // The cut goes to the video file of videoFile's folder, with its covers:
                        // videoFile itself, a record's video.mp4.
                        cropTask = new VideoClipTask(processedFile, videoFile.getParentFile(), cropStartTime, cropEndTime, 0, 0) {
                            @Override
                            protected void onPostExecute(File file) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                // A null file means the cut failed. The screen stays open, so done
                                // can be tapped again.
                                if (file == null) {
                                    AppMsg.cancelAll();
                                    AppMsg.makeText(VideoCropActivity.this, R.string.video_process_error, AppMsg.STYLE_ALERT).show();
                                } else {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }

                            @Override
                            protected void onProgressUpdate(Float... values) {
                                if (progressDialog != null) {
                                    // values[0] is the progress number inserted into the
                                    // handling_progress format.
                                    progressDialog.setMessage(String.format(App.getContext().getString(R.string.handling_progress), values[0]));
                                }
                            }

                            @Override
                            protected void onPreExecute() {
                                // One dialog is created lazily and reused for every later run.
                                if (progressDialog == null) {
                                    progressDialog = new LoadingProgressDialog(VideoCropActivity.this);
                                }
                                progressDialog.show();
                                progressDialog.setMessage(App.getContext().getString(R.string.handling));
                            }
                        };
                        cropTask.execute();
                    }
                }
                return true;
            }
        });
        // Stand point 1 gives the blue theme and anything else gives red, matching the slider
        // colours chosen below.
        toolbar.setBackgroundColor(App.getContext().getResources().getColor(recordInfo.getStandPoint() == 1 ? R.color.primary_blue : R.color.primary_red));

        playButton = findViewById(R.id.video_play_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                player.togglePlayback();
            }
        });

        player.setContext(getApplicationContext());

        TextureView textureView = (TextureView) findViewById(R.id.video_view);
        // The player draws onto this view through its own surface listener.
        textureView.setSurfaceTextureListener(player.getSurfaceTextureListener());

        cropView = (VideoCropView) findViewById(R.id.video_crop_view);
        cropView.setDataSource(processedFile);
        cropView.setSliderCallback(sliderListener);
        if (recordInfo.getStandPoint() == 1) {
            cropView.setSliderColors(R.color.primary_blue, R.color.primary_blue_dark);
        } else {
            cropView.setSliderColors(R.color.primary_red, R.color.primary_red_dark);
        }

        durationView = ((TextView) findViewById(R.id.video_duration_view));

        player.setOnProgressStateListener(playerListener);
        player.setEnableSeekLastPlayPosition(true);
        player.setVideoPath(processedFile);

        player.openIfNeeded();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("VideoCropActivity");

        // Started on every resume and paused in onPause, so playback never runs while the screen
        // is hidden.
        player.start();
    }

    @Override
    protected void onPause() {
        player.pause();
        MobclickAgent.onPageEnd("VideoCropActivity");
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (cropView != null) {
            // The crop view's preview task is stopped together with the screen.
            cropView.previewTask.cancel();
        }
        // A crop still running finishes its file but no longer reports to this screen.
        if (cropTask != null) {
            cropTask.cancel(false);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private VideoPlayer.ProgressListener playerListener = new VideoPlayer.ProgressListener() {
        @Override
        public void onStart() {
            // Alpha 0 hides the button but leaves it clickable, so tapping the video area still
            // toggles playback.
            playButton.setAlpha(0f);
            // The crop view receives wall-clock timestamps, not player positions, for start,
            // progress and pause.
            cropView.setStartProgressTime(System.currentTimeMillis());
        }

        @Override
        public void onProgress(int currentPosition) {
            cropView.setPlayingProgressTime(System.currentTimeMillis());
        }

        @Override
        public void onPause() {
            playButton.setAlpha(1f);
            cropView.setPauseProgressTime(System.currentTimeMillis());
        }

        @Override
        public void onComplete() {
            // At the end of playback the slider's playback marker is reset.
            cropView.cropSlider.resetPlayback(true);
        }
    };

    private CropSlider.SliderCallback sliderListener = new CropSlider.SliderCallback() {
        @Override
        public void onLeftThumbMoved(long start) {
            // Pausing and seeking to the new start lets the user see the frame where the cut will
            // begin.
            player.pause();
            player.seekTo((int) start);
            cropStartTime = start;
            updateDuration();
        }

        @Override
        public void onRightThumbMoved(long end) {
            player.pause();
            // The right thumb seeks to the new end, so the preview shows the last frame kept.
            player.seekTo((int) end);
            cropEndTime = end;
            updateDuration();
        }

        @Override
        public void onRangeChanged(long start, long end) {
            // Only the bounds and label change here. The player is neither paused nor moved.
            cropStartTime = start;
            cropEndTime = end;
            updateDuration();
        }

        @Override
        public void onPlayRangeChanged(long start, long end) {
            // This path seeks to the range start but leaves the duration label unchanged.
            player.pause();
            player.seekTo((int) start);
            cropStartTime = start;
            cropEndTime = end;
        }

        private void updateDuration() {
            // For example, start 1500 and end 6000 give 4500, which the format receives as 4.5f.
            long duration = cropEndTime - cropStartTime;
            durationView.setText(String.format(App.getContext().getString(R.string.video_duration_format), duration / 1000f));
        }
    };
}
