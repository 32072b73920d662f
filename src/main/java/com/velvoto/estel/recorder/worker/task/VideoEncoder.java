/*
 * Background worker that encodes queued frames into clip files with FFmpeg and deletes clips on
 * request. Producers add a clip start time to taskQueue, frames to videoFrameQueue and
 * audioFrameQueue, and an end time through pushTimestamp. run polls every 100 ms and encodes each
 * task until a frame passes the pending end time, or until the video queue is empty with
 * endOfInput set, then drains deleteQueue. Setting abortRequested ends the loop; the record
 * directory is then removed if cleanupOnExit is set, and every queue is cleared. Frame times are
 * in milliseconds and are converted to microseconds for the recorder.
 */
package com.velvoto.estel.recorder.worker.task;

import com.velvoto.estel.App;
import com.velvoto.estel.helper.FileUtils;
import com.velvoto.estel.helper.VideoHelper;
import com.velvoto.estel.recorder.model.AudioFrame;
import com.velvoto.estel.recorder.model.VideoFrame;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameRecorder;

public final class VideoEncoder implements Runnable {
    public final LinkedBlockingQueue<Long> taskQueue = new LinkedBlockingQueue<>();
    public final LinkedBlockingQueue<VideoFrame> videoFrameQueue = new LinkedBlockingQueue<>();
    public final LinkedBlockingQueue<AudioFrame> audioFrameQueue = new LinkedBlockingQueue<>();
    public final LinkedBlockingQueue<Long> deleteQueue = new LinkedBlockingQueue<>();
    /**
     * Cleared at the start of each polling pass, so an end time counts only if pushed after that
     * pass began.
     */
    private final LinkedBlockingQueue<Long> pendingTimestamps = new LinkedBlockingQueue<>();
    private Frame frame;
    /**
     * While false, the encode loop keeps waiting even on an empty video queue.
     */
    public AtomicBoolean endOfInput = new AtomicBoolean(true);
    public AtomicBoolean abortRequested = new AtomicBoolean(false);
    public AtomicBoolean cleanupOnExit = new AtomicBoolean(false);
    /**
     * Reads false only between passes, after tasks and deletes have both been drained.
     */
    private AtomicBoolean processRunning = new AtomicBoolean(true);

    //添加视频结束时间戳
    public final void pushTimestamp(long timestamp) {
        endOfInput.set(true);
        pendingTimestamps.offer(timestamp);
    }

    public final boolean isProcessRunning() {
        return processRunning.get();
    }

    @Override
    public final void run() {
        //初始化录像机
        try {
            FFmpegFrameRecorder.tryLoad();
            // One reusable 480x360 frame with 8-bit depth and 4 channels; every video buffer is
            // copied into it before recording.
            frame = new Frame(480, 360, 8, 4);
        } catch (Exception e) {
            e.printStackTrace();
            // The abort flag makes run skip the loop and go straight to the final cleanup.
            abortRequested.set(true);
        }
        //队列查询
        while (!abortRequested.get()) {
            //清空时间戳队列
            pendingTimestamps.clear();
            while (taskQueue.size() > 0) {
                processRunning.set(true);
                Long sampleStart = taskQueue.poll();
                // A start time of 0 is treated as no clip.
                if (sampleStart != 0) {
                    //录像录制的文件地址
                    File outFile = VideoHelper.getClipFile(App.getContext(), sampleStart);
                    FFmpegFrameRecorder recorder = VideoHelper.createRecorder(outFile);
                    try {
                        recorder.start();
                        // 是否因到达结束时间戳而停止
                        boolean stoppedAtEndTime = false;
                        while (videoFrameQueue.size() > 0 || !endOfInput.get()) {
                            //查看帧
                            VideoFrame videoFrame = videoFrameQueue.peek();
                            // With an empty queue and endOfInput false, the loop spins until a
                            // frame arrives.
                            if (videoFrame == null) {
                                continue;
                            }
                            //如果时间戳队列有内容而且视频时间戳大于视频结束的时间戳
                            Long endOfInputTime = pendingTimestamps.peek();
                            // The late frame stays queued for the next clip, e.g. with end time
                            // 5000 a frame at 5033 stops here.
                            if (endOfInputTime != null && endOfInputTime > 0 && videoFrame.timestamp > endOfInputTime) {
                                pendingTimestamps.poll();
                                stoppedAtEndTime = true;
                                break;
                            }
                            //开始录制
                            videoFrame = videoFrameQueue.poll();
                            //最多保留90帧缓存，多余的丢弃
                            int size = videoFrameQueue.size();
                            // After one frame is taken, any backlog over 90 is dropped oldest
                            // first: 100 waiting frames lose 10.
                            if (size > 90) {
                                int drop = size - 90;
                                for (int i = 0; i < drop; i++) {
                                    videoFrameQueue.poll();
                                }
                            }
                            if (videoFrame.buffer != null) {
                                //获取时间戳
                                long timestamp = (videoFrame.timestamp - sampleStart) * 1000;
                                if (timestamp > recorder.getTimestamp()) {
                                    recorder.setTimestamp(timestamp);
                                }
                                //准备将该帧录制到文件中
                                ByteBuffer imageBuffer = (ByteBuffer) frame.image[0].position(0);
                                // Copies the remaining bytes of the video frame's buffer and
                                // advances that buffer's position.
                                imageBuffer.put(videoFrame.buffer);
                                recorder.record(frame);
                                //录制时间戳不晚于当前视频帧的音频
                                while (audioFrameQueue.size() > 0) {
                                    AudioFrame audioFrame = audioFrameQueue.peek();
                                    if (audioFrame != null) {
                                        // Audio captured before sampleStart has a negative offset,
                                        // so it always goes into this clip.
                                        long micros = (audioFrame.timestamp - sampleStart) * 1000;
                                        if (micros <= timestamp) {
                                            recorder.recordSamples(ShortBuffer.wrap(audioFrameQueue.poll().samples));
                                            continue;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        // When the queue drained instead, one pending end time is discarded so it
                        // cannot cut the next clip short.
                        if (!stoppedAtEndTime) {
                            pendingTimestamps.poll();
                        }
                        recorder.stop();
                    } catch (FrameRecorder.Exception e) {
                        e.printStackTrace();
                    } finally {
                        releaseRecorder(recorder);
                    }
                }
            }
            //删除
            while (deleteQueue.size() > 0) {
                Long clipTime = deleteQueue.poll();
                // Clip time 0 is ignored, as in the task loop.
                if (clipTime != 0) {
                    FileUtils.deleteFile(VideoHelper.getClipFile(App.getContext(), clipTime));
                }
            }
            processRunning.set(false);
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (cleanupOnExit.get()) {
            // Removes the whole record directory, not just the queued clips.
            FileUtils.deleteRecursively(VideoHelper.getRecordDir(App.getContext()));
        }
        //最后一次执行完成之后才清空所有队列
        taskQueue.clear();
        pendingTimestamps.clear();
        videoFrameQueue.clear();
        audioFrameQueue.clear();
        deleteQueue.clear();
    }

    private static void releaseRecorder(FFmpegFrameRecorder recorder) {
        try {
            recorder.release();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
        }
    }
}
