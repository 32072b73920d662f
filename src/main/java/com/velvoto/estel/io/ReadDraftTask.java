/*
 * Reads one draft's info file and maps its JSON onto a RecordEvent with fastjson. The static
 * readDraft also runs synchronously from DraftLoadTask. The task form only wraps it for a
 * background thread and uses just the first file given.
 */
package com.velvoto.estel.io;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.velvoto.estel.bus.event.RecordEvent;
import com.velvoto.estel.helper.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * 从文件读取草稿数据
 */
public class ReadDraftTask extends AsyncTask<File, String, RecordEvent> {
    @Override
    protected RecordEvent doInBackground(File... files) {
        return readDraft(files[0]);
    }

    /**
     * Returns null when the file is missing, holds no text, or fails to read or parse; the reader
     * is closed whenever it was opened.
     */
    public static RecordEvent readDraft(File file) {
        if (!file.exists()) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            String newLine = System.getProperty("line.separator");
            String line;
            while ((line = br.readLine()) != null) {
                builder.append(line);
                builder.append(newLine);
            }

            String jsonString = builder.toString();
            if (TextUtils.isEmpty(jsonString)) {
                return null;
            }

            return JSON.parseObject(jsonString, RecordEvent.class);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtils.closeQuietly(br);
        }

        return null;
    }

}
