/*
 * Lets the user take a photo with the camera or choose an image from a picker, then hands that
 * image to CropImageActivity for cropping. The caller first calls startCamera or pickImage, which
 * store the crop target and a fresh temp file in this instance. The caller then forwards its
 * fragment's onActivityResult here, and that result is turned into a crop intent built from the
 * returned Uri or, failing that, the temp file. The activity can be recreated while the camera is
 * open, so saveState and restoreState carry both file paths through a Bundle.
 */
package com.velvoto.estel.ui.crop.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.helper.FileUtils;
import com.velvoto.estel.helper.ToastUtils;
import com.velvoto.estel.ui.crop.CropImageActivity;

import java.io.File;
import java.io.IOException;

public final class CropUtil {
    /**
     * Camera and picker results are both handled by onActivityResult; code 52 only starts the crop
     * screen, and its own result falls through to the default branch and returns false.
     */
    private static final int REQUEST_CODE_CAMERA = 50;
    private static final int REQUEST_CODE_PICK_IMAGE = 51;
    private static final int REQUEST_CODE_CROP_IMAGE = 52;

    /**
     * The crop-path key is also the extra key under which the crop destination is passed to
     * CropImageActivity.
     */
    private static final String BUNDLE_TEMP_FILE_PATH = "CropUtil.BUNDLE_TEMP_FILE_PATH";
    private static final String BUNDLE_CROP_FILE_PATH = "CropUtil.BUNDLE_CROP_FILE_PATH";

    /**
     * Destination of the camera shot, and the fallback source when a result carries no usable Uri.
     */
    private File tempFile;
    private File cropImageFile;

    /**
     * Instances are only made through the Bundle constructor, which also accepts null.
     */
    private CropUtil() {
    }

    public CropUtil(Bundle savedInstanceState) {
        restoreState(savedInstanceState);
    }

    /**
     * Only non-empty saved paths replace the fields; a missing key leaves the current value
     * untouched.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String tempFilePath = savedInstanceState.getString(BUNDLE_TEMP_FILE_PATH);
            String cropFilePath = savedInstanceState.getString(BUNDLE_CROP_FILE_PATH);

            if (!TextUtils.isEmpty(tempFilePath)) {
                tempFile = new File(tempFilePath);
            }

            if (!TextUtils.isEmpty(cropFilePath)) {
                cropImageFile = new File(cropFilePath);
            }
        }
    }

    /**
     * Null fields write no key, so a later restoreState leaves them as they are.
     */
    public void saveState(Bundle bundle) {
        if (tempFile != null) {
            bundle.putString(BUNDLE_TEMP_FILE_PATH, tempFile.getPath());
        }
        if (cropImageFile != null) {
            bundle.putString(BUNDLE_CROP_FILE_PATH, cropImageFile.getPath());
        }
    }

    /**
     * 获取裁剪的图片文件。
     *
     * @return 裁剪的图片文件。
     */
    public File getCropImageFile() {
        return cropImageFile;
    }

    /**
     * 获取选图目录下指定名称的文件。
     *
     * @param path 文件名。
     * @return 对应的文件。
     */
    public static File getCacheFile(String path) {
        // Only builds the path; the directory and file are not created here.
        File dir = FileUtils.getSelectImageDirectory(App.getContext());
        return new File(dir, path);
    }

    private static File createTempFile() {
        File dir = FileUtils.getSelectImageDirectory(App.getContext());
        // The name is the current time in milliseconds with no extension; the parent directory is
        // created later, in buildCameraIntent.
        return new File(dir, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * 启动相机选择图片。
     *
     * @param fragment  Fragment对象。
     * @param cropImage 裁剪的图片文件。
     */
    public void startCamera(Fragment fragment, File cropImage) {
        // Both fields are set before launching because onActivityResult reads them when the result
        // arrives; any earlier temp file is forgotten.
        this.cropImageFile = cropImage;
        this.tempFile = createTempFile();

        // buildCameraIntent gives null when the file or the MediaStore row cannot be made, and
        // then nothing is launched and no toast is shown.
        Intent intent = buildCameraIntent(fragment.getActivity().getContentResolver(), tempFile);
        if (intent != null) {
            try {
                fragment.startActivityForResult(intent, REQUEST_CODE_CAMERA);
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.showToast(R.string.camera_unknown_error);
            }
        }
    }

    /**
     * 启动相册选择图片。
     *
     * @param fragment  Fragment对象。
     * @param cropImage 裁剪的图片文件。
     */
    public void pickImage(Fragment fragment, File cropImage) {
        this.cropImageFile = cropImage;
        this.tempFile = createTempFile();

        Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        innerIntent.addCategory(Intent.CATEGORY_OPENABLE);

        innerIntent.setType("image/*");

        if (tempFile != null) {
            innerIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
        }

        // Unlike the camera path, a launch failure here is only printed and the user sees nothing.
        try {
            fragment.startActivityForResult(innerIntent, REQUEST_CODE_PICK_IMAGE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理{@link Fragment#onActivityResult}。
     *
     * @param fragment    Fragment对象。
     * @param requestCode 请求代码。
     * @param resultCode  返回代码。
     * @param data        返回数据。
     * @return 是否启动了裁剪界面。
     */
    public boolean onActivityResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results return false without changing the stored files.
        if (resultCode != Activity.RESULT_OK) {
            return false;
        }

        Intent intent;
        switch (requestCode) {
            case REQUEST_CODE_CAMERA:
            case REQUEST_CODE_PICK_IMAGE:
                // A camera given EXTRA_OUTPUT often returns no data Intent, so sourceUri can stay
                // null here.
                Uri sourceUri = null;
                if (data != null) {
                    sourceUri = data.getData();
                }

                // With no crop target there is nothing to crop into, so no crop screen is started.
                if (cropImageFile != null) {
                    intent = new Intent(App.getContext(), CropImageActivity.class);

                    if ((tempFile != null && sourceUri == null) || (sourceUri != null && sourceUri.toString().length() == 0)) {
                        sourceUri = Uri.fromFile(tempFile);
                    }

                    // Still null only when the result had no Uri and no temp file was recorded.
                    if (sourceUri != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString(BUNDLE_CROP_FILE_PATH, cropImageFile.getPath());

                        intent.setData(sourceUri);
                        intent.putExtras(bundle);
                    } else {
                        intent = null;
                    }
                } else {
                    intent = null;
                }

                if (intent == null) {
                    return false;
                }

                // Started from the fragment so the crop result returns through the fragment with
                // code 52.
                fragment.startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
                return true;
            default:
                break;
        }

        return false;
    }

    /**
     * Ensures the parent directory, replaces any existing file with an empty one, registers a
     * MediaStore row pointing at its path, and returns an ACTION_IMAGE_CAPTURE intent writing to
     * that file; gives null on IOException or any failure of the insert.
     */
    private static Intent buildCameraIntent(ContentResolver contentResolver, File file) {
        try {
            file.getParentFile().mkdirs();

            if (file.exists()) {
                file.delete();
            }

            file.createNewFile();
            String filename = file.getName();
            // TITLE gets "camera-<millis>.jpeg", while DISPLAY_NAME uses the temp file's own
            // extension-less name.
            String name = "camera-" + System.currentTimeMillis() + ".jpeg";

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, name);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // The DATA column ties the MediaStore row to this file path.
            values.put(MediaStore.Images.Media.DATA, file.getPath());

            try {
                // The returned row Uri is not kept; the camera is pointed at the plain file Uri
                // below.
                contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri uri = Uri.fromFile(file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

                return intent;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
