/*
 * Takes a recorded clip's folder, shows its topic, standpoint and cover, and either publishes it
 * or keeps it as a draft. Publishing is a chain of callbacks. upload fetches a host config and
 * posts the video, and its success starts the cover upload. The cover's success calls addPost,
 * which sends the fields every upload returned. uploadedFields is the state the chain shares and
 * is cleared at each new attempt. Any failure lands in onPublishError, which hides the loading
 * dialog, so a new publish tap restarts the chain from the video.
 */
package com.velvoto.estel.ui.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.devspark.appmsg.AppMsg;
import com.velvoto.estel.R;
import com.velvoto.estel.api.ApiUrls;
import com.velvoto.estel.bus.event.RecordEvent;
import com.velvoto.estel.helper.FileUtils;
import com.velvoto.estel.helper.VideoHelper;
import com.velvoto.estel.model.PostWrapper;
import com.velvoto.estel.model.UploadConfig;
import com.velvoto.estel.net.ApiError;
import com.velvoto.estel.net.callback.BeanCallback;
import com.velvoto.estel.net.callback.StatusCallback;
import com.velvoto.estel.service.FileService;
import com.velvoto.estel.ui.base.BaseActivity;
import com.velvoto.estel.view.dialog.LoadingDialogFragment;
import com.velvoto.okhttpclient.HttpClient;
import com.velvoto.okhttpclient.RequestParams;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Publishes the video and cover in the record's folder: each file goes to the host named by
 * v1/upload/config, then v1/post/add creates the post with the keys the uploads gave. The cover can
 * be changed through VideoCoverActivity, and the record can be kept as a draft instead.
 */
public class VideoPublishActivity extends BaseActivity {
    /**
     * Intent extra key; it reads false when the caller used the two-argument start.
     */
    private static final String BUNDLE_FROM_DRAFT = "VideoPublishActivity.BUNDLE_FROM_DRAFT";

    /**
     * Parsed from the JSON extra in onCreate. After the checks there, its folder path and topic
     * are non-null for the rest of the activity's life.
     */
    private RecordEvent recordInfo;
    private File dstDir;
    private ImageView coverView;
    /**
     * The success_post_fields of the finished uploads, sent with v1/post/add.
     */
    private final Map<String, String> uploadedFields = new HashMap<>();

    /**
     * Same as passing fromDraft false, so the draft menu item stays visible.
     */
    public static void start(Activity activity, RecordEvent recordEvent) {
        start(activity, recordEvent, false);
    }

    /**
     * fromDraft: the record is already a kept draft, so it is not offered as a draft again.
     */
    public static void start(Activity activity, RecordEvent recordEvent, boolean fromDraft) {
        Intent intent = new Intent(activity, VideoPublishActivity.class);
        // The record travels as a JSON string and is parsed back into a RecordEvent in onCreate,
        // so only what fastjson serializes survives the trip.
        intent.putExtra("bundle_record_info", JSON.toJSONString(recordEvent));
        intent.putExtra(BUNDLE_FROM_DRAFT, fromDraft);
        intent.putExtra("BaseActivity.INTENT_ANIMATION_TYPE", 1);
        // The caller gets request code 100 back. After a draft save it receives RESULT_OK with an
        // intent whose action is "bundle_draft". After a publish it receives RESULT_OK with no
        // data.
        activity.startActivityForResult(intent, 100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_publish);

        String recordInfoString = getIntent().getStringExtra("bundle_record_info");
        if (!TextUtils.isEmpty(recordInfoString)) {
            recordInfo = JSON.parseObject(recordInfoString, RecordEvent.class);
        }
        // Every later step reads the folder, the topic or the video file, so a record missing any
        // of them closes the screen before the layout is filled.
        if (recordInfo == null || TextUtils.isEmpty(recordInfo.getDstDirPath()) || recordInfo.getTopicBean() == null
                || !VideoHelper.getVideoFile(new File(recordInfo.getDstDirPath())).exists()) {
            finish();
            return;
        }
        dstDir = new File(recordInfo.getDstDirPath());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbar.inflateMenu(R.menu.menu_activity_video_publish);
        toolbar.getMenu().findItem(R.id.draft).setVisible(!getIntent().getBooleanExtra(BUNDLE_FROM_DRAFT, false));
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.publish) {
                    LoadingDialogFragment.newInstance().showLoading(getSupportFragmentManager());
                    // Fields from an earlier, failed attempt are dropped, so a retry sends only
                    // what this run's uploads return.
                    uploadedFields.clear();
                    upload("video", VideoHelper.getVideoFile(dstDir));
                } else if (item.getItemId() == R.id.draft) {
                    saveDraft();
                }
                return true;
            }
        });
        // Standpoint 1 picks the blue color and the topic's text_1. Any other value, such as 2,
        // picks red and text_2.
        boolean blue = recordInfo.getStandPoint() == 1;
        toolbar.setBackgroundColor(getResources().getColor(blue ? R.color.primary_blue : R.color.primary_red));

        TextView topicView = (TextView) findViewById(R.id.text_view);
        topicView.setText(String.format(getString(R.string.topic_title_format), recordInfo.getTopicBean().getTitle()) + "\n"
                + String.format(getString(R.string.topic_standpoint_format),
                blue ? recordInfo.getTopicBean().getText_1() : recordInfo.getTopicBean().getText_2()));

        coverView = (ImageView) findViewById(R.id.image_view);
        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cover screen gets the folder and the video path. onActivityResult reloads
                // the cover only for request code 55 with RESULT_OK.
                VideoCoverActivity.start(VideoPublishActivity.this, dstDir.getAbsolutePath(),
                        VideoHelper.getVideoFile(dstDir).getAbsolutePath(), recordInfo);
            }
        });
        showCover();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 55 && resultCode == Activity.RESULT_OK) {
            showCover();
        }
    }

    private void showCover() {
        // The cover file is read fresh on each call. If it is missing or unreadable, decodeFile
        // gives null and the image is cleared.
        coverView.setImageBitmap(BitmapFactory.decodeFile(VideoHelper.getCoverFile(dstDir).getAbsolutePath()));
    }

    /**
     * Writes the record info beside the video, where DraftLoadTask finds it.
     */
    private void saveDraft() {
        // The write happens before finish, and the folder is left in place, so the video and cover
        // stay beside the info file.
        FileService.saveStringToFile(VideoHelper.getInfoFile(dstDir).getAbsolutePath(), JSON.toJSONString(recordInfo));
        setResult(Activity.RESULT_OK, new Intent("bundle_draft"));
        finish();
    }

    /**
     * type is "video" or "cover"; the video goes first, then the cover, then the post.
     */
    private void upload(final String type, final File file) {
        RequestParams params = new RequestParams();
        params.put("type", type);
        // First step for each file: ask the API where and how to upload this type, which goes as
        // the type query parameter.
        HttpClient.get(ApiUrls.getUrl("v1/upload/config"), params, new BeanCallback<UploadConfig>() {
            @Override
            public Class<UploadConfig> getBeanClass() {
                return UploadConfig.class;
            }

            @Override
            public void deliverData(final UploadConfig config, boolean cache) {
                RequestParams uploadParams = new RequestParams();
                // The host's own form fields go in first. Both the fields and the headers are
                // optional in the config.
                if (config.getPost_fields() != null) {
                    for (Map.Entry<String, String> field : config.getPost_fields().entrySet()) {
                        uploadParams.put(field.getKey(), field.getValue());
                    }
                }
                if (config.getHeaders() != null) {
                    for (Map.Entry<String, String> header : config.getHeaders().entrySet()) {
                        uploadParams.putHeader(header.getKey(), header.getValue());
                    }
                }
                // Adding the file makes RequestParams build a multipart body, with the file part
                // after the form fields.
                uploadParams.put(config.getFile_keyname(), file);
                HttpClient.post(config.getUrl(), uploadParams, new StatusCallback() {
                    @Override
                    public void onSuccess() {
                        if (config.getSuccess_post_fields() != null) {
                            // Later uploads overwrite earlier keys. If the video and the cover
                            // both return the same field name, addPost sends the cover's value.
                            uploadedFields.putAll(config.getSuccess_post_fields());
                        }
                        if ("video".equals(type)) {
                            upload("cover", VideoHelper.getCoverFile(dstDir));
                        } else {
                            addPost();
                        }
                    }

                    @Override
                    public void onError() {
                        onPublishError(getString(R.string.video_upload_error));
                    }
                });
            }

            @Override
            public void deliverResult(ApiError<UploadConfig> error) {
                // A failed config request ends the chain here, before any file is sent.
                onPublishError(error.getMsg());
            }
        });
    }

    private void addPost() {
        RequestParams params = new RequestParams();
        params.put("topic_uuid", recordInfo.getTopicBean().getUuid());
        params.put("standpoint", recordInfo.getStandPoint());
        // pk_post_uuid is sent only when the record has a non-empty one; otherwise the field is
        // absent rather than empty.
        if (!TextUtils.isEmpty(recordInfo.getPkPostUuid())) {
            params.put("pk_post_uuid", recordInfo.getPkPostUuid());
        }
        // Upload fields are put last, so a field named topic_uuid, standpoint or pk_post_uuid
        // replaces the value set above.
        for (Map.Entry<String, String> field : uploadedFields.entrySet()) {
            params.put(field.getKey(), field.getValue());
        }
        HttpClient.post(ApiUrls.getUrl("v1/post/add"), params, new BeanCallback<PostWrapper>() {
            @Override
            public Class<PostWrapper> getBeanClass() {
                return PostWrapper.class;
            }

            @Override
            public void deliverData(PostWrapper data, boolean cache) {
                // Success is the only path besides onPublishError that hides the loading dialog
                // shown at publish.
                LoadingDialogFragment.hideLoading(getSupportFragmentManager());
                // Published: the record, a kept draft included, is no longer needed.
                FileUtils.deleteRecursively(dstDir);
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void deliverResult(ApiError<PostWrapper> error) {
                onPublishError(error.getMsg());
            }
        });
    }

    private void onPublishError(String message) {
        LoadingDialogFragment.hideLoading(getSupportFragmentManager());
        // Pending alerts are dropped first, so only the newest failure message shows.
        AppMsg.cancelAll();
        AppMsg.makeText(this, message, AppMsg.STYLE_ALERT).show();
    }
}
