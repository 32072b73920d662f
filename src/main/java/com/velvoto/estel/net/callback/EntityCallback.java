package com.velvoto.estel.net.callback;

import com.velvoto.estel.model.base.Assemblable;
import com.velvoto.estel.net.ApiError;

/**
 * 解析完成之后紧接着做装配
 */
public abstract class EntityCallback<T extends Assemblable> extends JsonObjectCallback<T> {

    /**
     * Assembly happens before delivery. ResponseCallback calls this for a code-0 reply only.
     */
    @Override
    protected final void onParsed(ApiError<T> error) {
        error.getData().assemble();
    }
}
