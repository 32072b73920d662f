/*
 * Lists MP4 videos from the media store, grouped by parent folder name, and opens the import
 * screen for the chosen one. start first checks that the FFmpeg frame grabber loads, and shows an
 * unsupported dialog instead of launching if it does not. onCreate checks the RecordEvent extra
 * and sets up a 3-column grid. It then loads videos at once or asks for storage read permission
 * first, loading when the permission is granted. Picks arrive as VideoPickedEvent on the event
 * bus, which this screen hears only between onResume and onPause. An OK result from the import
 * screen is passed back to the caller.
 */
package com.velvoto.estel.ui.video;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.View;

import common.permission.util.PermissionHelper;

import com.alibaba.fastjson.JSON;
import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.picker.span.VideoPickerSpanLookup;
import com.velvoto.estel.adapter.VideoPickerAdapter;
import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.RecordEvent;
import com.velvoto.estel.bus.event.video.VideoPickedEvent;
import com.velvoto.estel.helper.CollectionUtils;
import com.velvoto.estel.helper.StringUtils;
import com.velvoto.estel.ui.base.BaseActivity;
import com.velvoto.estel.view.dialog.LoadingDialogFragment;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FrameGrabber;

/**
 * 视频选择界面
 */

public class VideoPickerActivity extends BaseActivity implements PermissionHelper.PermissionCallbacks {
    /**
     * Made visible when the load finds no videos, and hidden once items are shown.
     */
    View emptyView;

    private RecordEvent recordInfo;
    private VideoLoadTask loadTask;
    private VideoPickerAdapter adapter;

    public static void start(Activity activity, RecordEvent recordEvent) {
        // A FrameGrabber.Exception from tryLoad only shows the unsupported dialog. Otherwise the
        // event is sent as JSON and the picker starts for result with request code 100.
        boolean support = true;
        try {
            FFmpegFrameGrabber.tryLoad();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
            support = false;
        }

        if (!support) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Dialog_Alert_Dark);
            builder.setMessage(R.string.video_import_unsupported);
            builder.setPositiveButton(R.string.ok, null);
            builder.create().show();
        } else {
            Intent intent = new Intent(activity, VideoPickerActivity.class);
            intent.putExtra("bundle_record_info", JSON.toJSONString(recordEvent));
            intent.putExtra("BaseActivity.INTENT_ANIMATION_TYPE", 1);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivityForResult(intent, 100);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_picker);

        String recordInfoString = getIntent().getStringExtra("bundle_record_info");
        // Finishes early unless the extra parses to an event with a destination directory. The
        // video path is checked later by the import screen.
        boolean isValidate = !TextUtils.isEmpty(recordInfoString);
        if (isValidate) {
            recordInfo = JSON.parseObject(recordInfoString, RecordEvent.class);
            isValidate = recordInfo != null && !TextUtils.isEmpty(recordInfo.getDstDirPath());
        }
        if (!isValidate) {
            finish();
            return;
        }


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        emptyView = findViewById(R.id.empty_view);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        // Span sizes come from VideoPickerSpanLookup, which reads the same lazily built adapter
        // that the list shows.
        gridLayoutManager.setSpanSizeLookup(new VideoPickerSpanLookup(getAdapter()));
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(getAdapter());

        // Permission is requested only when it is missing and the API level is at least 16, where
        // READ_EXTERNAL_STORAGE is enforced. Otherwise loading starts at once. 123 is the request
        // code handed to PermissionHelper.
        if (!PermissionHelper.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            PermissionHelper.requestPermissions(this,
                    getString(R.string.video_storage_permission),
                    123,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
        } else {
            loadVideos();
        }
    }

    private void loadVideos() {
        // Does nothing while a load is RUNNING, so a permission grant during a load does not start
        // a second one.
        if (loadTask == null || loadTask.getStatus() != AsyncTask.Status.RUNNING) {
            loadTask = new VideoLoadTask() {
                @Override
                protected void onPreExecute() {
                    LoadingDialogFragment.newInstance().showLoading(getSupportFragmentManager());
                }

                @Override
                protected void onPostExecute(List<VideoItem> videoItems) {
                    LoadingDialogFragment.hideLoading(getSupportFragmentManager());

                    // A null or empty result only shows the empty view. The adapter is replaced
                    // only when there are items.
                    if (!CollectionUtils.isEmpty(videoItems)) {
                        getAdapter().replaceAll(videoItems);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            };
            loadTask.execute();
        }
    }

    public VideoPickerAdapter getAdapter() {
        // Lazy creation gives onCreate's span lookup and setAdapter one shared instance.
        if (adapter == null) {
            adapter = new VideoPickerAdapter();
        }
        return adapter;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("VideoPickerActivity");

        // Registered only while resumed, so picks are handled only while this screen is in front.
        BusProvider.getBus().register(this);
    }

    @Override
    protected void onPause() {
        BusProvider.getBus().unregister(this);

        MobclickAgent.onPageEnd("VideoPickerActivity");
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { //通知父Activity
        super.onActivityResult(requestCode, resultCode, data);

        // Passes the import screen's OK result (code 100) back to this screen's caller, then
        // closes.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Subscribe
    public void videoPickerEvent(VideoPickedEvent pickedEvent) {
        // Forwards the picked path together with the stored record info. The import screen's
        // result comes back under code 100.
        VideoImportActivity.start(VideoPickerActivity.this, pickedEvent.getVideoPath(), recordInfo);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public final void onPermissionsGranted(List<String> permissions) {
        // Loads only if READ_EXTERNAL_STORAGE is among the granted permissions. The break keeps it
        // to one load even if the permission is listed twice.
        for (String permission : permissions) {
            if (StringUtils.equalsNullSafe(permission, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                loadVideos();
                break;
            }
        }
    }

    @Override
    public final void onPermissionsDenied(List<String> permissions) {
        // A denial shows an explanation dialog and no load happens.
        for (String permission : permissions) {
            if (StringUtils.equalsNullSafe(permission, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(VideoPickerActivity.this, R.style.Dialog_Alert_Dark);
                builder.setMessage(R.string.video_storage_permission_disable);
                builder.setPositiveButton(R.string.ok, null);
                builder.create().show();
                break;
            }
        }
    }

    /**
     * One grid row. The public constructor builds a folder header with id 0 and no path. The
     * private one builds a video row from query data, with folderName left null.
     */
    public static final class VideoItem {
        public int id;
        public String path;
        public String folderName;
        public long duration;

        public VideoItem(String folderName) {
            this.folderName = folderName;
        }

        private VideoItem(int id, String path, long duration) {
            this.id = id;
            this.path = path;
            this.duration = duration;
        }
    }

    public class VideoLoadTask extends AsyncTask<Void, Void, List<VideoItem>> {
        @Override
        protected List<VideoItem> doInBackground(Void... params) {

            // Results from the internal and external volumes are merged by folder name. putAll
            // replaces existing keys, so when both volumes have a folder with the same name, the
            // external list replaces the internal one.
            Map<String, List<VideoItem>> allFolders = new HashMap<>();
            Map<String, List<VideoItem>> videoFolders;

            ContentResolver contentResolver = App.getContext().getContentResolver();
            videoFolders = getAllFolders(contentResolver, MediaStore.Video.Media.INTERNAL_CONTENT_URI);
            if (!CollectionUtils.isEmpty(videoFolders)) {
                allFolders.putAll(videoFolders);
            }

            videoFolders = getAllFolders(contentResolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            if (!CollectionUtils.isEmpty(videoFolders)) {
                allFolders.putAll(videoFolders);
            }

            // Flattened as each folder's header followed by its videos. HashMap iteration leaves
            // the folder order unspecified, while the videos inside a folder keep their
            // newest-first order. Returns null when no folders were found.
            List<VideoItem> videoItems = null;
            if (!CollectionUtils.isEmpty(allFolders)) {
                videoItems = new ArrayList<>();

                for (Map.Entry<String, List<VideoItem>> entry : allFolders.entrySet()) {
                    String folderName = entry.getKey();

                    List<VideoItem> subItems = entry.getValue();

                    videoItems.add(new VideoItem(folderName));
                    videoItems.addAll(subItems);
                }
            }

            return videoItems;
        }

        // 根据存储地址的不同，区分不同的文件夹
        private Map<String, List<VideoItem>> getAllFolders(ContentResolver contentResolver, Uri uri) {
            Map<String, List<VideoItem>> videoFolders = new HashMap<>();
            // Keeps only the two MP4 MIME types with durations from 6000 to 600000 ms (6 s to 10
            // min, inclusive under BETWEEN), sorted by last-modified time, newest first.
            Cursor cursor = contentResolver.query(
                    uri,
                    new String[]{
                            MediaStore.Video.Media._ID,
                            MediaStore.Video.Media.DATA,
                            MediaStore.Video.Media.MIME_TYPE,
                            MediaStore.Video.Media.DURATION,
                            MediaStore.Video.Media.DATE_MODIFIED
                    },
                    MediaStore.Video.Media.MIME_TYPE + " in (?,?) AND " +
                            MediaStore.Video.Media.DURATION + " BETWEEN  6000 AND 600000",
                    new String[]{"video/mp4", "video/ext-mp4"},
                    MediaStore.Video.Media.DATE_MODIFIED + " DESC");

            // A null cursor returns null, which doInBackground treats the same as no results.
            if (cursor == null) {
                videoFolders = null;
            } else {
                if (cursor.moveToFirst()) {
                    do {
                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                        long duration = cursor.getLong(
                                cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                        String path = cursor.getString(
                                cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                        VideoItem videoItem = new VideoItem(id, path, duration);

                        File file = new File(path);
                        // The grouping key is only the parent directory's name. Example:
                        // /a/Camera/x.mp4 and /b/Camera/y.mp4 both end up under "Camera".
                        String folderName = file.getParentFile().getName();

                        if (videoFolders.containsKey(folderName)) {
                            videoFolders.get(folderName).add(videoItem);
                        } else {
                            List<VideoItem> videoItems = new ArrayList<>();
                            videoItems.add(videoItem);
                            videoFolders.put(folderName, videoItems);
                        }
                    } while (cursor.moveToNext());
                }

                // The cursor is closed after all rows have been read, including when the query
                // matched no rows.
                cursor.close();
            }

            return videoFolders;
        }
    }
}
