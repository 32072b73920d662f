package com.velvoto.estel.net.callback;

import com.velvoto.estel.model.base.Assemblable;
import com.velvoto.estel.net.ApiError;

/**
 * 解析完成之后紧接着做装配
 */
public abstract class EntityCallback<T extends Assemblable> extends JsonObjectCallback<T> {

    /**
     * Assembly happens before delivery. This reads getData() for whatever parsed result arrives.
     */
    @Override
    protected final void onParsed(ApiError<T> error) {
        error.getData().assemble();
    }
}
