package com.velvoto.estel.io;

import com.alibaba.fastjson.JSONObject;
import com.velvoto.estel.net.ApiError;

final class JsonFileTask$1 extends ApiError {
    final JsonFileTask outer;

    JsonFileTask$1(JsonFileTask jsonFileTask) {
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
