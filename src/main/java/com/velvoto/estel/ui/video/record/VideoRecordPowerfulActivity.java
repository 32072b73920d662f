/*
 * Runs the video recording screen: it reads record info through RecordSession, installs a video
 * recorder as the GL camera view's renderer next to an audio recorder, and shows state through
 * RecordControls and a segmented progress bar. Button taps arrive as bus events, handled by the
 * @Subscribe methods only between onResume and onPause. A tap starts a clip with one timestamp
 * shared by recorder and progress bar; completion polls until the recorder's video and audio
 * states both read 0, then merges the clips and opens the publish screen. Each resume starts a new
 * audio task and the camera; each pause stops them and any recording.
 */
package com.velvoto.estel.ui.video.record;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import common.permission.util.PermissionHelper;
import com.devspark.appmsg.AppMsg;
import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.BackEvent;
import com.velvoto.estel.bus.event.RecordEvent;
import com.velvoto.estel.bus.event.mask.FilePathEvent;
import com.velvoto.estel.bus.event.video.CameraSwitchEvent;
import com.velvoto.estel.bus.event.video.CompleteVideoEvent;
import com.velvoto.estel.bus.event.video.DeleteVideoClipEvent;
import com.velvoto.estel.bus.event.video.ImportVideoEvent;
import com.velvoto.estel.bus.event.video.MaskEvent;
import com.velvoto.estel.bus.event.video.RecordButtonEvent;
import com.velvoto.estel.helper.StringUtils;
import com.velvoto.estel.recorder.encode.MediaMuxerWrapper;
import com.velvoto.estel.recorder.capture.AudioRecorder;
import com.velvoto.estel.recorder.capture.RecordListener;
import com.velvoto.estel.recorder.capture.VideoRecorder;
import com.velvoto.estel.recorder.model.TimeRange;
import com.velvoto.estel.recorder.task.ClipMergeTask;
import com.velvoto.estel.recorder.widget.FaceView;
import com.velvoto.estel.recorder.widget.RecordProgressBar;
import com.velvoto.estel.service.FileService;
import com.velvoto.estel.ui.base.BaseActivity;
import com.velvoto.estel.ui.video.VideoPickerActivity;
import com.velvoto.estel.ui.video.VideoPublishActivity;
import com.velvoto.estel.view.dialog.LoadingDialogFragment;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import li.etc.camera.callback.CameraStateListener;
import li.etc.glcamera.GLCamera;

public class VideoRecordPowerfulActivity extends BaseActivity implements PermissionHelper.PermissionCallbacks {
    private RecordSession recordSession = new RecordSession();
    private RecordControls recordControls = new RecordControls();

    private GLCamera cameraView;
    private FaceView faceView;
    private VideoRecorder videoRecorder;
    private AudioRecorder audioRecorder;

    private View toolbarView;
    private TextView topicTitleView;
    private TextView topicStandpointView;

    private RecordProgressBar progressBar;

    /**
     * Last preview size reported by the camera; stays 0 until then, which keeps the record button
     * disabled when the camera opens.
     */
    private int previewWidth;
    private int previewHeight;

    /**
     * Created with the activity on the main thread; it only schedules publishRunnable, and
     * removeCallbacksAndMessages(null) clears every pending post.
     */
    private Handler handler = new Handler();

    private CameraStateListener cameraStateListener = new CameraStateListener() {
        @Override
        public final void onPreviewSizeChanged(int width, int height) {
            previewWidth = width;
            previewHeight = height;
        }

        @Override
        public final void onCameraOpened() {
            // Both sizes must be positive; otherwise the record button keeps the disabled state
            // initViews gave it.
            if (previewWidth > 0 && previewHeight > 0) {
                RecordControls.enableView(recordControls.recordButton);
            }
        }

        @Override
        public final void onCameraStopped() {
            // A stopped camera asks any recording to finish and disables record until the next
            // open with a known size.
            stopRecording();
            RecordControls.disableView(recordControls.recordButton);
        }
    };

    private RecordListener recorderListener = new RecordListener() {
        @Override
        public final void onVideoStopped() {
            // publishRunnable waits until video and audio states both read 0, so each end callback
            // resets its state to 0.
            videoRecorder.setVideoState(0);
        }

        @Override
        public final void onAudioFinished() {
            videoRecorder.setAudioState(0);
        }

        @Override
        public final void onAudioPaused() {
            // A pause sets audio to 2, not 0, so a pending publish keeps waiting.
            videoRecorder.setAudioState(2);
        }

        @Override
        public final void onMuxerReady(MediaMuxerWrapper muxer) {
            // The audio task is recreated on every resume, so it may be null here. The muxer is
            // assigned before startRequested is set, so the flag is never true while the muxer is
            // still unset.
            if (audioRecorder.recordTask != null) {
                AudioRecorder.RecordRunnable task = audioRecorder.recordTask;
                task.sink = muxer;
                task.startRequested.set(true);
            }
            // Audio state 1 is set even when no audio task exists to take the muxer.
            videoRecorder.setAudioState(1);
            // recording and videoState change together under lock, so a reader holding
            // the lock never sees only one of them updated.
            synchronized (videoRecorder.lock) {
                videoRecorder.recording.set(true);
                videoRecorder.videoState = 2;
            }
        }

        @Override
        public final void onAudioStopped() {
            videoRecorder.setAudioState(0);
        }

        @Override
        public final void onRecordingEnded() {
            videoRecorder.setVideoState(0);
            videoRecorder.setAudioState(0);
        }

        @Override
        public final void onMicrophoneError() {
            AppMsg.makeText(VideoRecordPowerfulActivity.this, R.string.microphone_unknown_error, AppMsg.STYLE_ALERT).show();
        }

        @Override
        public final void onRecordStopped() {
            // Taken now so the progress bar closes the clip at the moment the recorder reports the
            // stop.
            long endTime = System.currentTimeMillis();
            recordControls.onRecordStopped();
            progressBar.stopRecording(endTime);
        }
    };

    private RecordProgressBar.ProgressListener progressListener = new RecordProgressBar.ProgressListener() {
        @Override
        public final void onProgressChanged(long duration) {
            recordControls.updateDuration(duration);
            // Caps total length at 90 s: once 90000 ms is reached the recording is asked to stop.
            if (duration >= 90000L) {
                stopRecording();
            }
        }

        @Override
        public final void onClipsEmpty() {
            // When the progress bar reports no clips, the timer reads 0.0 and the record layout
            // hides, bringing back import.
            recordControls.resetDuration();
        }
    };

    private Runnable publishRunnable = new Runnable() {
        @Override
        public final void run() {
            // Worked case: complete is tapped while video is still being written, so the video
            // state is nonzero; the run reposts itself 500 ms later and repeats until both states
            // are 0.
            if (videoRecorder.getVideoState() == 0
                    && videoRecorder.getAudioState() == 0) {
                // Drops any still-queued repost so the merge starts only once.
                handler.removeCallbacksAndMessages(null);
                // 当音视频都清零时，移交到发布界面，并进行视频合成的操作
                new ClipMergeTask(recordSession.getRecordEvent()) {
                    @Override
                    protected final void onPostExecute(Boolean isOk) {
                        LoadingDialogFragment.hideLoading(getSupportFragmentManager());
                        if (isOk) {
                            VideoPublishActivity.start(VideoRecordPowerfulActivity.this, recordSession.getRecordEvent());
                        } else {
                            AppMsg.cancelAll();
                            AppMsg.makeText(VideoRecordPowerfulActivity.this, R.string.video_merge_error, AppMsg.STYLE_ALERT).show();
                        }
                        // Re-enabled after success or failure, since completeRecording disabled it
                        // to block a second merge while this one runs.
                        recordControls.setCompleteEnabled(true);
                    }
                }.execute();
            } else {
                // 如果音视频还在输出，则会等一会再合成
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(publishRunnable, 500);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_record_powerful);

        recordSession.activity = this;
        // Must run before anything reads the record event; state 0 means no info, so the screen
        // closes before any recorder or view is set up.
        int recordInfoState = recordSession.initRecordInfo(getIntent());
        if (recordInfoState == 0) {
            finish();
            return;
        }

        String[] permissions = new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO};
        // Setup goes on without waiting for the answer; a denial comes back through
        // onPermissionsDenied under request code 124.
        if (!PermissionHelper.hasPermissions(this, permissions)) {
            PermissionHelper.requestPermissions(this, getString(R.string.request_camera_audio_permission), 124, permissions);
        }

        // 初始化录制组件
        videoRecorder = new VideoRecorder(getApplicationContext(), recorderListener);
        audioRecorder = new AudioRecorder(recorderListener);

        // 初始化play view
        cameraView = (GLCamera) findViewById(R.id.camera_view);
        // The camera state and error listeners set below decide when recording is possible and how
        // failures are shown.
        cameraView.setRenderer(videoRecorder);
        cameraView.initialize();
        cameraView.setEnableTouchFocus(true);
        // A requested width only; the size actually used arrives through onPreviewSizeChanged.
        cameraView.setDesirePreviewWidth(480);
        cameraView.setCameraStateListener(cameraStateListener);
        cameraView.setCameraErrorListener(recordSession.getCameraErrorListener());
        cameraView.setKeepScreenOn(true);
        // The mask picked in the mask panel follows the detected face on screen and in the clips.
        faceView = (FaceView) findViewById(R.id.face_view);
        cameraView.setFaceRectListener(faceView);
        videoRecorder.setFaceMaskProvider(faceView);

        // 初始化其他组件
        recordControls.initViews(findViewById(R.id.root_layout));

        toolbarView = findViewById(R.id.video_toolbar_view);
        progressBar = (RecordProgressBar) findViewById(R.id.record_progressbar);
        progressBar.setRecordProgressListener(progressListener);

        topicTitleView = (TextView) findViewById(R.id.topic_title_view);
        topicStandpointView = (TextView) findViewById(R.id.topic_standpoint_view);

        // Needs the control views, toolbar, progress bar and topic views found above.
        applyTopicTheme();

        recordSession.loadClips(recordInfoState, getSupportFragmentManager(), new RecordSession.ClipsListener() {
            @Override
            public void onClipsLoaded(List<TimeRange> clips) {
                // Only restored sessions (state 1) reach here; when setClips returns true the
                // record layout is shown at once.
                if (progressBar.setClips(clips)) {
                    recordControls.showControls(true);
                }
            }
        });
    }

    private void applyTopicTheme() {
        // Non-null here because onCreate returns before this call for state 0.
        RecordEvent event = recordSession.getRecordEvent();
        recordControls.applyStandPoint(event);

        Resources res = App.getContext().getResources();

        topicTitleView.setText(String.format(res.getString(R.string.topic_title_format), event.getTopicBean().getTitle()));
        // Stand point 1 picks the blue palette and the topic's first text; any other value picks
        // red and the second text, matching RecordControls.applyStandPoint.
        if (event.getStandPoint() == 1) {
            toolbarView.setBackgroundColor(res.getColor(R.color.primary_blue));

            progressBar.setSegmentColors(res.getColor(R.color.primary_blue), res.getColor(R.color.primary_blue_deep_dark));

            topicStandpointView.setText(String.format(res.getString(R.string.topic_standpoint_format), recordSession.getRecordEvent().getTopicBean().getText_1()));
        } else {
            toolbarView.setBackgroundColor(res.getColor(R.color.primary_red));

            progressBar.setSegmentColors(res.getColor(R.color.primary_red), res.getColor(R.color.primary_red_deep_dark));

            topicStandpointView.setText(String.format(res.getString(R.string.topic_standpoint_format), recordSession.getRecordEvent().getTopicBean().getText_2()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("VideoRecordPowerfulActivity");
        // Registered here and unregistered in onPause, so control events are not delivered to this
        // screen while it is paused.
        BusProvider.getBus().register(this);
        // A new runnable each time because onPause asks the previous one to stop and quit; it runs
        // on the audio recorder's executor.
        audioRecorder.recordTask = new AudioRecorder.RecordRunnable(audioRecorder.listener);
        audioRecorder.executor.execute(audioRecorder.recordTask);
        cameraView.startCamera();
    }

    @Override
    protected void onPause() {
        // Recording stops before the audio task and camera go down, the reverse of onResume's
        // setup.
        stopRecording();
        if (audioRecorder.recordTask != null) {
            audioRecorder.recordTask.requestStop();
            audioRecorder.recordTask.requestQuit();
        }
        cameraView.stopCamera();
        BusProvider.getBus().unregister(this);
        MobclickAgent.onPageEnd("VideoRecordPowerfulActivity");
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Both are null when onCreate finished early for want of record info. The audio thread
        // ends with the screen.
        if (cameraView != null) {
            cameraView.releaseCamera();
            audioRecorder.executor.shutdown();
        }
        try {
            // quitSafely, available from API 18, lets messages already due run before the looper
            // stops; older versions use quit, which drops all pending messages.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                videoRecorder.thread.quitSafely();
            } else {
                videoRecorder.thread.quit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for request 100 counts: data whose action is bundle_draft makes
        // this screen report cancel, any other action or no data reports OK, and the screen
        // finishes either way.
        if (resultCode == RESULT_OK && requestCode == 100) {
            if (data == null || !StringUtils.equalsNullSafe(data.getAction(), "bundle_draft")) {
                setResult(RESULT_OK);
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }

    private boolean stopRecording() {
        // Called whenever a recording might be running, whatever the current state; always returns
        // true.
        videoRecorder.requestFinish();
        if (audioRecorder.recordTask != null) {
            audioRecorder.recordTask.requestStop();
        }
        return true;
    }

    private void completeRecording() {
        // Enabled only after 6 s of clips and not while a merge is pending, so taps in between do
        // nothing.
        if (recordControls.isCompleteEnable()) {
            LoadingDialogFragment.newInstance().showLoading(getSupportFragmentManager());
            if (recordControls.isRecordActivated()) {
                stopRecording();
            }
            // Blocks a second completion until the merge callback re-enables it.
            recordControls.setCompleteEnabled(false);
            // Any earlier poll is cleared so only one publishRunnable chain runs.
            handler.removeCallbacksAndMessages(null);
            handler.post(publishRunnable);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the mask panel, if it is open, and does nothing else.
        if (recordControls.hideMaskFragment(getSupportFragmentManager())) {
            return;
        }
        // Then the fragment back stack, then a confirm dialog when clips exist, else direct
        // cleanup. Example: two clips, panel closed, empty back stack gives the dialog.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else if (progressBar.getClipListSize() > 0) {
            stopRecording();

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Dialog_Alert_Dark);
            AlertDialog dialog = builder.setMessage(R.string.video_cancel_message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Confirming deletes both the raw record folder and the destination folder
                    // before closing.
                    FileService.deletePath(recordSession.getRecordDir().getAbsolutePath());
                    FileService.deletePath(recordSession.getRecordEvent().getDstDirPath());
                    finish();
                }
            }).setNegativeButton(R.string.cancel, null).create();
            dialog.show();
        } else {
            stopRecording();

            // With no clips there is nothing to keep, so both folders are deleted without asking.
            FileService.deletePath(recordSession.getRecordDir().getAbsolutePath());
            FileService.deletePath(recordSession.getRecordEvent().getDstDirPath());
            super.onBackPressed();
        }
    }

    @Subscribe
    public void cameraSwitch(CameraSwitchEvent event) {
        cameraView.switchCamera();
    }

    @Subscribe
    public void maskEvent(MaskEvent event) {
        recordControls.showMaskFragment(getSupportFragmentManager());
    }

    @Subscribe
    public void maskPicked(FilePathEvent event) {
        faceView.setMaskFilePath(event.getFilePath());
    }

    @Subscribe
    public void finishActivityEvent(BackEvent event) {
        // The cancel button's event takes the same path as the system back key.
        onBackPressed();
    }

    @Subscribe
    public void recordClickEvent(RecordButtonEvent event) {
        // True means a recording was active when tapped, so this tap stops it.
        if (event.isActivated()) {
            stopRecording();
        } else {
            // At the 90 s cap a start tap becomes completion instead.
            if (progressBar.getTotalDuration() >= 90000L) {
                completeRecording();
            } else {
                // One timestamp for both: the progress bar and controls change only when the
                // recorder accepts the start.
                long startTime = System.currentTimeMillis();
                if (videoRecorder.startRecording(startTime)) {
                    progressBar.startRecording(startTime);
                    recordControls.onRecordStarted();
                }
            }
        }
    }


    @Subscribe
    public void importVideoEvent(ImportVideoEvent event) {
        VideoPickerActivity.start(this, recordSession.getRecordEvent());
    }

    @Subscribe
    public void deleteVideoClipEvent(DeleteVideoClipEvent event) {
        // The bar drops its last clip first; null means there was no clip to undo and nothing is
        // sent.
        TimeRange range = progressBar.undoLastClip();
        if (range != null) {
            // Message args are ints, so the long is split: 4294967297 (2^32 + 1) gives arg1 1 and
            // arg2 1, sent as message code 3 to the recorder thread's handler.
            long startMillisTime = range.getStartMillisTime();
            // 把片段起始时间拆成高低32位交给录制线程删除
            videoRecorder.handler.sendMessage(videoRecorder.handler.obtainMessage(3, (int) (startMillisTime >> 32), (int) startMillisTime));
        }
    }

    @Subscribe
    public void completeVideoEvent(CompleteVideoEvent event) {
        completeRecording();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public final void onPermissionsGranted(List<String> list) {

    }

    @Override
    public final void onPermissionsDenied(List<String> list) {
        // Shows at most one dialog: the loop breaks at the first denied camera or audio
        // permission.
        for (String p : list) {
            if (StringUtils.equalsNullSafe(p, android.Manifest.permission.CAMERA)
                    || StringUtils.equalsNullSafe(p, android.Manifest.permission.RECORD_AUDIO)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Dialog_Alert_Dark);
                AlertDialog dialog = builder.setMessage(R.string.camera_audio_permission_disable).setPositiveButton(R.string.ok, null).create();
                dialog.show();
                break;
            }
        }
    }
}
