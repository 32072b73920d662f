/*
 * Lets a JsonFileTask reuse ApiError's envelope parsing: parse reads code and msg, then calls
 * parseData, which this subclass routes to the task.
 */
package com.velvoto.estel.io;

import com.alibaba.fastjson.JSONObject;
import com.velvoto.estel.net.ApiError;

final class JsonFileApiError extends ApiError {
    final JsonFileTask task;

    JsonFileApiError(JsonFileTask jsonFileTask) {
        this.task = jsonFileTask;
    }

    /**
     * Hands the data object to the enclosing task's parseJson.
     */
    @Override
    public final Object parseData(JSONObject jsonObject)
    {
        return task.parseJson(jsonObject);
    }

}
