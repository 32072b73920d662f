/*
 * Like BeanCallback, but decodes data through a TypeReference so generic types keep their type
 * arguments. onParsed does nothing.
 */
package com.velvoto.estel.net.callback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.velvoto.estel.net.ApiError;

/**
 * 使用 TypeReference 反序列化 T 的回调。
 */
public abstract class TypeReferenceCallback<T> extends JsonObjectCallback<T> {
    public abstract TypeReference<T> getTypeReference();

    @Override
    public final T parseJson(JSONObject dataObject) {
        // The data object is turned back into JSON text and parsed again with the reference's full
        // type.
        return JSON.parseObject(dataObject.toString(), getTypeReference());
    }

    @Override
    protected final void onParsed(ApiError<T> error) {
        return;
    }
}
