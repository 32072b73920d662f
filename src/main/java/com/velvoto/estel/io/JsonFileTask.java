/*
 * Base task that reads a JSON file in the background into an ApiError wrapper, with the subclass
 * supplying parseJson. The task hands itself to the JsonFileApiError it builds, parses the whole
 * text as one JSON object, then calls assemble on the data when it is Assemblable. A missing file,
 * empty text or any exception gives null.
 */
package com.velvoto.estel.io;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velvoto.estel.net.ApiError;
import com.velvoto.estel.model.base.Assemblable;
import com.velvoto.estel.helper.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public abstract class JsonFileTask<T> extends AsyncTask<File, String, ApiError<T>> {

    private ApiError<T> parseFile(File... files) {
        // Only the first file is read; calling with no files throws here, outside the try.
        File file = files[0];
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
                // Each line gets the platform separator back, so a file with at least one line
                // never reads as empty.
                builder.append(newLine);
            }

            String jsonString = builder.toString();
            if (TextUtils.isEmpty(jsonString)) {
                return null;
            }

            ApiError<T> apiError = new JsonFileApiError(this);
            apiError.parseResponse(JSON.parseObject(jsonString));
            T data = apiError.getData();
            if (data != null && data instanceof Assemblable) {
                ((Assemblable) data).assemble();
            }
            return apiError;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            FileUtils.closeQuietly(br);
        }
    }

    @Override
    protected ApiError<T> doInBackground(File ... params){
        return parseFile(params);
    }

    public abstract T parseJson(JSONObject dataObject);
}
