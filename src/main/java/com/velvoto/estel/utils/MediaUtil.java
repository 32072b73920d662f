/*
 * Turns a picked uri into a file path, and checks that a path names an existing mp4 file. Both are
 * static helpers with no shared state.
 */
package com.velvoto.estel.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * File path and format checks for a video picked through ACTION_GET_CONTENT.
 */
public final class MediaUtil {
    private MediaUtil() {
    }

    /**
     * The file path behind a file:// uri, or the media store's data column of a content:// uri;
     * null when there is none.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file uri already holds the path, so no query is made.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            // Any other scheme, content included, is queried for the DATA column. A thrown
            // exception or an empty cursor yields null, and the cursor is closed in every case.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Only existing mp4 files, the format the picker lists and the import screen reads.
     */
    public static boolean isSupportedVideo(String path) {
        // path must not be null. The extension test ignores case, so CLIP.MP4 passes, and isFile
        // rejects a directory whose name ends in .mp4.
        return path.toLowerCase().endsWith(".mp4") && new File(path).isFile();
    }
}
