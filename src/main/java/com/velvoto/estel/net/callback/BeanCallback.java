/*
 * Decodes the reply's data object into an instance of the class from getBeanClass by turning it
 * back into JSON text and parsing that. onParsed is a no-op, so nothing runs between parsing and
 * delivery.
 */
package com.velvoto.estel.net.callback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velvoto.estel.net.ApiError;

/**
 * 先 json 序列化成 ApiError<T>, 然后默认将 Data 字段反序列成 T。
 */
public abstract class BeanCallback<T> extends JsonObjectCallback<T> {

    /**
     * 解析ApiError的data字段<br>
     * 默认直接将data字段做反序列化，申明类型为Class<T><br>
     *
     * @return 返回值参数
     */
    public abstract Class<T> getBeanClass();

    @Override
    public final T parseJson(JSONObject dataObject) {
        return JSON.parseObject(dataObject.toString(), getBeanClass());
    }

    @Override
    protected final void onParsed(ApiError<T> error) {
        return;
    }
}
