package com.velvoto.estel.io;

import com.alibaba.fastjson.JSONObject;
import com.velvoto.estel.net.ApiError;

final class JsonFileApiError extends ApiError {
    final JsonFileTask outer;

    JsonFileApiError(JsonFileTask jsonFileTask) {
        this.outer = jsonFileTask;
    }

    /**
     * Hands the data object to the enclosing task's parseJson.
     */
    @Override
    public final Object parseData(JSONObject jsonobject)
    {
        return outer.parseJson(jsonobject);
    }

}
