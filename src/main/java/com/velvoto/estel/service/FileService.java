/*
 * Runs file deletion and string-to-file writes off the main thread through a queued IntentService.
 * The static helpers pack the action, path and content into an Intent, and onHandleIntent
 * dispatches on the action. Requests are handled one at a time in the order they were sent, so a
 * save followed by a delete of the same path run in that order.
 */
package com.velvoto.estel.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.velvoto.estel.App;
import com.velvoto.estel.helper.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class FileService extends IntentService {

    public static final String ACTION_DELETE_FILE = "FileService.ACTION_DELETE_FILE";

    public static final String ACTION_SAVE_STRING_TO_FILE = "FileService.ACTION_SAVE_STRING_TO_FILE";

    /**
     * The extra keys are private, so requests can only be built through the static helpers below.
     */
    private static final String BUNDLE_FILE_PATH = "FileService.BUNDLE_FILE_PATH";

    private static final String BUNDLE_FILE_CONTENT = "FileService.BUNDLE_FILE_CONTENT";

    public FileService() {
        super("FileService");
    }

    /**
     * 删除文件
     *
     * @param filePath 删除文件
     */
    public static void deletePath(String filePath) {
        // Uses the application context so callers need none; an empty or null path is ignored when
        // the request is handled.
        Intent intent = new Intent(App.getContext(), FileService.class);
        intent.setAction(ACTION_DELETE_FILE);
        intent.putExtra(BUNDLE_FILE_PATH, filePath);
        App.getContext().startService(intent);
    }

    /**
     * 保存文件
     *
     * @param filePath    文件路径
     * @param fileContent 文件内容
     */
    public static void saveStringToFile(String filePath, String fileContent) {
        Intent intent = new Intent(App.getContext(), FileService.class);
        intent.setAction(ACTION_SAVE_STRING_TO_FILE);
        intent.putExtra(BUNDLE_FILE_PATH, filePath);
        intent.putExtra(BUNDLE_FILE_CONTENT, fileContent);
        App.getContext().startService(intent);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // Dispatches on the action; an action matching neither case does nothing.
        switch (intent.getAction()) {
            case ACTION_DELETE_FILE: {
                String fileFullName = intent.getStringExtra(BUNDLE_FILE_PATH);

                // Deletion is recursive, so a directory path removes its whole contents.
                if (!TextUtils.isEmpty(fileFullName)) {
                    FileUtils.deleteRecursively(new File(fileFullName));
                }
                break;
            }

            case ACTION_SAVE_STRING_TO_FILE: {
                String fileFullName = intent.getStringExtra(BUNDLE_FILE_PATH);
                String fileContent = intent.getStringExtra(BUNDLE_FILE_CONTENT);

                if (!TextUtils.isEmpty(fileFullName)) {
                    BufferedWriter writer = null;
                    File file = new File(fileFullName);
                    File parentDir = file.getParentFile();
                    // Missing parent folders are created first so that FileWriter can open the
                    // file.
                    if (!parentDir.exists()) {
                        parentDir.mkdirs();
                    }

                    // Any existing file is deleted first, so the write always produces a new file
                    // containing only the given content.
                    FileUtils.deleteFile(file);

                    try {
                        writer = new BufferedWriter(new FileWriter(file));
                        writer.write(fileContent);
                        writer.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        FileUtils.closeQuietly(writer);
                    }
                }

                break;
            }
        }

    }
}
