/*
 * Writes a bitmap to a file as JPEG at quality 98 on a background thread and reports success as a
 * Boolean. When the write fails, the file is deleted.
 */
package com.velvoto.estel.io;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.velvoto.estel.helper.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 保存位图
 */
public class BitmapSaveTask extends AsyncTask<Object, String, Boolean> {
    private Bitmap bitmap;
    private File file;
    private int quality = 98;   // 质量

    public BitmapSaveTask(Bitmap bitmap, File file) {
        this.bitmap = bitmap;
        this.file = file;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        return saveJpeg(bitmap, file, quality);
    }

    private static boolean saveJpeg(Bitmap bitmap, File file, int quality) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // A false result from compress is turned into an exception so it takes the same path
            // as I/O errors: the file is deleted and false returned.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("JPEG compression failed");
            }
            out.flush();
            out.close();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            FileUtils.deleteFile(file);
        } finally {
            // Closes the stream when an exception skipped the close above.
            FileUtils.closeQuietly(out);
        }

        return false;
    }


}
