/*
 * Records a video answer for one side of a topic as a series of clips. Preview frames come in
 * through the renderer callback and audio buffers through the audio task, and while recording is
 * on both are queued onto one VideoEncoder task. Each clip's start and end times come from the
 * same clock reading that the progress bar gets, so the bar's clips and the encoder's segments
 * share keys, which deletion relies on. The progress bar's running total controls completion:
 * finishing needs at least 6 seconds, and reaching 90 seconds stops recording. Completing polls
 * until the recording process is idle, then merges the clips and opens the publish screen, while a
 * picked file goes to the import screen instead.
 */
package com.velvoto.estel.ui.video;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.bus.event.RecordEvent;
import com.velvoto.estel.model.Topic;
import com.velvoto.estel.recorder.AudioRecorder;
import com.velvoto.estel.recorder.RecordingController;
import com.velvoto.estel.recorder.capture.FrameProcessor;
import com.velvoto.estel.recorder.capture.PreviewRenderer;
import com.velvoto.estel.recorder.model.AudioFrame;
import com.velvoto.estel.recorder.model.TimeRange;
import com.velvoto.estel.recorder.model.VideoFrame;
import com.velvoto.estel.recorder.task.ClipMergeTask;
import com.velvoto.estel.recorder.worker.task.VideoEncoder;
import com.velvoto.estel.recorder.widget.RecordProgressBar;
import com.velvoto.estel.service.FileService;
import com.velvoto.estel.ui.base.BaseActivity;
import com.velvoto.estel.helper.VideoHelper;
import com.velvoto.estel.utils.MediaUtil;
import com.velvoto.estel.view.dialog.LoadingDialogFragment;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import li.etc.camera.callback.CameraErrorListener;
import li.etc.camera.callback.CameraStateListener;
import li.etc.glcamera.GLCamera;
import com.devspark.appmsg.AppMsg;

/**
 * One object listens to its own buttons, audio buffers, preview frames and camera state, and the
 * encode task in videoRecorder is the shared destination for both media callbacks.
 */
public class VideoRecordActivity extends BaseActivity implements View.OnClickListener, AudioRecorder.AudioRecordCallback, FrameProcessor.FrameCallback, CameraStateListener {
    private View cancelButton;
    private View toolbarView;
    private View switchButton;
    private View recordButton;
    private View importButton;
    private View deleteButton;
    private View completeButton;
    private GLCamera cameraView;
    private PreviewRenderer renderer;
    private TextView topicTitleView;
    private TextView standpointView;
    private RecordProgressBar progressBar;

    /**
     * Its recordTask is replaced on every onResume and stopped in onPause, so audio is captured
     * only while the screen is in the foreground.
     */
    private final AudioRecorder audioRecorder = new AudioRecorder();
    /**
     * Holds the current encode task, which onFrame, onAudioData, startRecording, stopRecording and
     * the delete button all reach through its task field, checking for null first.
     */
    private final RecordingController videoRecorder = new RecordingController();
    /**
     * Set together with previewHeight by onPreviewSizeChanged, and the record button is enabled
     * only when both are above zero.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * A folder named video_ plus the start millis, passed on as the record's destination folder;
     * it is deleted when the user backs out with no clips.
     */
    private File videoFile;
    private RecordEvent recordInfo;
    /**
     * Total recorded length reported by the progress bar, compared against the 6 000 ms and 90 000
     * ms limits.
     */
    private long recordedMillis;
    /**
     * Runs mergeRunnable and its one-second retries on the thread that created the activity.
     */
    private Handler handler = new Handler();

    /**
     * Standpoint 1 needs allow_reply_blue and standpoint 2 needs allow_reply_red, and any other
     * standpoint is refused; for example standpoint 2 with allow_reply_red false shows the dialog
     * and opens nothing.
     */
    public static void start(Activity activity, RecordEvent recordInfo) {
        Topic topic = recordInfo.getTopicBean();
        int standpoint = recordInfo.getStandPoint();

        boolean allowStart = (standpoint == 1 && topic.isAllow_reply_blue()) ||
                (standpoint == 2 && topic.isAllow_reply_red());

        if (!allowStart) {
            String pkPostUuid = recordInfo.getPkPostUuid();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // A non-empty pkPostUuid selects the message variant that refers to another user's
            // post.
            builder.setMessage(!TextUtils.isEmpty(pkPostUuid) ? R.string.forbidden_publish_opposed_standpoint_with_user : R.string.forbidden_publish_opposed_standpoint);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.ok, null);
            builder.create().show();
            return;
        }
        Intent intent = new Intent(activity, VideoRecordActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The whole RecordEvent travels as a JSON string, and onCreate parses it back under the
        // same key.
        intent.putExtra("bundle_record_info", JSON.toJSONString(recordInfo));
        // The caller later gets RESULT_OK from this screen when the request with code 100 comes
        // back successful.
        activity.startActivityForResult(intent, 56);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_record_legacy);

        // Passing this as the frame callback makes the renderer deliver preview frames to onFrame,
        // and start and stop recording toggle its recording flag.
        renderer = new PreviewRenderer(getApplicationContext(), this);  // 接收图像数据
        cameraView = (GLCamera) findViewById(R.id.camera_view);
        cameraView.setRenderer(renderer);
        cameraView.initialize();
        cameraView.setEnableTouchFocus(true);
        cameraView.setDesirePreviewWidth(480);
        cameraView.setCameraStateListener(this);  // 相机准备完成
        // Camera failures are reported through cameraErrorListener below, separately from the
        // open, stop and size callbacks that go to this activity.
        cameraView.setCameraErrorListener(cameraErrorListener); // 相机错误监听

        cancelButton = findViewById(R.id.cancel);
        toolbarView = findViewById(R.id.video_toolbar_view);

        switchButton = findViewById(R.id.camera_switch_button);
        recordButton = findViewById(R.id.video_record_button);
        importButton = findViewById(R.id.video_import_button);
        deleteButton = findViewById(R.id.video_delete_button);
        completeButton = findViewById(R.id.video_complete_button);

        progressBar = (RecordProgressBar) findViewById(R.id.record_progressbar);
        progressBar.setRecordProgressListener(progressListener);

        topicTitleView = (TextView) findViewById(R.id.topic_title_view);
        standpointView = (TextView) findViewById(R.id.topic_standpoint_view);

        cancelButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        importButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);

        // onResume hands audioRecorder.audioRecordCallback to each new audio task, so this must be
        // set before the first resume for onAudioData to receive samples.
        audioRecorder.setAudioRecordCallback(this);

        // The file path is made only on a fresh start. On recreation the saved path is used again,
        // so clips already written stay in the same folder.
        if (savedInstanceState == null) {
            String time = String.valueOf(System.currentTimeMillis());
            videoFile = new File(VideoHelper.getVideosDir(this), "video_" + time);
        } else {
            // Called directly so videoFile is restored before the record info below reads its
            // path.
            onRestoreInstanceState(savedInstanceState);
        }

        String recordInfoJson = getIntent().getStringExtra("bundle_record_info");
        if (!TextUtils.isEmpty(recordInfoJson)) {
            recordInfo = JSON.parseObject(recordInfoJson, RecordEvent.class);
            // The merge, import and publish screens work in the record's folder.
            recordInfo.setDstDirPath(videoFile.getAbsolutePath());
        } else {
            // Without the serialized RecordEvent passed by start() there is no topic or standpoint
            // to show, so the screen closes at once.
            finish();
            return;
        }

        // Attached only after the record info check, so a screen that is about to finish never
        // gets a record handler.
        recordButton.setOnClickListener(recordClickListener);

        // Fills the topic title into a format string from resources.
        topicTitleView.setText(String.format(App.getContext().getResources().getString(R.string.topic_title_format), recordInfo.getTopicBean().getTitle()));

        // 默认不可以点击
        setDisabledStyle(recordButton, true);

        // Standpoint 1 gets the blue theme and the topic's first text, and every other value gets
        // the red theme and the second text.
        if (recordInfo.getStandPoint() == 1) {
            toolbarView.setBackgroundColor(App.getContext().getResources().getColor(R.color.primary_blue));
            recordButton.setBackgroundResource(R.drawable.bg_record_blue_oval);
            progressBar.setSegmentColors(App.getContext().getResources().getColor(R.color.primary_blue), App.getContext().getResources().getColor(R.color.primary_blue_deep_dark));

            standpointView.setText(String.format(App.getContext().getResources().getString(R.string.topic_standpoint_format), recordInfo.getTopicBean().getText_1()));
        } else {
            toolbarView.setBackgroundColor(App.getContext().getResources().getColor(R.color.primary_red));
            recordButton.setBackgroundResource(R.drawable.bg_record_red_oval);
            progressBar.setSegmentColors(App.getContext().getResources().getColor(R.color.primary_red), App.getContext().getResources().getColor(R.color.primary_red_deep_dark));

            standpointView.setText(String.format(App.getContext().getResources().getString(R.string.topic_standpoint_format), recordInfo.getTopicBean().getText_2()));
        }

        // The initial layout has import available and delete and complete hidden until a clip
        // exists.
        importButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);
        completeButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Only an isFirst of true forces the view visible; callers that pass false change the enabled
     * state and alpha but leave a hidden button hidden.
     */
    private static void setDisabledStyle(View view, boolean isFirst) {
        if (isFirst) {
            view.setVisibility(View.VISIBLE);
        }
        view.setEnabled(false);
        view.setAlpha(0.3f);
    }

    private static void setEnabledStyle(View view, boolean isFirst) {
        if (isFirst) {
            view.setVisibility(View.VISIBLE);
        }
        view.setEnabled(true);
        view.setAlpha(1f);
    }

    /**
     * The same endTime is given to the progress bar and to the encoder, so both record the clip
     * ending at the same millisecond; the result is always true.
     */
    private boolean stopRecording(boolean isFirst) {
        // 停止进度条
        long endTime = System.currentTimeMillis();
        progressBar.stopRecording(endTime);

        // 停止录制
        if (videoRecorder.task != null) {
            // Marks the end of the clip that began with the timestamp startRecording offered to
            // taskQueue.
            videoRecorder.task.pushTimestamp(endTime);
        }
        renderer.recording.set(false);

        // 恢复相关按钮的点击
        setEnabledStyle(cancelButton, isFirst);
        setEnabledStyle(switchButton, isFirst);
        // Turning the buttons back on here lets the user switch camera, cancel or delete between
        // clips.
        setEnabledStyle(deleteButton, isFirst);

        // A non-activated record button means the next tap starts a clip, as recordClickListener
        // checks.
        recordButton.setActivated(false);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("VideoRecordActivity");

        // A new audio task is built on each resume because onPause stopped the previous one, and
        // it runs on the recorder's executor.
        audioRecorder.recordTask = new com.velvoto.estel.recorder.worker.task.AudioRecorder();
        audioRecorder.recordTask.setAudioRecordCallback(audioRecorder.audioRecordCallback);
        audioRecorder.executor.execute(audioRecorder.recordTask);

        // If the view already has its surface, the camera opens now. Otherwise it opens once the
        // surface is ready.
        cameraView.resume();
    }

    @Override
    protected void onPause() {
        // Stopping audio before pausing the camera ends both sources while the activity is paused.
        if (audioRecorder.recordTask != null) {
            audioRecorder.recordTask.stop();
        }
        cameraView.pause();

        MobclickAgent.onPageEnd("VideoRecordActivity");
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Both are null when onCreate finished early.
        if (cameraView != null) {
            cameraView.release();
            renderer.thread.quitSafely();
        }
        super.onDestroy();
    }


    //////////////////////
    // 处理Camera回调
    // Camera Callback
    /////////////////////

    @Override
    public final void onPreviewSizeChanged(int width, int height) {
        // The size is stored before the encoder check so onCameraOpened can test it.
        previewWidth = width;
        previewHeight = height;

        // One encode task per camera session: onCameraStopped ends it and the next open makes a
        // new one. Clips are named by their start time in the one clips folder, so the merge
        // takes all of them.
        if (videoRecorder.task == null) {
            videoRecorder.task = new VideoEncoder();
            videoRecorder.executor.execute(videoRecorder.task);
        }
    }

    @Override
    public final void onCameraOpened() {
        // With no preview size yet, the record button stays disabled.
        if (previewWidth > 0 && previewHeight > 0) {
            setEnabledStyle(recordButton, true);
        }
    }

    @Override
    public final void onCameraStopped() {
        // Passing false ends any running clip and turns buttons back on without changing their
        // visibility, then ends the recording session.
        stopRecording(false);
        videoRecorder.finishRecording();
    }

    @Override
    public final void onFrame(VideoFrame frame) {
        // Frames are dropped when there is no task, after end of input is set, or after an abort
        // request.
        if (videoRecorder.task != null) {
            VideoEncoder task = videoRecorder.task;
            if (!task.endOfInput.get() && !task.abortRequested.get()) {
                task.videoFrameQueue.offer(frame);
            }
        }
    }

    @Override
    public final void onAudioData(short[] data) {
        if (videoRecorder.task != null) {
            VideoEncoder task = videoRecorder.task;
            // Each audio frame is stamped with the wall-clock time at arrival, the same clock used
            // for clip start and end times.
            long currentTime = System.currentTimeMillis();
            if (data != null && !task.endOfInput.get() && !task.abortRequested.get()) {
                // Copying into a new array keeps the queued frame separate from the buffer passed
                // to this callback.
                AudioFrame frame = new AudioFrame(new short[data.length], currentTime);
                System.arraycopy(data, 0, frame.samples, 0, data.length);
                task.audioFrameQueue.offer(frame);
            }
        }
    }

    /**
     * Audio errors are ignored, and recording goes on without a message.
     */
    @Override
    public final void onAudioError(String message) {
    }

    @Override
    public void onBackPressed() {
        // With clips on the bar the user must confirm, and the folder is kept; with none the
        // session stops and the empty folder is deleted before leaving.
        if (progressBar.getClipListSize() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Dialog_Alert_Dark);
            builder.setMessage(R.string.video_cancel_message);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Stops and ends the recording session before finishing, the same two calls
                    // the no-clip branch makes.
                    videoRecorder.requestStop();
                    videoRecorder.finishRecording();
                    finish();
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.create().show();
        } else {
            videoRecorder.requestStop();
            videoRecorder.finishRecording();
            FileService.deletePath(videoFile.getAbsolutePath());
            super.onBackPressed();
        }
    }

    //////////////////
    // Button Click
    /////////////////

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                onBackPressed();
                break;

            case R.id.video_import_button:
                //启动文件选择器
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("video/*");
                // The picked file comes back in onActivityResult under request code 53.
                startActivityForResult(intent, 53);
                break;

            case R.id.camera_switch_button:
                // The camera reopens only when the surface exists.
                cameraView.switchCamera();
                break;

            case R.id.video_complete_button:
                completeRecording();
                break;

            case R.id.video_delete_button: {
                // 第一次点击选中最后一段, 第二次点击删除
                // The first tap only marks the last clip. Another recording start clears the mark.
                // If the list is empty on the second tap, the mark stays set.
                TimeRange clip = progressBar.undoLastClip();
                if (clip != null) {
                    long startMillisTime = clip.getStartMillisTime();
                    if (videoRecorder.task != null) {
                        // The clip's start time is the key the recorder uses for this segment. It
                        // is the same value startRecording sent to taskQueue.
                        videoRecorder.task.deleteQueue.offer(Long.valueOf(startMillisTime));
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results from either request are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 53: {
                    //获取选择器返回的数据
                    String realPath = MediaUtil.getPath(this, data.getData());
                    if (TextUtils.isEmpty(realPath) || !MediaUtil.isSupportedVideo(realPath)) {
                        AppMsg.cancelAll();
                        AppMsg.makeText(this, R.string.video_import_error, AppMsg.STYLE_ALERT).show();
                        return;
                    }

                    // The import screen gets the same record info, whose destination folder is
                    // this screen's videoFile.
                    VideoImportActivity.start(this, realPath, recordInfo);
                }
                break;

                case 100:
                    // 发布成功后返回结果
                    setResult(Activity.RESULT_OK);
                    finish();
                    break;
            }
        }
    }

    /**
     * The enabled check is the minimum-length rule: below 6 000 ms the progress listener keeps the
     * button disabled, so a tap at 5 900 ms does nothing.
     */
    private void completeRecording() {
        if (!completeButton.isEnabled()) {
            return;
        }

        // A clip still running is closed first so its end timestamp reaches the encoder before the
        // merge polls.
        if (recordButton.isActivated()) {
            stopRecording(true);
        }

        completeButton.setActivated(false); // 去除点击效果
        // Disabling blocks a second merge while the loading dialog is shown.
        setDisabledStyle(completeButton, true); // 设置无法点击
        LoadingDialogFragment.newInstance().showLoading(getSupportFragmentManager());

        // Clearing pending posts leaves a single merge poll loop running.
        handler.removeCallbacksAndMessages(null);
        handler.post(mergeRunnable);
    }

    /**
     * A closed camera and a generic error show the same short alert, while a disconnect shows a
     * dialog about camera permission.
     */
    private CameraErrorListener cameraErrorListener = new CameraErrorListener() {
        @Override
        public final void onCameraClosed() {
            AppMsg.cancelAll();
            AppMsg.makeText(VideoRecordActivity.this, R.string.camera_unknown_error, AppMsg.STYLE_ALERT).show();
        }

        @Override
        public final void onCameraDisconnected() {
            AlertDialog.Builder builder = new AlertDialog.Builder(VideoRecordActivity.this);
            builder.setMessage(R.string.camera_permission_disable);
            builder.setPositiveButton(R.string.ok, null);
            builder.create().show();
        }

        @Override
        public final void onCameraError() {
            AppMsg.cancelAll();
            AppMsg.makeText(VideoRecordActivity.this, R.string.camera_unknown_error, AppMsg.STYLE_ALERT).show();
        }
    };

    /**
     * The button's activated state tells whether a clip is running.
     */
    private View.OnClickListener recordClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            if (recordButton.isActivated()) { // 停止录制
                stopRecording(true);
            } else { // 开始录制
                startRecording();
            }
        }
    };

    /**
     * Once 90 000 ms are recorded, a tap completes the recording instead of starting a clip, and
     * the result is then false.
     */
    private boolean startRecording() {
        boolean started = false;
        if (recordedMillis >= 90 * 1000) {
            completeRecording();
        } else {
            long startTime = System.currentTimeMillis();
            progressBar.startRecording(startTime);
            if (videoRecorder.task != null) {
                VideoEncoder task = videoRecorder.task;
                // Clearing end of input lets onFrame and onAudioData queue media again for the new
                // clip.
                task.endOfInput.set(false);
                // This start time is the clip's key, and the delete button later offers the same
                // value to deleteQueue.
                task.taskQueue.offer(Long.valueOf(startTime));
            }
            renderer.recording.set(true);

            // Import is removed from the layout once recording starts, and only onClipsEmpty shows
            // it again.
            importButton.setVisibility(View.GONE);
            setDisabledStyle(cancelButton, true);
            setDisabledStyle(switchButton, true);
            setDisabledStyle(completeButton, true);
            setDisabledStyle(deleteButton, true);
            recordButton.setActivated(true);
            started = true;
        }
        return started;
    }

    /**
     * The bar reports the total length of all clips, and both thresholds use that total rather
     * than the current clip's length.
     */
    private RecordProgressBar.ProgressListener progressListener = new RecordProgressBar.ProgressListener() {
        @Override
        public final void onProgressChanged(long millis) {
            recordedMillis = millis;
            // For example 5 999 ms keeps complete disabled and 6 000 ms enables it; false keeps
            // its current visibility.
            if (recordedMillis < 6 * 1000) {
                setDisabledStyle(completeButton, false);
            } else {
                setEnabledStyle(completeButton, false);
            }

            // Reaching the cap stops the clip automatically, and a later record tap goes straight
            // to completion.
            if (recordedMillis >= 90 * 1000) {
                stopRecording(true);
            }
        }

        @Override
        public final void onClipsEmpty() {
            importButton.setVisibility(View.VISIBLE);
            completeButton.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.INVISIBLE);
        }
    };

    //////////////////////////////
    // Merge Video Task
    /////////////////////////////

    private Runnable mergeRunnable = new Runnable() {
        @Override
        public final void run() {
            // While the recording process is still busy, the check runs again one second later.
            if (videoRecorder.isProcessRunning()) {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(mergeRunnable, 1000);
            } else {
                handler.removeCallbacksAndMessages(null);

                // Merges the clips described by the record info, and onPostExecute receives
                // whether the merge succeeded.
                new ClipMergeTask(recordInfo) {
                    @Override
                    protected void onPostExecute(Boolean result) {
                        LoadingDialogFragment.hideLoading(getSupportFragmentManager());

                        if (result) {
                            VideoPublishActivity.start(VideoRecordActivity.this, recordInfo);
                        } else {
                            AppMsg.cancelAll();
                            AppMsg.makeText(VideoRecordActivity.this, R.string.video_merge_error, AppMsg.STYLE_ALERT).show();
                        }

                        // Complete is turned back on after either outcome, so a failed merge can
                        // be tried again.
                        setEnabledStyle(completeButton, true);
                    }
                }.execute();
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the folder path lets a recreated activity keep writing clips into the same
        // folder.
        outState.putString("bundle_file_path", videoFile.getAbsolutePath());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        String filePath = savedInstanceState.getString("bundle_file_path");
        // A missing or empty saved path leaves videoFile unchanged.
        if (!TextUtils.isEmpty(filePath)) {
            videoFile = new File(filePath);
        }
    }
}
