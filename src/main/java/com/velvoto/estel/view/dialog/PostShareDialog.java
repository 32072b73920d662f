/*
 * Shares one post of a topic through WeChat, the WeChat timeline, Weibo, QQ, Qzone or any app that
 * handles a plain-text send. showPost stores the post and topic, works out whether the signed-in
 * user wrote the post, and fills the plain-text intent with a title and the post URL. The WeChat
 * and Weibo shares first fetch the post cover through Fresco and pass a scaled bitmap, falling
 * back to the default share image; QQ and Qzone pass a cover image URL instead. Author and
 * non-author shares use different string resources, and the post's side picks which topic text
 * fills the title.
 */
package com.velvoto.estel.view.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.helper.AppUtils;
import com.velvoto.estel.helper.StringUtils;
import com.velvoto.estel.instances.AccountManager;
import com.velvoto.estel.model.Post;
import com.velvoto.estel.model.Topic;
import com.velvoto.estel.model.User;

/**
 * 主体分享
 */
public final class PostShareDialog extends ShareDialog {

    private Post post;
    private Topic topic;

    /**
     * Stays false when no user is signed in; each later showPost with a signed-in user recomputes
     * it.
     */
    private boolean isAuthor = false;

    public PostShareDialog(Activity activity) {
        super(activity);
    }

    public void showPost(Post post, Topic topic) {
        // Both must be non-null or the dialog is not shown at all, so the share methods can read
        // post and topic without checks.
        if (post != null && topic != null) {
            // On the first call, showing runs onCreate before the intent text is filled in below.
            super.show();

            this.post = post;
            this.topic = topic;

            User user = AccountManager.getInstance().getCurrentUser();
            if (user != null) {
                this.isAuthor = StringUtils.equalsNullSafe(user.getUuid(), this.post.getAuthor_uuid());
            }

            String text;

            if (isAuthor) {
                // For example, an author gets share_post_title_2 followed by a space and the post
                // URL; anyone else gets share_post_title_1.
                text = App.getContext().getString(R.string.share_post_title_2) + " " + getShareUrl();
            } else {
                text = App.getContext().getString(R.string.share_post_title_1) + " " + getShareUrl();
            }

            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        }
    }

    @Override
    protected void shareWeixin() {
        fetchCoverBitmap(new BitmapCallback() {
            @Override
            public void onBitmap(Bitmap bitmap) {
                String shareUrl = getShareUrl();
                String title;
                String description;
                String standpoint;

                // A standpoint of 1 uses the topic's first text; any other value, such as 2, uses
                // the second.
                if (PostShareDialog.this.post.getStandpoint() == 1) {
                    standpoint = PostShareDialog.this.topic.getText_1();
                } else {
                    standpoint = PostShareDialog.this.topic.getText_2();
                }

                if (PostShareDialog.this.isAuthor) {
                    // The format string takes the topic title and then the standpoint text as its
                    // two arguments.
                    title = String.format(App.getContext().getString(R.string.share_post_title_6), PostShareDialog.this.topic.getTitle(), standpoint);
                    description = App.getContext().getString(R.string.share_post_description_4);
                } else {
                    title = String.format(App.getContext().getString(R.string.share_post_title_5), PostShareDialog.this.topic.getTitle(), standpoint);
                    description = App.getContext().getString(R.string.share_post_description_3);
                }

                // The last argument is false here and true in the timeline share, which also sends
                // an empty description.
                weChatShareHelper.shareWebpage(bitmap, shareUrl, title, description, false);
            }
        });
    }

    @Override
    protected void shareWeixinTimeline() {
        fetchCoverBitmap(new BitmapCallback() {
            @Override
            public void onBitmap(Bitmap bitmap) {
                String shareUrl = getShareUrl();
                String title;
                String standpoint;

                if (PostShareDialog.this.post.getStandpoint() == 1) {
                    standpoint = PostShareDialog.this.topic.getText_1();
                } else {
                    standpoint = PostShareDialog.this.topic.getText_2();
                }

                if (PostShareDialog.this.isAuthor) {
                    title = String.format(App.getContext().getString(R.string.share_post_title_6), PostShareDialog.this.topic.getTitle(), standpoint);
                } else {
                    title = String.format(App.getContext().getString(R.string.share_post_title_5), PostShareDialog.this.topic.getTitle(), standpoint);
                }

                weChatShareHelper.shareWebpage(bitmap, shareUrl, title, "", true);
            }
        });
    }

    @Override
    protected void shareWeibo() {
        fetchCoverBitmap(new BitmapCallback() {
            @Override
            public void onBitmap(Bitmap bitmap) {
                String title;
                String imageUrl;
                String shareUrl = getShareUrl();
                String standpoint;

                if (PostShareDialog.this.post.getStandpoint() == 1) {
                    standpoint = PostShareDialog.this.topic.getText_1();
                } else {
                    standpoint = PostShareDialog.this.topic.getText_2();
                }

                if (PostShareDialog.this.isAuthor) {
                    title = String.format(App.getContext().getString(R.string.share_post_title_4), PostShareDialog.this.topic.getTitle(), standpoint);
                } else {
                    title = String.format(App.getContext().getString(R.string.share_post_title_3), PostShareDialog.this.topic.getTitle(), standpoint);
                }

                imageUrl = "";

                // The image goes as the fetched bitmap, with an empty image URL alongside it.
                weiboShareHelper.shareToWeibo(title, "", imageUrl, bitmap, shareUrl, true, null);
            }
        });
    }

    @Override
    protected void shareQq() {
        String title;
        String targetUrl = getShareUrl();
        String summary = "";

        if (isAuthor) {
            title = App.getContext().getString(R.string.share_post_title_2);
        } else {
            title = App.getContext().getString(R.string.share_post_title_1);
        }

        // QQ takes an image URL rather than a bitmap, so the cover is addressed as a screen-width
        // jpg here instead of being fetched.
        String imageUrl = AppUtils.buildImageUrl(post.getCover_uuid(), App.getScreenWidth(), "jpg");

        qqShareHelper.shareToQq(activity, title, targetUrl, summary, imageUrl);
    }

    @Override
    protected void shareQzone() {
        String title;
        String targetUrl = getShareUrl();
        String summary = "";

        if (isAuthor) {
            title = App.getContext().getString(R.string.share_post_title_2);
        } else {
            title = App.getContext().getString(R.string.share_post_title_1);
        }

        String imageUrl = AppUtils.buildImageUrl(post.getCover_uuid(), App.getScreenWidth(), "jpg");

        qqShareHelper.shareToQzone(activity, title, targetUrl, summary, imageUrl);
    }

    /**
     * Requires post to have been set by showPost.
     */
    @Override
    protected String getShareUrl() {
        return "http://www.sharing.example/post/" + post.getUuid();
    }

    private void fetchCoverBitmap(final BitmapCallback callback) {
        // The cover is requested at screen width as webp and decoded by the Fresco pipeline.
        String url = AppUtils.buildImageUrl(post.getCover_uuid(), App.getScreenWidth(), "webp");
        DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(ImageRequest.fromUri(url), App.getContext());

        // CallerThreadExecutor runs these callbacks on whichever thread delivers the result, so
        // onBitmap is not guaranteed to run on the main thread.
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(Bitmap bitmap) {
                // A success with no bitmap and a failure both fall back to the bundled default
                // image, so the callback is called in both of these cases.
                if (bitmap == null) {
                    bitmap = getDefaultBitmap();
                }

                // Every bitmap, fetched or default, goes through scaleBitmap with 160 before the
                // share helper sees it.
                bitmap = AppUtils.scaleBitmap(bitmap, 160);
                callback.onBitmap(bitmap);
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                Bitmap bitmap = getDefaultBitmap();
                bitmap = AppUtils.scaleBitmap(bitmap, 160);

                callback.onBitmap(bitmap);
            }
        }, CallerThreadExecutor.getInstance());
    }

    /**
     * Receives the scaled cover bitmap once fetchCoverBitmap has a result.
     */
    public interface BitmapCallback {
        void onBitmap(Bitmap bitmap);
    }
}
