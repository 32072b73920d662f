/*
 * Records a reply video to a topic as a series of clips, then joins the clips and opens a publish
 * screen. Preview frames from the renderer and audio buffers from the audio callback are queued
 * into one shared VideoEncoder task, and only while that task still accepts input. Starting and
 * pausing stamp the same wall-clock time on the progress bar and on the encoder, and the progress
 * bar keeps the clip list and the 90-second cap. Control widgets talk to the activity through bus
 * events, which arrive only between onResume and onPause. Finishing pauses recording, checks every
 * second until the controller has no running process, and then runs ClipMergeTask.
 */
package com.velvoto.estel.ui.video.record;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.devspark.appmsg.AppMsg;
import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.helper.StringUtils;
import com.velvoto.estel.helper.ToastUtils;
import com.velvoto.estel.instances.AccountManager;
import com.velvoto.estel.instances.PreferenceStore;
import com.velvoto.estel.model.Topic;
import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.RecordEvent;
import com.velvoto.estel.bus.event.BackEvent;
import com.velvoto.estel.bus.event.mask.FilePathEvent;
import com.velvoto.estel.bus.event.video.CameraSwitchEvent;
import com.velvoto.estel.bus.event.video.CompleteVideoEvent;
import com.velvoto.estel.bus.event.video.DeleteVideoClipEvent;
import com.velvoto.estel.bus.event.video.ImportVideoEvent;
import com.velvoto.estel.bus.event.video.MaskEvent;
import com.velvoto.estel.bus.event.video.RecordButtonEvent;
import com.velvoto.estel.recorder.AudioRecorder;
import com.velvoto.estel.recorder.RecordingController;
import com.velvoto.estel.recorder.capture.FrameProcessor;
import com.velvoto.estel.recorder.capture.PreviewRenderer;
import com.velvoto.estel.recorder.model.AudioFrame;
import com.velvoto.estel.recorder.model.TimeRange;
import com.velvoto.estel.recorder.model.VideoFrame;
import com.velvoto.estel.recorder.task.ClipMergeTask;
import com.velvoto.estel.recorder.widget.FaceView;
import com.velvoto.estel.recorder.widget.RecordProgressBar;
import com.velvoto.estel.recorder.worker.task.VideoEncoder;
import com.velvoto.estel.service.FileService;
import com.velvoto.estel.ui.base.BaseActivity;
import com.velvoto.estel.ui.login.LoginRequestActivity;
import com.velvoto.estel.ui.video.VideoPickerActivity;
import com.velvoto.estel.ui.video.VideoPublishActivity;
import com.velvoto.estel.view.dialog.LoadingDialogFragment;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import common.permission.util.PermissionHelper;
import li.etc.camera.callback.CameraStateListener;
import li.etc.glcamera.GLCamera;

public class VideoRecordActivity extends BaseActivity implements PermissionHelper.PermissionCallbacks {
    private View toolbarView;
    private TextView titleView;
    private TextView standpointView;

    private RecordProgressBar progressBar;
    /**
     * Both helpers are created with the activity and own the executors that onDestroy shuts down,
     * so they outlive any one resume/pause cycle.
     */
    private final AudioRecorder audioRecorder = new AudioRecorder();
    private final RecordingController recordingController = new RecordingController();
    private GLCamera cameraView;
    private FaceView faceView;
    private PreviewRenderer renderer;

    /**
     * These stay zero until onPreviewSizeChanged reports a size, and onCameraOpened enables the
     * record button only when both are positive.
     */
    private int previewWidth;
    private int previewHeight;

    /**
     * Created with the activity, so its posts run on that thread. It carries finishCheckTask and
     * the audio error toasts, and removeCallbacksAndMessages(null) clears every pending post of
     * both kinds.
     */
    private Handler handler = new Handler();
    private RecordSession recordSession = new RecordSession();
    private RecordControls recordControls = new RecordControls();

    /**
     * Guest users are sent to login. Side 1 needs isAllow_reply_blue and side 2 needs
     * isAllow_reply_red, and any other side value is always refused. For example, standPoint 2
     * with red replies off shows a dialog, and its text depends on whether pkPostUuid is empty.
     * The hardware-record preference picks which activity class opens, with request code 56.
     */
    public static void launch(Activity activity, RecordEvent recordEvent) {
        if (!AccountManager.getInstance().isLoggedIn()) {
            LoginRequestActivity.start(activity);
            return;
        }

        boolean allow = false;
        Topic topicBean = recordEvent.getTopicBean();
        int standPoint = recordEvent.getStandPoint();

        if (standPoint == 1 && topicBean.isAllow_reply_blue()) {
            allow = true;
        } else if (standPoint == 2 && topicBean.isAllow_reply_red()) {
            allow = true;
        }

        if (!allow) {
            String pkPostUuid = recordEvent.getPkPostUuid();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Dialog_Alert);
            builder.setMessage(TextUtils.isEmpty(pkPostUuid) ? R.string.forbidden_publish_opposed_standpoint : R.string.forbidden_publish_opposed_standpoint_with_user);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.ok, null);
            builder.create().show();
            return;
        }

        Intent intent = new Intent(activity, PreferenceStore.getInstance().getHardWardRecord() ? VideoRecordPowerfulActivity.class : VideoRecordActivity.class);
        // CLEAR_TOP removes activities above an existing instance of the target, and SINGLE_TOP
        // lets that instance get the intent instead of being created again.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The whole event travels as JSON; recordSession.initRecordInfo receives this intent in
        // onCreate.
        intent.putExtra("bundle_record_info", JSON.toJSONString(recordEvent));
        activity.startActivityForResult(intent, 56);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_record);

        recordSession.activity = this;
        int recordInfoState = recordSession.initRecordInfo(getIntent());
        // A zero state finishes before the camera and renderer are created, so onDestroy must
        // null-check both.
        if (recordInfoState == 0) {
            finish();
            return;
        }

        requestCameraAudioPermission();

        // Field initializers run before onCreate, so frameListener, cameraListener,
        // progressListener and audioCallback are already set when they are passed here.
        renderer = new PreviewRenderer(getApplicationContext(), frameListener);
        cameraView = (GLCamera) findViewById(R.id.camera_view);
        cameraView.setRenderer(renderer);
        cameraView.openCamera();
        cameraView.setEnableTouchFocus(true);
        // This is only the desired width. The size actually chosen comes back through
        // onPreviewSizeChanged.
        cameraView.setDesirePreviewWidth(480);
        cameraView.setCameraStateListener(cameraListener);
        cameraView.setCameraErrorListener(recordSession.getCameraErrorListener());
        cameraView.setKeepScreenOn(true);
        // The mask picked in the mask panel follows the detected face on screen and in the clips.
        faceView = (FaceView) findViewById(R.id.face_view);
        cameraView.setFaceRectListener(faceView);
        renderer.setFaceMaskProvider(faceView);

        // Must run before applyStandPoint, which works on the views set up here.
        recordControls.initViews(findViewById(R.id.root_layout));

        toolbarView = findViewById(R.id.video_toolbar_view);
        progressBar = (RecordProgressBar) findViewById(R.id.record_progressbar);
        progressBar.setRecordProgressListener(progressListener);
        titleView = (TextView) findViewById(R.id.topic_title_view);
        standpointView = (TextView) findViewById(R.id.topic_standpoint_view);

        // 初始化视图主题
        RecordEvent recordEvent = recordSession.getRecordEvent();
        recordControls.applyStandPoint(recordEvent);
        titleView.setText(String.format(App.getContext().getResources().getString(R.string.topic_title_format), recordEvent.getTopicBean().getTitle()));

        // Only side 1 gets the blue theme and text_1. Every other value, 2 included, gets red and
        // text_2.
        if (recordEvent.getStandPoint() == 1) {
            toolbarView.setBackgroundColor(App.getContext().getResources().getColor(R.color.primary_blue));
            progressBar.setSegmentColors(App.getContext().getResources().getColor(R.color.primary_blue), App.getContext().getResources().getColor(R.color.primary_blue_deep_dark));
            standpointView.setText(String.format(App.getContext().getResources().getString(R.string.topic_standpoint_format), recordSession.getRecordEvent().getTopicBean().getText_1()));
        } else {
            toolbarView.setBackgroundColor(App.getContext().getResources().getColor(R.color.primary_red));
            progressBar.setSegmentColors(App.getContext().getResources().getColor(R.color.primary_red), App.getContext().getResources().getColor(R.color.primary_red_deep_dark));
            standpointView.setText(String.format(App.getContext().getResources().getString(R.string.topic_standpoint_format), recordSession.getRecordEvent().getTopicBean().getText_2()));
        }

        audioRecorder.setAudioRecordCallback(audioCallback);

        // If setClips returns true for the loaded ranges, the record controls are shown.
        recordSession.loadClips(recordInfoState, getSupportFragmentManager(), new RecordSession.ClipsListener() {
            @Override
            public void onClipsLoaded(List<TimeRange> list) {
                if (progressBar.setClips(list)) {
                    recordControls.showControls(true);
                }
            }
        });
    }

    /**
     * Stopping the camera also pauses, so the renderer's recording flag never stays true without a
     * camera.
     */
    private final CameraStateListener cameraListener = new CameraStateListener() {
        @Override
        public void onCameraOpened() {
            if (previewWidth > 0 && previewHeight > 0) {
                RecordControls.enableView(recordControls.recordButton);
            }
        }

        @Override
        public void onCameraStopped() {
            pauseRecording();
            RecordControls.disableView(recordControls.recordButton);
        }

        @Override
        public void onPreviewSizeChanged(int width, int height) {
            previewWidth = width;
            previewHeight = height;

            // 仅在尚无编码任务时创建并启动
            // Only one encode task is created per activity. Later preview size changes keep the
            // running task instead of starting a second one.
            if (recordingController.task == null) {
                recordingController.task = new VideoEncoder();
                recordingController.executor.execute(recordingController.task);
            }
        }
    };

    /**
     * 90000 ms is the 90-second limit. For example, a tick at 90012 ms pauses recording, and
     * startRecording later sends the user to finishRecording instead.
     */
    private final RecordProgressBar.ProgressListener progressListener = new RecordProgressBar.ProgressListener() {

        @Override
        public void onProgressChanged(long currentTime) {
            recordControls.updateDuration(currentTime);

            if (currentTime >= 90000L) {
                pauseRecording();
            }
        }

        @Override
        public void onClipsEmpty() {
            recordControls.resetDuration();
        }

    };

    /**
     * Runs for each rendered frame. Frames are dropped when there is no encode task yet, or once
     * the task has ended input or been asked to abort.
     */
    private final FrameProcessor.FrameCallback frameListener = new FrameProcessor.FrameCallback() {
        @Override
        public void onFrame(VideoFrame frame) {
            VideoEncoder encodeTask = recordingController.task;
            if (encodeTask != null && !encodeTask.endOfInput.get() && !encodeTask.abortRequested.get()) {
                encodeTask.videoFrameQueue.offer(frame);
            }
        }
    };

    /**
     * Returns false when the 90-second total is already reached, and in that case it finishes
     * instead of recording. Otherwise the progress bar and the encoder's taskQueue get the same
     * recordTime, so both mark the clip start at one instant. Clearing endOfInput lets the frame
     * and audio callbacks queue data again.
     */
    private boolean startRecording() {
        boolean started = false;
        if (progressBar.getTotalDuration() >= 90000L) {
            finishRecording();
        } else {
            long recordTime = System.currentTimeMillis();

            progressBar.startRecording(recordTime);
            VideoEncoder encodeTask = recordingController.task;
            if (encodeTask != null) {
                encodeTask.endOfInput.set(false);
                encodeTask.taskQueue.offer(recordTime);
            }

            recordControls.onRecordStarted();
            // The flag is flipped under the renderer's lock, the same lock pauseRecording uses.
            synchronized (renderer.lock) {
                renderer.recording.set(true);
                started = true;
            }
        }
        return started;
    }

    /**
     * Runs whether or not recording is active, since the camera-stop and 90-second paths call it
     * directly. The stop time goes to both the progress bar and the encoder, and the method always
     * returns true.
     */
    private boolean pauseRecording() {
        boolean paused;
        long recordTime = System.currentTimeMillis();
        progressBar.stopRecording(recordTime);
        VideoEncoder encodeTask = recordingController.task;
        if (encodeTask != null) {
            encodeTask.pushTimestamp(recordTime);
        }

        recordControls.onRecordStopped();
        synchronized (renderer.lock) {
            renderer.recording.set(false);
            paused = true;
        }

        return paused;
    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("VideoRecordActivity");

        // Bus handlers only get events while the screen is resumed, because onPause unregisters.
        BusProvider.getBus().register(this);

        // A new worker-side recorder is built on every resume because onPause stops the previous
        // one. It runs on the recorder's own executor.
        audioRecorder.recordTask = new com.velvoto.estel.recorder.worker.task.AudioRecorder();
        audioRecorder.recordTask.setAudioRecordCallback(audioRecorder.audioRecordCallback);
        audioRecorder.executor.execute(audioRecorder.recordTask);
        cameraView.resume();
    }

    @Override
    protected void onPause() {
        if (audioRecorder.recordTask != null) {
            audioRecorder.recordTask.stop();
        }

        cameraView.pause();

        BusProvider.getBus().unregister(this);

        MobclickAgent.onPageEnd("VideoRecordActivity");
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (cameraView != null) {
            cameraView.release();
        }
        if (renderer != null) {
            try {
                // quitSafely, from API 18, lets messages already due on the renderer thread run
                // first. Older versions fall back to quit, and any failure is only printed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    renderer.thread.quitSafely();
                } else {
                    renderer.thread.quit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A screen that closes without back (after publishing, or by the system) still ends its
        // encode task and the encode and audio threads; its clips stay for the draft.
        recordingController.finishRecording();
        recordingController.executor.shutdown();
        audioRecorder.executor.shutdown();
        super.onDestroy();
    }

    /**
     * Steps run in order: an open mask panel is closed first, then the fragment back stack is
     * popped, and only then is recording abandoned. If clips exist, the user confirms first. With
     * no clips, the work files are deleted without asking.
     */
    @Override
    public void onBackPressed() {
        if (recordControls.hideMaskFragment(getSupportFragmentManager())) {
            return;
        }

        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count > 0) {
            // 关闭最近推入栈的View。
            super.onBackPressed();
        } else {
            if (progressBar.getClipListSize() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Dialog_Alert_Dark);
                builder.setMessage(R.string.video_cancel_message);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The record and destination directories are deleted only after both
                        // controller calls return, so abandoned clips are removed rather than kept
                        // as a draft.
                        recordingController.requestStop();
                        recordingController.finishRecording();
                        FileService.deletePath(recordSession.getRecordDir().getAbsolutePath());
                        FileService.deletePath(recordSession.getRecordEvent().getDstDirPath());
                        finish();
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.create().show();
            } else {
                recordingController.requestStop();
                recordingController.finishRecording();
                FileService.deletePath(recordSession.getRecordDir().getAbsolutePath());
                FileService.deletePath(recordSession.getRecordEvent().getDstDirPath());

                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result for request 100 closes this screen. A data action of "bundle_draft"
        // reports RESULT_CANCELED to the caller, any other action reports RESULT_OK, and null data
        // counts as not a draft.
        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {
                boolean isDraft = data != null && StringUtils.equalsNullSafe(data.getAction(), "bundle_draft");
                setResult(isDraft ? RESULT_CANCELED : RESULT_OK);
                finish();
            }
        }
    }

    /**
     * The complete-enable check stops repeated taps from starting a second merge. Complete stays
     * disabled until the merge's onPostExecute turns it back on.
     */
    private void finishRecording() {
        if (recordControls.isCompleteEnable()) {
            LoadingDialogFragment.newInstance().showLoading(getSupportFragmentManager());

            if (recordControls.isRecordActivated()) {
                pauseRecording();
            }

            recordControls.setCompleteEnabled(false);

            // Clearing the queue first leaves exactly one check pending.
            handler.removeCallbacksAndMessages(null);
            handler.post(finishCheckTask);
        }
    }

    /**
     * While the controller reports a running process, the check posts itself again after 1000 ms
     * and clears older posts so only one is queued. Once idle, it merges the clips for the current
     * event, opens publish on success or shows an alert on failure, and then turns complete back
     * on in both cases.
     */
    private final Runnable finishCheckTask = new Runnable() {
        @Override
        public void run() {
            if (recordingController.isProcessRunning()) {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(finishCheckTask, 1000);
            } else {
                handler.removeCallbacksAndMessages(null);

                ClipMergeTask clipMergeTask = new ClipMergeTask(recordSession.getRecordEvent()) {
                    @Override
                    protected void onPostExecute(Boolean merged) {
                        LoadingDialogFragment.hideLoading(getSupportFragmentManager());

                        if (merged) {
                            VideoPublishActivity.start(VideoRecordActivity.this, recordSession.getRecordEvent());
                        } else {
                            AppMsg.cancelAll();
                            AppMsg.makeText(VideoRecordActivity.this, R.string.video_merge_error, AppMsg.STYLE_ALERT).show();
                        }

                        recordControls.setCompleteEnabled(true);
                    }
                };

                clipMergeTask.execute();
            }
        }
    };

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
        // faceView is both the camera's face-rect listener and the renderer's mask provider, so a
        // new mask path affects the preview and the recorded frames.
        faceView.setMaskFilePath(event.getFilePath());
    }

    @Subscribe
    public void finishActivityEvent(BackEvent event) {
        onBackPressed();
    }

    /**
     * An activated button means recording is under way, so the event pauses. Otherwise it starts
     * recording.
     */
    @Subscribe
    public void recordClickEvent(RecordButtonEvent event) {
        if (event.isActivated()) {
            pauseRecording();
        } else {
            startRecording();
        }

    }

    @Subscribe
    public void importVideoEvent(ImportVideoEvent event) {
        VideoPickerActivity.start(this, recordSession.getRecordEvent());
    }

    @Subscribe
    public void deleteVideoClipEvent(DeleteVideoClipEvent event) {
        // undoLastClip gives back the removed range, or null when there is none. Its start time
        // goes to the encoder's deleteQueue, and startRecording gave that queue and the progress
        // bar the same timestamp at clip start.
        TimeRange timeRange = progressBar.undoLastClip();
        if (timeRange != null) {
            long startMillisTime = timeRange.getStartMillisTime();
            VideoEncoder encodeTask = recordingController.task;
            if (encodeTask != null) {
                encodeTask.deleteQueue.offer(startMillisTime);
            }
        }
    }

    @Subscribe
    public void completeVideoEvent(CompleteVideoEvent event) {
        finishRecording();
    }

    // 动态权限请求
    private void requestCameraAudioPermission() {
        String[] permissionList = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
        };

        if (!PermissionHelper.hasPermissions(this, permissionList)) {
            PermissionHelper.requestPermissions(this, getString(R.string.request_camera_audio_permission), 124, permissionList);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(List<String> perms) {
        // Do nothing.
    }

    @Override
    public void onPermissionsDenied(List<String> perms) {
        // At most one dialog is shown: the first denied camera or audio permission shows it and
        // returns.
        for (String p : perms) {
            if (StringUtils.equalsNullSafe(p, Manifest.permission.CAMERA) || StringUtils.equalsNullSafe(p, Manifest.permission.RECORD_AUDIO)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Dialog_Alert_Dark);
                builder.setMessage(R.string.camera_audio_permission_disable);
                builder.setPositiveButton(R.string.ok, null);
                builder.create().show();
                return;
            }
        }
    }

    /**
     * Each buffer is stamped with System.currentTimeMillis when it arrives, the same clock as the
     * start and pause times, so clip boundaries and audio times can be compared. Null buffers are
     * dropped, and so is audio after end of input or an abort request.
     */
    private final AudioRecorder.AudioRecordCallback audioCallback = new AudioRecorder.AudioRecordCallback() {
        @Override
        public void onAudioData(short[] audioData) {
            VideoEncoder encodeTask = recordingController.task;
            if (encodeTask != null) {
                long currentTimeMillis = System.currentTimeMillis();
                if (audioData != null && !encodeTask.endOfInput.get() && !encodeTask.abortRequested.get()) {
                    AudioFrame audioFrame = new AudioFrame(audioData, currentTimeMillis);
                    encodeTask.audioFrameQueue.offer(audioFrame);
                }
            }
        }

        @Override
        public void onAudioError(final String message) {
            // The message is posted to the activity's handler so the toast is shown on the thread
            // that created the activity.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showToast(message);
                }
            });
        }
    };

}
