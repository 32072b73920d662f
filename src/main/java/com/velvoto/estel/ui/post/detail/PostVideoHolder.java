/*
 * Binds a video post's views to a VideoPlayer. setVideoUri resolves the address through HttpClient
 * and the callback hands the result to the player and starts it, while player callbacks move the
 * progress bar, cover image, loading spinner, play button and keep-screen-on. The flags hasVideo,
 * playError and buffering, plus duration, are written by those callbacks and read by the
 * play-button click to choose between reloading, pausing and resuming. post must be set before a
 * play click does anything, and topic must be set before title or standpoint clicks post a
 * TopicClickEvent.
 */
package com.velvoto.estel.ui.post.detail;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.FullScreenEvent;
import com.velvoto.estel.bus.event.TopicClickEvent;
import com.velvoto.estel.helper.ToastUtils;
import com.velvoto.estel.model.Post;
import com.velvoto.estel.model.Topic;
import com.velvoto.estel.net.callback.UrlCallback;
import com.velvoto.estel.recorder.VideoPlayer;
import com.velvoto.estel.view.widget.PostScrollView;
import com.velvoto.okhttpclient.HttpClient;

import li.etc.autofitlayout.AutoFitMeasureLayout;
import li.etc.autofitlayout.AutoFitTextureView;

public final class PostVideoHolder implements PostScrollView.OnMeasureListener {
    public final AutoFitMeasureLayout layout;
    public final SimpleDraweeView coverView;
    public final TextView titleView;
    public final TextView standpointView;
    public final View fullScreenButton;
    public final ProgressBar progressBar;
    /**
     * One player per holder; every listener below is attached to it in the constructor.
     */
    public final VideoPlayer videoPlayer = new VideoPlayer();
    final AutoFitTextureView textureView;
    public Topic topic;
    public Post post;
    /**
     * Milliseconds from MediaPlayer.getDuration, stored on prepare; it is the progress bar's max
     * and is written back as progress when playback completes.
     */
    int duration;
    /**
     * False until setVideoUri runs; while false, a play click loads the video instead of calling
     * start().
     */
    boolean hasVideo;
    /**
     * Set by errorListener and cleared by the next play click, which loads the video again from
     * its URL.
     */
    boolean playError;
    /**
     * True from setVideoUri until buffering ends, rendering starts or an error occurs; read on
     * resume so the spinner reappears only if the stream is still filling.
     */
    boolean buffering;
    private final View playButton;
    private final View loadingView;
    /**
     * Keeps the play button and keep-screen-on in step with playback. The screen stays on only
     * between onStart and onPause or onComplete (or a playback error).
     */
    private final VideoPlayer.ProgressListener progressListener = new VideoPlayer.ProgressListener() {
        @Override
        public void onStart() {
            setPlayButtonVisible(false);
            textureView.setKeepScreenOn(true);
        }

        @Override
        public void onProgress(int position) {
            progressBar.setProgress(position);
            // The cover is hidden only once the position passes 0, so it stays over the video
            // until real frames play.
            if (position > 0) {
                coverView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onPause() {
            setPlayButtonVisible(true);
            textureView.setKeepScreenOn(false);
        }

        @Override
        public void onComplete() {
            setPlayButtonVisible(true);
            // The bar is filled to its max and the cover comes back, leaving the finished clip
            // showing its cover image.
            progressBar.setProgress(duration);
            coverView.setVisibility(View.VISIBLE);
            textureView.setKeepScreenOn(false);
        }
    };
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.post_video_full_screen:
                    BusProvider.getBus().post(new FullScreenEvent());
                    break;
                case R.id.topic_title_view:
                case R.id.topic_standpoint_view:
                    if (topic != null) {
                        BusProvider.getBus().post(new TopicClickEvent(topic));
                    }
                    break;
                case R.id.video_play_button:
                    if (post != null) {
                        // After an error, or before any load, the click goes back through
                        // setVideoUri, so the URL is resolved again and playback restarts from the
                        // callback.
                        if (playError || !hasVideo) {
                            playError = false;
                            setVideoUri(post.getVideo_url());
                        } else if (videoPlayer.getTargetState() == 3) {
                            // target state 3: playback is running, so pause it
                            setLoadingVisible(false);
                            setPlayButtonVisible(true);
                            videoPlayer.pause();
                        } else {
                            // On resume the spinner reflects the buffering flag, so a stream that
                            // is still filling shows loading instead of a frozen frame.
                            setLoadingVisible(buffering);
                            setPlayButtonVisible(false);
                            videoPlayer.start();
                        }
                    }
                    break;
            }
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            int videoHeight = mp.getVideoHeight();
            int videoWidth = mp.getVideoWidth();

            // The texture view takes the prepared video's width and height as its aspect ratio, so
            // the picture is sized before the first frame.
            textureView.setAspectRatio(videoWidth, videoHeight);

            duration = mp.getDuration();
            progressBar.setMax(duration);
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // reset() returns the MediaPlayer to its idle state. Returning true marks the error as
            // handled, so Android does not also call the completion listener.
            mp.reset();
            playError = true;
            buffering = false;
            setLoadingVisible(false);
            setPlayButtonVisible(true);
            textureView.setKeepScreenOn(false);
            // The toast appends the what and extra codes in parentheses, separated by a comma.
            ToastUtils.showToast(App.getContext().getString(R.string.video_play_error) + " (" + what + "," + extra + ")");
            return true;
        }
    };

    private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    buffering = true;
                    setLoadingVisible(true);
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    buffering = false;
                    setLoadingVisible(false);
                    // After a buffering stall, playback is restarted only when the player's target
                    // is still the running state, so a user pause made during buffering is kept.
                    if (videoPlayer.getTargetState() == 3) {
                        videoPlayer.start();
                    }
                    // falls through
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    buffering = false;
                    setLoadingVisible(false);
                    break;

            }
            // Returning false reports the info as not handled; every case only updates the UI.
            return false;
        }
    };

    private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Showing the cover again keeps the area from going blank once the surface is gone.
            // Returning true lets the TextureView release the SurfaceTexture.
            if (coverView != null) {
                coverView.setVisibility(View.VISIBLE);
            }
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    private UrlCallback urlCallback = new UrlCallback() {
        @Override
        public void onSuccessUrl(String url) {
            // Both outcomes start playback: a resolved URL when resolution succeeds, the fallback
            // defaultUrl when it fails.
            videoPlayer.setVideoUri(Uri.parse(url));
            videoPlayer.start();
        }

        @Override
        public void onFailureUrl(String defaultUrl) {
            videoPlayer.setVideoUri(Uri.parse(defaultUrl));
            videoPlayer.start();
        }
    };

    public PostVideoHolder(View holder) {
        layout = (AutoFitMeasureLayout) holder;
        textureView = (AutoFitTextureView) holder.findViewById(R.id.video_view);
        coverView = (SimpleDraweeView) holder.findViewById(R.id.cover_view);
        playButton = holder.findViewById(R.id.video_play_button);
        titleView = (TextView) holder.findViewById(R.id.topic_title_view);
        standpointView = (TextView) holder.findViewById(R.id.topic_standpoint_view);
        loadingView = holder.findViewById(R.id.loading);
        progressBar = (ProgressBar) holder.findViewById(R.id.progress_bar);
        fullScreenButton = holder.findViewById(R.id.post_video_full_screen);

        playButton.setOnClickListener(clickListener);
        titleView.setOnClickListener(clickListener);
        standpointView.setOnClickListener(clickListener);
        fullScreenButton.setOnClickListener(clickListener);


        videoPlayer.setContext(App.getContext());
        videoPlayer.setEnableSeekLastPlayPosition(true);
        videoPlayer.setOnPreparedListener(preparedListener);
        videoPlayer.setOnSurfaceTextureListener(surfaceTextureListener);
        videoPlayer.setOnProgressStateListener(progressListener);
        videoPlayer.setOnErrorListener(errorListener);
        videoPlayer.setOnInfoListener(infoListener);

        // The texture view's surface events go to the listener that VideoPlayer supplies, which is
        // separate from the holder's own surfaceTextureListener given to the player above.
        textureView.setSurfaceTextureListener(videoPlayer.getSurfaceTextureListener());
    }

    public void setPlaceholderImage(String imageUrl) {
        // A null or empty URL leaves the existing placeholder untouched.
        if (TextUtils.isEmpty(imageUrl)) {
            return;
        }

        // The lookup uses only the in-memory bitmap cache, so the result is available at once and
        // is null when the image is not cached, which leaves no placeholder.
        DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchImageFromBitmapCache(ImageRequest.fromUri(Uri.parse(imageUrl)), coverView.getContext());
        try {
            CloseableReference<CloseableImage> imageReference = dataSource.getResult();
            if (imageReference != null) {
                try {
                    CloseableImage image = imageReference.get();
                    // Only static bitmaps are used; other CloseableImage kinds are skipped.
                    if (image instanceof CloseableBitmap) {
                        Bitmap underlyingBitmap = ((CloseableBitmap) image).getUnderlyingBitmap();
                        if (underlyingBitmap != null) {
                            BitmapDrawable bitmapDrawable = new BitmapDrawable(underlyingBitmap);
                            coverView.getHierarchy().setPlaceholderImage(bitmapDrawable, ScalingUtils.ScaleType.FIT_CENTER);
                        }
                    }
                } finally {
                    // The image reference and the data source are each closed in their own finally
                    // block, so both are released even if setting the placeholder throws.
                    CloseableReference.closeSafely(imageReference);
                }
            }
        } finally {
            dataSource.close();
        }
    }

    final void setPlayButtonVisible(boolean visibility) {
        // Alpha 0 hides the button without removing it, so it still receives clicks; tapping the
        // invisible button during playback still pauses.
        playButton.setAlpha(visibility ? 1 : 0);
    }

    final void setLoadingVisible(boolean visibility) {
        // INVISIBLE keeps the spinner's layout space, so showing it does not shift neighbouring
        // views.
        loadingView.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
    }

    public void setVideoUri(String videoUrl) {
        // The flags and views are updated before the asynchronous resolve, so the spinner shows
        // and the play button hides while the address is being looked up.
        hasVideo = true;
        buffering = true;
        setLoadingVisible(true);
        setPlayButtonVisible(false);

        HttpClient.resolveUrl(videoUrl, urlCallback);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec goes to parentHeight and the height spec to parentWidth.
        layout.parentHeight = widthMeasureSpec;
        layout.parentWidth = heightMeasureSpec;
    }
}
