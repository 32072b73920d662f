/*
 * Decodes an image from a URI in the background into a bitmap whose sides stay within the task's
 * limit, turned upright from its EXIF orientation. decodeScaled reads the stream twice, first for
 * bounds and then for pixels. It finishes the fit with a matrix scale and adds any rotation to the
 * same matrix. The final bitmap is made in one createBitmap call, and any failure yields null.
 */
package com.velvoto.estel.io;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;

import com.velvoto.estel.App;
import com.velvoto.estel.helper.FileUtils;

import java.io.InputStream;

/**
 * 从Uri 读取位图
 */
public class BitmapLoadTask extends AsyncTask<Object, String, Bitmap> {
    private Uri uri;
    /**
     * Longest allowed side in pixels; the constructor sets it to 640 for each task.
     */
    private int maxSize = 2160;

    public BitmapLoadTask(Uri uri) {
        this.uri = uri;
        this.maxSize = 640;
    }

    @Override
    protected Bitmap doInBackground(Object... params) {
        return decodeScaled(uri, maxSize);
    }

    private static Bitmap decodeScaled(Uri uri, int maxSize) {
        ContentResolver resolver = App.getContext().getContentResolver();
        InputStream is = null;
        Bitmap bitmap = null;

        try {
            is = resolver.openInputStream(uri);

            // 读取图片尺寸，并计算出InSampleSize
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            if (options.outWidth > maxSize || options.outHeight > maxSize) {
                // Coarse downsampling by the larger side-to-limit ratio, with integer division: a
                // 4000x3000 image with a limit of 640 gives max(6, 4) = 6. Images within the limit
                // keep the default sample size.
                options.inSampleSize = Math.max(options.outWidth / maxSize, options.outHeight / maxSize);
            }
            options.inJustDecodeBounds = false;

            // The bounds pass consumed the stream, so it is closed and the URI opened again for
            // the real decode.
            FileUtils.closeQuietly(is);
            is = resolver.openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(is, null, options);
            if (bitmap == null) {
                return null;
            }

            // 超过最大尺寸时缩小
            Matrix matrix = new Matrix();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Sampling only shrinks in whole steps, so the result can still be too large. For
            // example, 800x600 with a limit of 640 gives scale min(0.8, 1.067) = 0.8, or 640x480,
            // and the aspect ratio is kept.
            if (width > maxSize || height > maxSize) {
                float scale = Math.min((float) maxSize / width, (float) maxSize / height);
                matrix.postScale(scale, scale);
            }

            ExifInterface exif = null;
            try {
                // If EXIF can't be read from the URI's path, exif stays null and the image keeps
                // its decoded orientation.
                exif = new ExifInterface(uri.getPath());
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (exif != null) {
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.postRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.postRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.postRotate(270);
                        break;
                }
            }

            // 旋转后，重新创建实例
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtils.closeQuietly(is);
        }

        return bitmap;
    }

}
