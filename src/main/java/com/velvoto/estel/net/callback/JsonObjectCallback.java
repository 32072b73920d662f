/*
 * Parses a raw reply into an ApiError and leaves decoding of its data to subclasses through
 * parseJson. The whole text is parsed into a fastjson object and passed to ApiError.parse.
 * Exceptions escape to ResponseCallback, which reports them as parse errors.
 */
package com.velvoto.estel.net.callback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velvoto.estel.net.ApiError;

/**
 * 先 json 序列化成 ApiError<T>，然后调用 parseJson 对 data 字段进行反序列化。
 */
public abstract class JsonObjectCallback<T> extends ResponseCallback<T> {

    /**
     * 序列化返回的json中的data字段为 T
     * 此方法如果发生异常，按照解析失败处理
     *
     * @param dataObject data字段json对象
     * @return 返回值参数
     */
    public abstract T parseJson(JSONObject dataObject);

    @Override
    protected final ApiError<T> parseResponse(String responseStr) throws Exception {
        // The anonymous subclass binds ApiError's parseData hook to this callback's parseJson.
        ApiError<T> apiError = new ApiError<T>() {
            @Override
            public T parseData(JSONObject dataObject) {
                return parseJson(dataObject);
            }
        };
        JSONObject jsonObject = JSON.parseObject(responseStr);
        apiError.parse(jsonObject);
        return apiError;
    }
}
