/*
 * Plays a video onto a TextureView surface with MediaPlayer, tracking state codes in currentState
 * and targetState. The player opens only once a uri, a surface and a context are all set, so
 * setVideoUri, setContext and the surface-available callback can come in any order, and the call
 * that supplies the last piece opens it. Requests made before preparation finishes are kept in
 * targetState and seekWhenReady and applied in onPrepared. Destroying the surface releases the
 * player and, when enabled, saves the position to restore on the next open. Progress is polled
 * through a Handler while playing.
 */
package com.velvoto.estel.recorder;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;

import com.velvoto.estel.App;

import java.io.File;

public final class VideoPlayer {
    ProgressListener progressListener;
    /**
     * A seek asked for while not in a playback state; onPrepared applies it, and 0 means none.
     */
    int seekWhenReady;
    int currentState = 0; // 0=idle(初始化，准备接收数据)，1=preparing(准备ing)，2=prepared(已准备)，3=playing(播放中)，4=pause(暂停)，5=completed(完成)
    int targetState = 0; // 取值同 currentState
    TextureView.SurfaceTextureListener surfaceTextureListener;
    /**
     * Milliseconds between progress callbacks, recomputed in onPrepared.
     */
    long progressInterval = 50L;
    boolean looping;
    int lastPosition;
    boolean seekLastPosition;
    int bufferPercent;
    MediaPlayer mediaPlayer;
    Surface surface;
    Handler handler = new Handler();
    /**
     * Width in pixels that the progress bar is taken to span, used to space updates about one per
     * pixel.
     */
    int progressWidth = App.getScreenWidth();
    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every progressInterval only while playing; once paused, completed or
            // released the loop stops, and start must post it again.
            if (progressListener != null && isInPlaybackState() && mediaPlayer.isPlaying()) {
                progressListener.onProgress(mediaPlayer.getCurrentPosition());
                handler.postDelayed(progressRunnable, progressInterval);
            }
        }
    };
    MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnErrorListener internalErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int framework_err, int impl_err) {
            new StringBuilder("Error: ").append(framework_err).append(",").append(impl_err);
            // -1 marks an error, outside the codes listed for currentState; isInPlaybackState
            // rejects it.
            currentState = -1;
            targetState = -1;

            if (errorListener != null && errorListener.onError(VideoPlayer.this.mediaPlayer, framework_err, impl_err)) {
            }

            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    };
    MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnPreparedListener internalPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            currentState = 2;

            if (preparedListener != null) {
                preparedListener.onPrepared(VideoPlayer.this.mediaPlayer);
            }

            // One callback per pixel of progressWidth, at least 50 ms: a 60000 ms video on a 1080
            // px width gives 55 ms, while a 30000 ms video gives 27, raised to 50.
            progressInterval = mediaPlayer.getDuration() / progressWidth;
            progressInterval = progressInterval > 50L ? progressInterval : 50L;

            // The saved position is applied before seekWhenReady, so an explicit seek wins when
            // both are set. seekWhenReady is read first, as that seek clears it.
            final int seekToPosition = seekWhenReady;
            if (seekLastPosition && lastPosition != 0) {
                seekTo(lastPosition);
            }

            if (seekToPosition != 0) {
                seekTo(seekToPosition);
            }
            // Set on each prepare because every open creates a new MediaPlayer.
            VideoPlayer.this.mediaPlayer.setLooping(looping);

            // Starts playback that was requested before preparation finished.
            if (targetState == 3) {
                start();
            }
        }
    };
    private TextureView.SurfaceTextureListener internalSurfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            surface = new Surface(surfaceTexture);
            // openMediaPlayer does nothing here unless the uri and the context are also set.
            openMediaPlayer();

            if (surfaceTextureListener != null) {
                surfaceTextureListener.onSurfaceTextureAvailable(surfaceTexture, width, height);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            if (surfaceTextureListener != null) {
                surfaceTextureListener.onSurfaceTextureSizeChanged(surfaceTexture, width, height);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            surface = null;
            // Pauses before saving the position; releasePlayer(true) then resets targetState so
            // the next prepare does not start playback by itself.
            pause();
            if (seekLastPosition && mediaPlayer != null) {
                // Saved only when enabled; onPrepared seeks back to it when it is nonzero.
                lastPosition = mediaPlayer.getCurrentPosition();
            }
            releasePlayer(true);

            if (surfaceTextureListener != null) {
                surfaceTextureListener.onSurfaceTextureDestroyed(surfaceTexture);
            }

            // Returning true tells TextureView it may release the SurfaceTexture.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };
    MediaPlayer.OnBufferingUpdateListener bufferingListener;
    MediaPlayer.OnInfoListener infoListener;
    private MediaPlayer.OnBufferingUpdateListener internalBufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
            // Kept for getBufferPercentage, which reports it only while a player exists.
            bufferPercent = percent;
            if (bufferingListener != null) {
                bufferingListener.onBufferingUpdate(mediaPlayer, percent);
            }
        }
    };
    private MediaPlayer.OnInfoListener internalInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
            // Reported as unhandled (false) when no info listener is set.
            return infoListener != null && infoListener.onInfo(mediaPlayer, what, extra);
        }
    };
    MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnCompletionListener internalCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Both states become 5, which isInPlaybackState accepts, so start can play again after
            // completion.
            currentState = 5;
            targetState = 5;
            if (completionListener != null) {
                completionListener.onCompletion(VideoPlayer.this.mediaPlayer);
            }
            if (progressListener != null) {
                progressListener.onComplete();
            }
        }
    };
    private Uri videoUri;
    private Context context;

    public final void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        this.completionListener = listener;
    }

    public final void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        this.preparedListener = listener;
    }

    public final void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        this.errorListener = listener;
    }

    public final void setOnProgressStateListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    public final void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        this.bufferingListener = listener;
    }

    public final void setProgressWidth(int width) {
        this.progressWidth = width;
    }

    public final int getCurrentPosition() {
        return isInPlaybackState() ? mediaPlayer.getCurrentPosition() : 0;
    }

    public final void setOnSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
        this.surfaceTextureListener = listener;
    }

    public final void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        this.infoListener = listener;
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    public final TextureView.SurfaceTextureListener getSurfaceTextureListener() {
        return internalSurfaceListener;
    }

    public final void setVideoPath(File file) {
        setVideoUri(Uri.fromFile(file));
    }

    public final void setVideoUri(Uri uri) {
        videoUri = uri;
        // Opens at once if the surface and context are ready; otherwise the surface callback opens
        // it later.
        openMediaPlayer();
    }

    public final void openIfNeeded() {
        // Reopens after a release or an error; does nothing while prepared, playing, paused or
        // completed.
        if (!isInPlaybackState()) {
            openMediaPlayer();
        }
    }

    final void openMediaPlayer() {
        // All three are required, and a missing one makes the call a no-op.
        if (this.videoUri != null && this.surface != null && context != null) {
            // Releases any earlier player but keeps targetState, so a requested start carries over
            // to the new player.
            releasePlayer(false);
            try {
                this.mediaPlayer = new MediaPlayer();
                this.mediaPlayer.setOnPreparedListener(internalPreparedListener);
                this.mediaPlayer.setOnCompletionListener(internalCompletionListener);
                this.mediaPlayer.setOnErrorListener(internalErrorListener);
                this.mediaPlayer.setOnBufferingUpdateListener(internalBufferingListener);
                this.mediaPlayer.setOnInfoListener(internalInfoListener);

                this.mediaPlayer.setDataSource(context, this.videoUri);
                this.mediaPlayer.setSurface(surface);
                this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Preparation is asynchronous; state 1 lasts until onPrepared sets 2.
                this.mediaPlayer.prepareAsync();
                currentState = 1;
            } catch (Exception ex) {
                new StringBuilder("Unable to open content: ").append(videoUri);
                currentState = -1;
                targetState = -1;
                // A setup failure goes through the same error path as a playback error, so
                // errorListener sees it too.
                internalErrorListener.onError(mediaPlayer, 1, 0);
            }
        }
    }

    final void releasePlayer(boolean resetTargetState) {
        if (mediaPlayer != null) {
            // reset before release, then the state returns to 0 (idle).
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = 0;
            if (resetTargetState) {
                targetState = 0;
            }
        }
    }

    final boolean isInPlaybackState() {
        // True only from prepared onward (2 to 5); idle, preparing and error states have no usable
        // player.
        return (mediaPlayer != null &&
                currentState != -1 &&
                currentState != 0 &&
                currentState != 1);
    }

    public final void seekTo(int time) {
        // Before preparation the position is stored for onPrepared; after a real seek the pending
        // value is cleared.
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(time);
            seekWhenReady = 0; // seek 后清理掉
        } else {
            seekWhenReady = time;
        }
    }

    public final void start() {
        // targetState is set even when not ready, so onPrepared starts playback later.
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = 3;

            if (progressListener != null) {
                mediaPlayer.getCurrentPosition();
                progressListener.onStart();
                // 播放器开始时第一次调用
                handler.removeCallbacksAndMessages(null);
                handler.post(progressRunnable);
            }
        }
        targetState = 3;
    }

    public final void pause() {
        // Only a player that is playing is paused, but targetState becomes 4 in any case,
        // cancelling a pending start.
        if (isInPlaybackState() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            currentState = 4;

            if (progressListener != null) {
                mediaPlayer.getCurrentPosition();
                progressListener.onPause();
            }
        }
        targetState = 4;
    }

    public final void togglePlayback() {
        // Does nothing before the player is prepared.
        if (isInPlaybackState()) {
            if (mediaPlayer.isPlaying()) {
                pause();
            } else {
                start();
            }
        }
    }

    public final int getTargetState() {
        return targetState;
    }

    public final int getCurrentState() {
        return currentState;
    }

    public final int getBufferPercentage() {
        // 0 when no player exists, otherwise the last percentage from onBufferingUpdate.
        return mediaPlayer != null ? bufferPercent : 0;
    }

    // 是否可以在切换时恢复上次位置
    public final void setEnableSeekLastPlayPosition(boolean enable) {
        seekLastPosition = enable;
    }

    public final void setEnableLooping(boolean looping) {
        this.looping = looping;
    }

    /**
     * Called on start, on pause and on completion, and with the current position in ms every
     * progressInterval while playing.
     */
    public interface ProgressListener {
        public void onStart();

        public void onProgress(int position);

        public void onPause();

        public void onComplete();
    }
}
