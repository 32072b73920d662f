/*
 * Records the camera preview to a clip file by redrawing each preview frame into a video encoder's
 * input surface on a background thread. On the GL thread, onDrawFrame turns three flags into
 * messages to EncoderHandler under lock. A start request sends the start time, EGL14 context and
 * texture id; recording sends each frame's timestamp and texture matrix; a finish request sends
 * one last frame. EncoderHandler opens a muxer and VideoEncoder per clip, draws through a
 * face-mask filter on an EGL surface sharing the preview context, and tears everything down on
 * stop. Results reach RecordListener on the main thread.
 */
package com.velvoto.estel.recorder.capture;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.EGL14;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.velvoto.estel.App;
import com.velvoto.estel.helper.FileUtils;
import com.velvoto.estel.helper.VideoHelper;
import com.velvoto.estel.recorder.encode.MediaMuxerWrapper;
import com.velvoto.estel.recorder.encode.VideoEncoder;
import com.velvoto.estel.recorder.filter.WatermarkFaceMaskFilter;
import com.velvoto.estel.recorder.model.RecordParams;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import li.etc.glcamera.gles.EglCore;
import li.etc.glcamera.gles.TextureRenderer;
import li.etc.glcamera.gles.WindowSurface;
import li.etc.glcamera.render.BaseRenderer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public final class VideoRecorder extends BaseRenderer {
    public final EncoderHandler handler;
    public final AtomicBoolean recording = new AtomicBoolean(false);
    private final AtomicBoolean startRequested = new AtomicBoolean(false);
    private final AtomicBoolean finishRequested = new AtomicBoolean(false);
    public final Object lock = new Object();
    /**
     * A start is allowed only while both states are STATE_ENCODER_NONE. startRecording moves video
     * to STATE_ENCODER_STARTING, and other values are set from outside through the setters.
     */
    public int videoState = STATE_ENCODER_NONE;
    private int audioState = STATE_ENCODER_NONE;
    private static final int STATE_ENCODER_NONE = 0;
    private static final int STATE_ENCODER_STARTING = 1;
    public final HandlerThread thread = new HandlerThread("RecordBackground");
    private FaceMaskProvider faceMaskProvider;
    private long recordStartUs;

    public VideoRecorder(Context context, RecordListener listener) {
        super(context);
        thread.start();
        handler = new EncoderHandler(thread.getLooper(), listener);
    }

    public final void setFaceMaskProvider(FaceMaskProvider provider) {
        faceMaskProvider = provider;
    }

    @Override
    public final void onDrawFrame() {
        super.onDrawFrame();
        synchronized (lock) {
            // The branches are exclusive and checked in order, so the draw that sends the start
            // message encodes no frame.
            if (startRequested.get()) {
                // Each branch first copies the provider's current mask into the handler, so the
                // message it sends is drawn with this frame's mask.
                if (faceMaskProvider != null) {
                    handler.faceMaskBitmap = faceMaskProvider.getFaceMaskBitmap();
                    handler.faceMaskRect = faceMaskProvider.getFaceMaskRect();
                }
                startRequested.set(false);
                RecordParams recordParams = new RecordParams(recordStartUs, context,
                        EGL14.eglGetCurrentContext(), textureId);
                handler.sendMessage(handler.obtainMessage(EncoderHandler.STATE_START_ENCODER, recordParams));
            } else if (recording.get()) {
                if (faceMaskProvider != null) {
                    handler.faceMaskBitmap = faceMaskProvider.getFaceMaskBitmap();
                    handler.faceMaskRect = faceMaskProvider.getFaceMaskRect();
                }
                // While recording is set, every frame is sent for encoding. The 64-bit
                // timestamp is split into two ints: 0x1_00000002 becomes arg1 1 and arg2 2.
                long ts = surfaceTexture.getTimestamp();
                handler.sendMessage(handler.obtainMessage(EncoderHandler.STATE_DRAIN_ENCODER,
                        (int) (ts >> 32), (int) ts, textureMatrix));
            } else if (finishRequested.get()) {
                if (faceMaskProvider != null) {
                    handler.faceMaskBitmap = faceMaskProvider.getFaceMaskBitmap();
                    handler.faceMaskRect = faceMaskProvider.getFaceMaskRect();
                }
                finishRequested.set(false);
                long ts = surfaceTexture.getTimestamp();
                handler.sendMessage(handler.obtainMessage(EncoderHandler.STATE_STOP_ENCODER,
                        (int) (ts >> 32), (int) ts, textureMatrix));
            }
        }
    }

    public final int getAudioState() {
        return audioState;
    }

    public final int getVideoState() {
        return videoState;
    }

    public final void setVideoState(int videoState) {
        this.videoState = videoState;
    }

    public final void setAudioState(int audioState) {
        this.audioState = audioState;
    }

    /**
     * recordStartUs names the clip file the handler creates. Returns false, with no effect, while
     * either encoder state is not none.
     */
    public final boolean startRecording(long recordStartUs) {
        synchronized (lock) {
            if (videoState == STATE_ENCODER_NONE && audioState == STATE_ENCODER_NONE) {
                startRequested.set(true);
                this.recordStartUs = recordStartUs;
                videoState = STATE_ENCODER_STARTING;
                return true;
            }
            return false;
        }
    }

    /**
     * Succeeds only while recording is set. It swaps the per-frame drain for a single finish
     * frame on the next draw.
     */
    public final boolean requestFinish() {
        synchronized (lock) {
            if (recording.get()) {
                recording.set(false);
                finishRequested.set(true);
                return true;
            }
            return false;
        }
    }

    /**
     * Owns the per-clip encoder and EGL objects. Every message runs on this looper thread, which
     * is where the encoder surface is made current.
     */
    public static final class EncoderHandler extends Handler {
        private static final int STATE_START_ENCODER = 0;
        private static final int STATE_DRAIN_ENCODER = 1;
        private static final int STATE_STOP_ENCODER = 2;
        /**
         * Carries a clip start time as a split timestamp and deletes that clip's file.
         */
        private static final int STATE_RELEASE_PENDING_CLIP = 3;
        private final MediaMuxerWrapper.MuxerListener encoderCallback;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        RecordListener listener;
        private VideoEncoder encoder;
        private int textureId;
        private EglCore eglCore;
        private TextureRenderer textureRenderer;
        private WindowSurface windowSurface;
        private WatermarkFaceMaskFilter imageFilter;
        /**
         * Set by the outer renderer on the GL thread just before each message is sent.
         */
        private Bitmap faceMaskBitmap;
        private Rect faceMaskRect;

        public EncoderHandler(Looper looper, final RecordListener listener) {
            super(looper);
            this.listener = listener;
            // Only onReleased reaches the listener, as onRecordingEnded on the main thread;
            // onStarted posts a task that does nothing.
            encoderCallback = new MediaMuxerWrapper.MuxerListener() {
                @Override
                public void onStarted() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }

                @Override
                public void onReleased() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            EncoderHandler.this.listener.onRecordingEnded();
                        }
                    });
                }
            };
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case STATE_START_ENCODER:
                    RecordParams recordParams = (RecordParams) msg.obj;
                    // If the file, muxer or encoder can't be created, onVideoStopped is posted and
                    // the EGL setup is skipped.
                    try {
                        File clip = VideoHelper.getClipFile(App.getContext(),
                                recordParams.getStartTime());
                        final MediaMuxerWrapper muxer = new MediaMuxerWrapper(
                                clip.getAbsolutePath(), encoderCallback);
                        encoder = new VideoEncoder(muxer);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onMuxerReady(muxer);
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onVideoStopped();
                            }
                        });
                        break;
                    }
                    // Leftovers from an earlier clip are released before new EGL objects are built
                    // over this encoder's input surface.
                    if (windowSurface != null) {
                        windowSurface.release();
                    }
                    if (textureRenderer != null) {
                        textureRenderer.release();
                    }
                    if (eglCore != null) {
                        eglCore.release();
                    }
                    textureId = recordParams.getTextureId();
                    eglCore = new EglCore(recordParams.getSharedEGLContext());
                    windowSurface = new WindowSurface(eglCore, encoder.getInputSurface());
                    // Made current here so every later draw for this clip targets the encoder
                    // input.
                    windowSurface.makeCurrent();
                    imageFilter = new WatermarkFaceMaskFilter(recordParams.getApplicationContext());
                    textureRenderer = new TextureRenderer(imageFilter);
                    imageFilter.setFaceMask(faceMaskBitmap, faceMaskRect);
                    break;
                case STATE_DRAIN_ENCODER:
                    float[] textureMatrix = (float[]) msg.obj;
                    // timestamp is split across arg1 (high) and arg2 (low)
                    long ts = ((long) msg.arg1 << 32) | (msg.arg2 & 0xffffffffL);
                    imageFilter.setFaceMask(faceMaskBitmap, faceMaskRect);
                    textureRenderer.drawFrame(textureId, textureMatrix);
                    // The preview frame's own timestamp becomes the encoded frame's time.
                    // swapBuffers then submits the frame, and the encoder output is drained
                    // without ending the stream.
                    windowSurface.setPresentationTime(ts);
                    windowSurface.swapBuffers();
                    encoder.drainEncoder(false);
                    break;
                case STATE_STOP_ENCODER:
                    float[] stopMatrix = (float[]) msg.obj;
                    long stopTs = ((long) msg.arg1 << 32) | (msg.arg2 & 0xffffffffL);
                    imageFilter.setFaceMask(faceMaskBitmap, faceMaskRect);
                    // The stop is requested before the last frame is drawn and submitted. The
                    // drain with true then flushes the stream before the encoder is released.
                    encoder.requestStop();
                    textureRenderer.drawFrame(textureId, stopMatrix);
                    windowSurface.setPresentationTime(stopTs);
                    windowSurface.swapBuffers();
                    encoder.drainEncoder(true);
                    encoder.release();
                    // The clip's EGL objects go with its encoder; the next start makes new ones.
                    windowSurface.release();
                    // Nulling these lets the next start's null checks skip a second release.
                    windowSurface = null;
                    textureRenderer.release();
                    textureRenderer = null;
                    eglCore.release();
                    eglCore = null;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onVideoStopped();
                        }
                    });
                    break;
                case STATE_RELEASE_PENDING_CLIP:
                    long timestamp = ((long) msg.arg1 << 32) | (msg.arg2 & 0xffffffffL);
                    // Deletes the clip file named by the rebuilt start time.
                    FileUtils.deleteFile(VideoHelper.getClipFile(App.getContext(), timestamp));
                    break;
                default:
                    break;
            }
        }
    }
}
