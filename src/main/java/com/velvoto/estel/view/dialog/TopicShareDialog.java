/*
 * Shares a topic rather than a post: showTopic stores the topic and sets the plain-text intent to
 * its title, a space and the topic URL. The WeChat and Weibo shares use the default bitmap without
 * fetching anything, and QQ and Qzone send the topic title with a fixed image URL.
 */
package com.velvoto.estel.view.dialog;

import android.app.Activity;
import android.content.Intent;

import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.model.Topic;

/**
 * 话题分享
 */
public final class TopicShareDialog extends ShareDialog {

    private Topic topic;

    public TopicShareDialog(Activity activity) {
        super(activity);
    }

    public void showTopic(Topic topic) {
        // A null topic leaves the dialog hidden, which keeps the share methods from reading a null
        // topic.
        if (topic != null) {
            super.show();

            this.topic = topic;
            String text = this.topic.getTitle() + " " + getShareUrl();

            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        }
    }

    @Override
    protected void shareWeixin() {
        String shareUrl = getShareUrl();
        String title = String.format(App.getContext().getString(R.string.share_topic_title_2), topic.getTitle());
        String description = App.getContext().getString(R.string.share_topic_description_2);

        // Unlike the timeline share, this one sends a description and passes false as the last
        // argument.
        weChatShareHelper.shareWebpage(getDefaultBitmap(), shareUrl, title, description, false);
    }

    @Override
    protected void shareWeixinTimeline() {
        String shareUrl = getShareUrl();
        String title = String.format(App.getContext().getString(R.string.share_topic_title_2), topic.getTitle());

        weChatShareHelper.shareWebpage(getDefaultBitmap(), shareUrl, title, "", true);
    }

    @Override
    protected void shareWeibo() {
        String title = String.format(App.getContext().getString(R.string.share_topic_title_1), topic.getTitle());
        String imageUrl = "";
        String shareUrl = getShareUrl();

        // The flag before the null is false here, where the post share passes true.
        weiboShareHelper.shareToWeibo(title, "", imageUrl, getDefaultBitmap(), shareUrl, false, null);
    }

    @Override
    protected void shareQq() {
        String title = topic.getTitle();
        String targetUrl = getShareUrl();
        String summary = "";
        // QQ and Qzone take an image URL, not a bitmap, so a fixed address is sent.
        String imageUrl = "http://assets.example/img/share_default.png";

        qqShareHelper.shareToQq(activity, title, targetUrl, summary, imageUrl);
    }

    @Override
    protected void shareQzone() {
        String title = topic.getTitle();
        String targetUrl = getShareUrl();
        String summary = "";
        String imageUrl = "http://assets.example/img/share_default.png";

        qqShareHelper.shareToQzone(activity, title, targetUrl, summary, imageUrl);
    }

    @Override
    protected String getShareUrl() {
        // Valid only after showTopic has stored a topic.
        return "http://www.sharing.example/topic/" + topic.getUuid();
    }
}
