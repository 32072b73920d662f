/*
 * Lets the user frame an image in a square crop view, rotate it, and write the cropped result to a
 * file chosen by the caller. onCreate needs a Uri in the intent data and a non-empty path under
 * the "CropUtil.BUNDLE_CROP_FILE_PATH" extra; if either is missing it shows a toast and closes.
 * The image is decoded on a background task behind a loading dialog, and the bitmap then goes to
 * the crop view. Done starts a save task, and when it succeeds the screen returns RESULT_OK and
 * closes.
 */
package com.velvoto.estel.ui.crop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.edmodo.cropper.CropImageView;
import com.velvoto.estel.R;
import com.velvoto.estel.helper.AppUtils;
import com.velvoto.estel.helper.ToastUtils;
import com.velvoto.estel.io.BitmapLoadTask;
import com.velvoto.estel.io.BitmapSaveTask;
import com.velvoto.estel.ui.base.BaseActivity;
import com.velvoto.estel.view.dialog.LoadingDialogFragment;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class CropImageActivity extends BaseActivity implements View.OnClickListener {
    CropImageView cropView;
    /**
     * Kept in a field so the loading dialog's back listener can cancel it; it is set to null once
     * cancelled.
     */
    BitmapLoadTask loadTask;
    private File outputFile;
    /**
     * Holds the last save started. A new save begins only when none exists or the previous one has
     * finished, so repeated Done taps during a save do nothing.
     */
    private BitmapSaveTask saveTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        cropView = (CropImageView) findViewById(R.id.crop_view);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.rotate).setOnClickListener(this);
        findViewById(R.id.done).setOnClickListener(this);

        // 传入的uri
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        Uri uri = intent.getData();
        if (uri == null) {
            ToastUtils.showToast(R.string.crop_uri_null);
            finish();
            return;
        }

        // 输出文件
        if (extras != null) {
            // The key is a literal string and must match the one the caller puts into the extras.
            String outputFilePath = extras.getString("CropUtil.BUNDLE_CROP_FILE_PATH");
            if (!TextUtils.isEmpty(outputFilePath)) {
                outputFile = new File(outputFilePath);
            }
        }
        // Also reached when there are no extras at all or the path is an empty string.
        if (outputFile == null) {
            ToastUtils.showToast(R.string.crop_empty_output_path);
            finish();
            return;
        }

        // 加载图片
        loadTask = new BitmapLoadTask(uri) {
            @Override
            protected void onPreExecute() {
                LoadingDialogFragment dialogFragment = LoadingDialogFragment.newInstance();
                dialogFragment.loadingBackListener = new LoadingDialogFragment.LoadingBackListener() {
                    @Override
                    public void onLoadingBack() {
                        // The null check keeps a second back press from touching a task that was
                        // already cancelled.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                        }
                        finish();
                    }
                };
                dialogFragment.showLoading(getSupportFragmentManager());
            }
            @Override
            protected void onPostExecute(Bitmap result) {
                LoadingDialogFragment.hideLoading(getSupportFragmentManager());
                // A null bitmap means the load failed, and the toast for a missing Uri is reused
                // for it.
                if (result == null) {
                    ToastUtils.showToast(R.string.crop_uri_null);
                    finish();
                    return;
                }
                cropView.setImageBitmap(result);
            }
        };
        AppUtils.executeAsyncTask(loadTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("CropImageActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("CropImageActivity");
        MobclickAgent.onPause(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every gain of focus, not only the first, so the 1:1 ratio is applied again each
        // time.
        if (hasFocus) {
            // square crop frame
            cropView.setAspectRatio(1, 1);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                finish();
                break;
            case R.id.done:
                if (saveTask == null || saveTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                    // The crop is taken from the view at tap time on the UI thread, so a rotation
                    // made afterwards does not change this save.
                    saveTask = new BitmapSaveTask(cropView.getCroppedImage(), outputFile) {
                        @Override
                        protected void onPreExecute() {
                            LoadingDialogFragment.newInstance().showLoading(getSupportFragmentManager());
                        }

                        @Override
                        protected void onPostExecute(Boolean saved) {
                            LoadingDialogFragment.hideLoading(getSupportFragmentManager());
                            // On failure the screen stays open. The task is FINISHED by then, so
                            // another Done tap may start a new save.
                            if (saved) {
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                ToastUtils.showToast(R.string.crop_save_bitmap_error);
                            }
                        }
                    };
                    AppUtils.executeAsyncTask(saveTask);
                }
                break;
            case R.id.rotate:
                // Each tap turns the image a further 90 degrees, so four taps bring it back to its
                // starting orientation.
                cropView.rotateImage(90);
                break;
        }
    }
}
