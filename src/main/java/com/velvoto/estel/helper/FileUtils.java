/*
 * Resolves app storage folders and provides delete, copy and size helpers. Directory lookup
 * prefers external storage when it is mounted, falls back to internal storage, and finally to a
 * path built from the package name. getUserCacheDirectory adds a per-account subfolder using
 * AccountManager. Failures show up as null or false results or printed stack traces, not as thrown
 * exceptions.
 */
package com.velvoto.estel.helper;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.velvoto.estel.instances.AccountManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils {

    /**
     * External cache is used only if requested, mounted, and already present or creatable.
     */
    public static File getCacheDirectory(Context context, boolean preferExternal) {
        File appCacheDir = null;
        if (preferExternal && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            appCacheDir = context.getExternalCacheDir();
            if (appCacheDir != null && !appCacheDir.exists() && !appCacheDir.mkdirs()) {
                appCacheDir = null;
            }
        }
        if (appCacheDir == null) {
            appCacheDir = context.getCacheDir();
        }
        if (appCacheDir == null) {
            String cacheDirPath = "/data/data/" + context.getPackageName() + "/cache/";
            appCacheDir = new File(cacheDirPath);
        }
        return appCacheDir;
    }

    /**
     * Despite the name, it lives under the files directory, external when possible, with one
     * folder per user uuid or "guest". The mkdirs result is ignored, so the folder may not exist.
     */
    public static File getUserCacheDirectory(@NonNull Context context) {
        File rootDir = getFilesDirectory(context, true);
        String userUuid = AccountManager.getInstance().getCurrentUserUuid();
        if (TextUtils.isEmpty(userUuid)) {
            userUuid = "guest";
        }
        File file = new File(rootDir, userUuid);
        file.mkdirs();
        return file;
    }

    public static File getFilesDirectory(Context context, boolean preferExternal) {
        File appFilesDir = null;
        if (preferExternal && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            appFilesDir = context.getExternalFilesDir(null);
            if (appFilesDir != null && !appFilesDir.exists() && !appFilesDir.mkdirs()) {
                appFilesDir = null;
            }
        }
        if (appFilesDir == null) {
            appFilesDir = context.getFilesDir();
        }
        if (appFilesDir == null) {
            String filesDirPath = "/data/data/" + context.getPackageName() + "/files/";
            appFilesDir = new File(filesDirPath);
        }
        return appFilesDir;
    }

    /**
     * Returns null if the folder cannot be created. The empty .nomedia file keeps media scanners
     * from indexing picked images, and it is only written when the folder is newly created.
     */
    public static File getSelectImageDirectory(Context context) {
        File cacheDir = getCacheDirectory(context, true);
        File dir = new File(cacheDir.getPath() + File.separator + "selectImage");

        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                dir = null;
            } else {
                try {
                    new File(dir, ".nomedia").createNewFile();
                } catch (IOException e) {
                }
            }
        }
        return dir;
    }

    /**
     * The full-length copy beside a video, which the trim screen plays and cuts from.
     */
    public static File getProcessedFile(File videoFile) {
        // A sibling in the same folder with a prefixed name: clip.mp4 maps to processed_clip.mp4.
        return new File(videoFile.getParentFile(), "processed_" + videoFile.getName());
    }

    /**
     * Returns false for a missing file, a failed delete or an exception.
     */
    public static boolean deleteFile(File file){
        try {
            if (file.exists()) {
                return file.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes children depth-first and stops at the first failure, leaving the remaining files in
     * place. A missing target returns false.
     */
    public static boolean deleteRecursively(File target) {
        boolean childSuccess = false;
        if (target.exists()) {
            try {
                if (target.isDirectory()) {
                    for (String child : target.list()) {
                        childSuccess = deleteRecursively(new File(target, child));
                        if (!childSuccess) {
                            return false;
                        }
                    }
                }
                return target.delete();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return childSuccess;
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (Throwable ignored) {

        }
    }

    /**
     * Errors are only printed, so callers get no signal and dst may be partial. The finally block
     * closes both channels whichever step failed.
     */
    public static void copyFile(File src, File dst) {
        FileChannel inChannel = null, outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(inChannel);
            closeQuietly(outChannel);
        }
    }

    /**
     * Adds each file's length and, for subdirectories, their own length entry plus their recursive
     * contents. A null or non-directory argument gives 0.
     */
    public static long getDirectorySize(File dir) {
        long size = 0;
        if (dir != null && dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                if (file.isFile()) {
                    size += file.length();
                } else if (file.isDirectory()) {
                    size += file.length();
                    size += getDirectorySize(file); // 递归调用继续统计
                }
            }
        }
        return size;
    }
}
